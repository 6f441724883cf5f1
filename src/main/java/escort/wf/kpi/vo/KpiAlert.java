package escort.wf.kpi.vo;

import java.math.BigDecimal;

/**
 * Vo object for KpiAlerts. Some values will at times be null and at other
 * times will hold values.
 */
public class KpiAlert {
  /**
   * Only this field is a primitive, so it reads as 0 when never set; every other field can stay
   * null.
   */
  private int kpiDefinitionId;
  private String kpiName;
  /**
   * Boxed types here and below let a null mean the value does not apply to this alert, as distinct
   * from zero.
   */
  private Integer trackCode;
  private String trackName;
  private Integer dispositionType;
  private String dispositionCode;
  private String dispositionGroup;
  private String dispositionQual;
  private String alertLevel;
  private String conditionCriteria;
  /**
   * Long rather than Integer, so counts above the int range still fit.
   */
  private Long count;
  private Integer maximumAge;
  private Integer averageAge;
  /**
   * BigDecimal keeps the balances exact; do not switch to double, which would round them.
   */
  private BigDecimal totalBalance;
  private BigDecimal averageBalance;

  /**
   * @return the kpiDefinitionId
   */
  public int getKpiDefinitionId() {
	return kpiDefinitionId;
  }

  /**
   * @param kpiDefinitionId
   *          the kpiDefinitionId to set
   */
  public void setKpiDefinitionId(int kpiDefinitionId) {
	this.kpiDefinitionId = kpiDefinitionId;
  }

  /**
   * @return the kpiName
   */
  public String getKpiName() {
	return kpiName;
  }

  /**
   * @param kpiName
   *          the kpiName to set
   */
  public void setKpiName(String kpiName) {
	this.kpiName = kpiName;
  }

  /**
   * @return the trackName
   */
  public String getTrackName() {
	return trackName;
  }

  /**
   * @param trackName
   *          the trackName to set
   */
  public void setTrackName(String trackName) {
	this.trackName = trackName;
  }

  /**
   * @return the dispositionType
   */
  public Integer getDispositionType() {
	return dispositionType;
  }

  /**
   * @param dispositionType
   *          the dispositionType to set
   */
  public void setDispositionType(Integer dispositionType) {
	this.dispositionType = dispositionType;
  }

  /**
   * @return the dispositionGroup
   */
  public String getDispositionGroup() {
	return dispositionGroup;
  }

  /**
   * @param dispositionGroup
   *          the dispositionGroup to set
   */
  public void setDispositionGroup(String dispositionGroup) {
	this.dispositionGroup = dispositionGroup;
  }

  /**
   * @return the dispositionQual
   */
  public String getDispositionQual() {
	return dispositionQual;
  }

  /**
   * @param dispositionQual
   *          the dispositionQual to set
   */
  public void setDispositionQual(String dispositionQual) {
	this.dispositionQual = dispositionQual;
  }

  /**
   * @return the alertLevel
   */
  public String getAlertLevel() {
	return alertLevel;
  }

  /**
   * @param alertLevel
   *          the alertLevel to set
   */
  public void setAlertLevel(String alertLevel) {
	this.alertLevel = alertLevel;
  }

  /**
   * @return the dispositionCode
   */
  public String getDispositionCode() {
	return dispositionCode;
  }

  /**
   * @param dispositionCode
   *          the dispositionCode to set
   */
  public void setDispositionCode(String dispositionCode) {
	this.dispositionCode = dispositionCode;
  }

  /**
   * @return the trackCode
   */
  public Integer getTrackCode() {
	return trackCode;
  }

  /**
   * @param trackCode
   *          the trackCode to set
   */
  public void setTrackCode(Integer trackCode) {
	this.trackCode = trackCode;
  }

  /**
   * @return the conditionCriteria
   */
  public String getConditionCriteria() {
	return conditionCriteria;
  }

  /**
   * @param conditionCriteria
   *          the conditionCriteria to set
   */
  public void setConditionCriteria(String conditionCriteria) {
	this.conditionCriteria = conditionCriteria;
  }

  /**
   * @return the count
   */
  public Long getCount() {
	return count;
  }

  /**
   * @param count
   *          the count to set
   */
  public void setCount(Long count) {
	this.count = count;
  }

  /**
   * @return the maximumAge
   */
  public Integer getMaximumAge() {
	return maximumAge;
  }

  /**
   * @param maximumAge
   *          the maximumAge to set
   */
  public void setMaximumAge(Integer maximumAge) {
	this.maximumAge = maximumAge;
  }

  /**
   * @return the averageAge
   */
  public Integer getAverageAge() {
	return averageAge;
  }

  /**
   * @param averageAge
   *          the averageAge to set
   */
  public void setAverageAge(Integer averageAge) {
	this.averageAge = averageAge;
  }

  /**
   * @return the totalBalance
   */
  public BigDecimal getTotalBalance() {
	return totalBalance;
  }

  /**
   * @param totalBalance
   *          the totalBalance to set
   */
  public void setTotalBalance(BigDecimal totalBalance) {
	this.totalBalance = totalBalance;
  }

  /**
   * @return the averageBalance
   */
  public BigDecimal getAverageBalance() {
	return averageBalance;
  }

  /**
   * @param averageBalance
   *          the averageBalance to set
   */
  public void setAverageBalance(BigDecimal averageBalance) {
	this.averageBalance = averageBalance;
  }
}
