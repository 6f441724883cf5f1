/*
 * Describes what a dispositioning run targets: an optional SQL filter, an xref id array, and
 * flags. Setters only ever switch flags on. The has, is and isEmpty predicates combine the fields
 * to classify the request, for example as xref-only or queue-based.
 */
package escort.wf.disp.driver;

import escort.server.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class XrefIdSet implements Serializable {
  private static final long serialVersionUID = -4596210193612579007L;
  private String sql;
  private int[] xrefIds;
  private boolean all;
  private boolean batched;
  private boolean unbatched;
  private boolean errored;
  private boolean truncate;
  private boolean maintenance;

  /**
   * Returns the file's content when the argument names a readable file. When the argument is null,
   * the file is unreadable, or the read throws or returns null, it returns the argument unchanged,
   * so sql holds either literal text or file content.
   */
  private String tryLoadFromFile(String fileName) {
    if (fileName == null) {
      return fileName;
    }
    File file = new File(fileName);
    if (!file.canRead()) {
      return fileName;
    }
    String fileContent = null;
    try {
      fileContent = FileUtil.readFileToString(file);
    } catch (IOException e) {
    }
    return fileContent != null ? fileContent : fileName;
  }

  public String getSql() {
    return sql;
  }

  public void setSql(String sql) {
    this.sql = sql == null ? sql : tryLoadFromFile(sql);
  }

  public boolean hasSql() {
    return sql != null;
  }

  public int[] getXrefIds() {
    return xrefIds;
  }

  /**
   * Null or empty arrays are ignored, so ids once set can't be cleared through this setter.
   */
  public void setXrefIds(int[] xrefIds) {
    if( xrefIds == null || xrefIds.length == 0 ) {
      return;
    }
    this.xrefIds = xrefIds;
  }

  public boolean hasXrefIds() {
    return xrefIds != null && xrefIds.length > 0;
  }

  public boolean isAll() {
    return all;
  }

  public void setAll() {
    this.all = true;
  }

  public boolean isUnbatched() {
    return unbatched;
  }

  public void setUnbatched() {
    this.unbatched = true;
  }

  public boolean isBatched() {
    return batched;
  }

  public void setBatched() {
    this.batched = true;
  }

  public boolean isErrored() {
    return errored;
  }

  public void setErrored() {
    this.errored = true;
  }

  public boolean isMaintenance() {
    return maintenance;
  }

  /**
   * Sets the maintenance flag, which isMaintenance reads.
   */
  public void setCleanup() {
    this.maintenance = true;
  }

  public boolean isTruncate() {
    return truncate;
  }

  public void setTruncate() {
    this.truncate = true;
  }

  public boolean hasAccountFilter() {
    return hasXrefIds() || sql != null || all || errored;
  }

  public boolean isXrefOnly() {
    // For example, ids {1,2} with batched set give false, because queue-based requests are not
    // xref-only.
    return hasXrefIds() && sql == null && !maintenance && !isQueueBased() && !all && !errored;
  }

  public boolean isEmpty() {
    // True only when no filter, queue flag, truncate or maintenance is set, meaning the request
    // asks for nothing.
    return !hasAccountFilter() && !isQueueBased() && !truncate && !maintenance;
  }

  public boolean isQueueBased() {
    return batched || unbatched;
  }

  @Override
  public String toString() {
    // Prints the id count, not the ids, and fieldCount places commas between entries; 3 ids plus
    // all gives "XrefIdSet [xrefIds=3,all]".
    StringBuilder builder = new StringBuilder();
    builder.append("XrefIdSet [");
    int fieldCount = 0;
    if (sql != null) {
      builder.append(fieldCount++ > 0 ? "," : "").append("sql=").append(sql);
    }
    if (hasXrefIds()) {
      builder.append(fieldCount++ > 0 ? "," : "").append("xrefIds=").append(xrefIds.length);
    }
    if (all) {
      builder.append(fieldCount++ > 0 ? "," : "").append("all");
    }
    if (maintenance) {
      builder.append(fieldCount++ > 0 ? "," : "").append("maintenance");
    }
    if (batched) {
      builder.append(fieldCount++ > 0 ? "," : "").append("batched");
    }
    if (unbatched) {
      builder.append(fieldCount++ > 0 ? "," : "").append("unbatched");
    }
    if (errored) {
      builder.append(fieldCount++ > 0 ? "," : "").append("errored");
    }
    if (truncate) {
      builder.append(fieldCount++ > 0 ? "," : "").append("truncate");
    }
    builder.append("]");
    return builder.toString();
  }
}
