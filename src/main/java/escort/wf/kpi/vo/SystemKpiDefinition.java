package escort.wf.kpi.vo;

/**
 * One KPI definition: its aggregation level (C, G or Q) and its XML declaration of filters and
 * conditions.
 */
public class SystemKpiDefinition {
  /**
   * Stays 0 until set.
   */
  private int kpiId;
  private String kpiName;
  private String description;
  /**
   * Kept as the raw code; nothing here checks that it is C, G or Q.
   */
  private String aggLevel;
  /**
   * The XML text itself, kept unparsed.
   */
  private String declaration;

  public int getKpiId() {
    return kpiId;
  }

  public void setKpiId(int kpiId) {
    this.kpiId = kpiId;
  }

  public String getKpiName() {
    return kpiName;
  }

  public void setKpiName(String kpiName) {
    this.kpiName = kpiName;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getAggLevel() {
    return aggLevel;
  }

  public void setAggLevel(String aggLevel) {
    this.aggLevel = aggLevel;
  }

  public String getDeclaration() {
    return declaration;
  }

  public void setDeclaration(String declaration) {
    this.declaration = declaration;
  }
}
