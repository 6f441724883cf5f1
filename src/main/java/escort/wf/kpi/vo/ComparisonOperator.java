package escort.wf.kpi.vo;

/**
 * One comparison operator: its code (GT, IN, _%, ...), the label shown in descriptions and the
 * SQL template, where ? stands for the value.
 */
public class ComparisonOperator {
  private String code;
  private String label;
  /**
   * Only the template is kept; nothing in this class puts the value in place of ?.
   */
  private String sql;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getSql() {
    return sql;
  }

  public void setSql(String sql) {
    this.sql = sql;
  }
}
