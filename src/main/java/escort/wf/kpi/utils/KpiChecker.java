/*
 * Decides which rows of a KPI aggregate query raise alerts, and renders conditions and filters as
 * readable text. calculateKpiAlerts walks the rows, and checkConditions tries each condition in
 * order. checkCondition combines a condition's checks with AND or OR, and checkItem reads the row
 * column a check names and compares it through checkInteger or checkDecimal. The first condition
 * met becomes a KpiAlert. Row keys are the column aliases SqlBuilder selects, such as cnt, avg_age
 * and total_balance. The three constructor maps only shape text: operator labels, alert levels and
 * disposition type names.
 */
package escort.wf.kpi.utils;

import escort.wf.kpi.KpiConstants;
import escort.wf.kpi.engine.KpiEngineImpl;
import escort.wf.kpi.jaxb.Check;
import escort.wf.kpi.jaxb.Condition;
import escort.wf.kpi.jaxb.ConditionList;
import escort.wf.kpi.jaxb.Filter;
import escort.wf.kpi.jaxb.FilterList;
import escort.wf.kpi.vo.ComparisonOperator;
import escort.wf.kpi.vo.KpiAlert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KpiChecker implements KpiConstants {
	private static final Logger LOGGER = LoggerFactory.getLogger(KpiEngineImpl.class);

	/**
	 * Keyed by operator code such as GT; buildCriteriaString looks codes up upper-cased,
	 * addFilterField as given.
	 */
	protected Map<String, ComparisonOperator> operatorMap;
	protected Map<String, String> alertLevelMap;
	protected Map<Integer, String> dispTypeMap;

	public KpiChecker(Map<String, ComparisonOperator> operatorMap, Map<String, String> alertLevelMap, Map<Integer, String> dispTypeMap) {
		this.operatorMap = operatorMap;
		this.alertLevelMap = alertLevelMap;
		this.dispTypeMap = dispTypeMap;
	}

	/**
	 * Returns a new list, which is empty when rows or conditionList is null; each row adds at most
	 * one alert.
	 */
	public List<KpiAlert> calculateKpiAlerts(List<Map<String, Object>> rows, String kpiName, ConditionList conditionList) {

		List<KpiAlert> alerts = new ArrayList<KpiAlert>();
		if (rows == null || conditionList == null)
			return alerts;

		for (Map<String, Object> row : rows) {

			KpiAlert alert = checkConditions(row, kpiName, conditionList);
			if (alert != null)
				alerts.add(alert);
		}

		return alerts;
	}

	/**
	 * The first condition the row meets supplies the alert's level and criteria text, and later
	 * ones are not tried; returns null when none is met.
	 */
	private KpiAlert checkConditions(Map<String, Object> row, String kpiName, ConditionList conditionList) {

		for (Condition condition : conditionList.getConditions()) {
			boolean meetsCondition = checkCondition(row, condition);
			if (meetsCondition)
				return createNewKpiAlert(row, condition, kpiName);
		}

		return null;
	}

	/**
	 * The operator is matched case-sensitively. OR is true at the first passing check; AND is
	 * false at the first failing check and true only if there was at least one check; any other
	 * value is false. Example: AND over Count GT 5 and Oldest GE 30, with cnt 7 and max_age 20,
	 * passes the first check, fails the second and returns false.
	 */
	private boolean checkCondition(Map<String, Object> row, Condition condition) {

		if (row == null || condition == null || condition.getOperator() == null)
			return false;

		for (Check check : condition.getChecks()) {

			boolean meetsCheck = checkItem(row, check);

			if (meetsCheck && condition.getOperator().equals("OR"))
				return true; // met one condition, so done

			if (!meetsCheck && condition.getOperator().equals("AND"))
				return false;
		}

		// an AND condition is met when every check passed
		return condition.getOperator().equals("AND") && !condition.getChecks().isEmpty();
	}

	/**
	 * Check names ignore case: Average, Count and Oldest read avg_age, cnt and max_age as
	 * integers, TotalBalance and AverageBalance read total_balance and avg_balance as BigDecimal,
	 * and any other name fails.
	 */
	private boolean checkItem(Map<String, Object> row, Check check) {

		if (row == null || check == null || check.getName() == null) 
			return false;

		if (check.getName().equalsIgnoreCase("Average")) { // average
			Integer checkedValue = (Integer) row.get("avg_age");
			return checkInteger(checkedValue, check.getOperator(), check.getValue());
		} else 	if (check.getName().equalsIgnoreCase("Count")) { // count
			Number count = (Number) row.get("cnt");
			Integer checkedValue = count != null ? Integer.valueOf(count.intValue()) : null;
			return checkInteger(checkedValue, check.getOperator(), check.getValue());
		} else if (check.getName().equalsIgnoreCase("Oldest")) { // oldest
			Integer checkedValue = (Integer) row.get("max_age");
			return checkInteger(checkedValue, check.getOperator(), check.getValue());
		} else if (check.getName().equalsIgnoreCase("TotalBalance")) { // total balance
			BigDecimal checkedValue = (BigDecimal) row.get("total_balance");
			return checkDecimal(checkedValue, check.getOperator(), check.getValue());
		} else if (check.getName().equalsIgnoreCase("AverageBalance")) { // average balance
			BigDecimal checkedValue = (BigDecimal) row.get("avg_balance");
			return checkDecimal(checkedValue, check.getOperator(), check.getValue());
		}

		return false;
	}

	private boolean checkDecimal(BigDecimal checkedValue, String operator, String kpiValue) {

		// The threshold string must parse as a number; otherwise this throws. Operators ignore case.
		// A null sum or average (all balances null) does not meet the check.
		if (checkedValue == null)
			return false;
		// Both sides become doubles: total_balance 1500.50 against TotalBalance GT "1500" gives
		// 1500.5 > 1500.0, true; EQ and NE compare the doubles exactly.
		double value = Double.valueOf(kpiValue);
		Double calcValue = checkedValue.doubleValue();

		if (operator.equalsIgnoreCase("GT"))
			return calcValue.doubleValue() > value;

		if (operator.equalsIgnoreCase("LT"))
			return calcValue.doubleValue() < value;

		if (operator.equalsIgnoreCase("EQ"))
			return calcValue.doubleValue() == value;

		if (operator.equalsIgnoreCase("NE"))
			return calcValue.doubleValue() != value;

		if (operator.equalsIgnoreCase("LE"))
			return calcValue.doubleValue() <= value;

		if (operator.equalsIgnoreCase("GE"))
			return calcValue.doubleValue() >= value;

		LOGGER.info("Uncoded operator: {}", operator);
		return false;
	}

	/**
	 * The threshold goes through Integer.valueOf, so "30" works but "30.5" throws
	 * NumberFormatException. Example: Oldest GE "30" with max_age 45 gives 45 >= 30, true.
	 */
	private boolean checkInteger(Integer checkedValue, String operator, String kpiValue) {

		int value = Integer.valueOf(kpiValue);
		Integer calcValue = checkedValue.intValue();

		if (operator.equalsIgnoreCase("GT"))
			return calcValue.intValue() > value;

		if (operator.equalsIgnoreCase("LT"))
			return calcValue.intValue() < value;

		if (operator.equalsIgnoreCase("EQ"))
			return calcValue.intValue() == value;

		if (operator.equalsIgnoreCase("NE"))
			return calcValue.intValue() != value;

		if (operator.equalsIgnoreCase("LE"))
			return calcValue.intValue() <= value;

		if (operator.equalsIgnoreCase("GE"))
			return calcValue.intValue() >= value;

		LOGGER.info("Uncoded operator: {}", operator);
		return false;
	}

	/**
	 * Copies the row's grouping columns and aggregates onto the alert. SqlBuilder selects
	 * disp_group and disp_qual only at aggregation levels G and Q, so at other levels these fields
	 * come out null.
	 */
	private KpiAlert createNewKpiAlert(Map<String, Object> row, Condition condition, String kpiName) {
		KpiAlert alert = new KpiAlert();
		alert.setKpiName(kpiName);
		alert.setAlertLevel(mapAlertLevel(condition.getType()));
		alert.setTrackCode((Integer) row.get("track_code"));
		alert.setTrackName(Objects.toString(row.get("track_code"), null));
		alert.setDispositionType((Integer) row.get("disp_type_code"));
		alert.setDispositionCode((String) row.get("disp_code"));
		alert.setDispositionGroup((String) row.get("disp_group"));
		alert.setDispositionQual((String) row.get("disp_qual"));
		alert.setConditionCriteria(buildCriteriaString(condition));
		// Read as any Number, like checkItem does, and widened to long.
		Number count = (Number) row.get("cnt");
		alert.setCount(count != null ? Long.valueOf(count.longValue()) : null);
		alert.setMaximumAge((Integer) row.get("max_age"));
		alert.setAverageAge((Integer) row.get("avg_age"));
		alert.setTotalBalance((BigDecimal) row.get("total_balance"));
		alert.setAverageBalance((BigDecimal) row.get("avg_balance"));
		return alert;
	}

	/**
	 * The type is upper-cased before lookup, so "warn" and "WARN" hit the same entry; with no map
	 * or no entry, the type is returned unchanged.
	 */
	private String mapAlertLevel(String alertLevel) {

		if (alertLevelMap == null)
			return alertLevel;

		String result = alertLevelMap.get(alertLevel.toUpperCase());
		if (result == null)
			return alertLevel;

		return result;
	}

	/**
	 * Each check is rendered as name, operator label and threshold, joined by the condition's
	 * operator, or by a space when that is null. Count GT 5 and Oldest GE 30 under AND give
	 * "(Count L1 5 AND Oldest L2 30)", where L1 and L2 are the labels mapped for GT and GE.
	 */
	private String buildCriteriaString(Condition condition) {

		StringBuffer buf = new StringBuffer();
		buf.append("(");

		int numChecks = condition.getChecks().size();
		for (int i = 0; i < numChecks; i++) {

			Check check = condition.getChecks().get(i);
			if (check != null) {

				ComparisonOperator op = operatorMap.get(check.getOperator().toUpperCase());
				String fieldName = (check.getName() != null ? check.getName() : "");

				if (fieldName.equalsIgnoreCase("Average"))  // show the full field name
					fieldName = "Average Age";

				buf.append(fieldName).append(" ").append(op.getLabel()).append(" ").append(check.getValue());

				if (numChecks > 1 && i < numChecks - 1) {
					if (condition.getOperator() != null)
						buf.append(" ").append(condition.getOperator()).append(" ");
					else
						buf.append(" ");
				}
			}
		}

		buf.append(")");

		return buf.toString();
	}


	/**
	 * Joins each non-null filter's text with the list operator; with more than one filter, a
	 * single space follows the last filter, or replaces the operator when it is null. Returns an
	 * empty string when there are no filters.
	 */
	public String buildFilterListString(FilterList filterList) {

		StringBuffer buf = new StringBuffer();

		if (filterList == null || filterList.getFilters() == null)
			return buf.toString();

		int numFilters = filterList.getFilters().size();
		for (int i = 0; i < numFilters; i++) {

			Filter filter = filterList.getFilters().get(i);
			if (filter != null) {
				buf.append(buildFilterString(filter));

				if (numFilters > 1) {
					if (i < numFilters - 1 && filterList.getOperator() != null)
						buf.append(" ").append(filterList.getOperator()).append(" ");
					else
						buf.append(" ");
				}
			}
		}

		return buf.toString();
	}

	/**
	 * buf.length() > 1 means something already follows the opening parenthesis, so a disposition
	 * field gets an " AND " prefix only when an earlier part was written.
	 */
	public String buildFilterString(Filter filter) {

		StringBuffer buf = new StringBuffer();
		buf.append("(");

		if (filter.getTrack() != null)   
			buf.append("Track = ").append(filter.getTrack());   

		String typeValue = filter.getTypeValue();

		if(filter.getTypeValue() != null) {

			// A numeric type value with an entry in dispTypeMap is shown by its name; non-numeric
			// text throws inside the try and is shown as given, like a number with no entry.
			try {
				if (dispTypeMap.get(Integer.valueOf(typeValue))!=null)
					typeValue = dispTypeMap.get(Integer.valueOf(typeValue));
			} catch (Exception e) {
				// ignore not integer format of field
			}

		}

		buf.append(addFilterField("Disposition Type",  filter.getTypeOperator(),  typeValue, buf.length() > 1));
		buf.append(addFilterField("Disposition Code",  filter.getCodeOperator(),  filter.getCodeValue(),  buf.length() > 1));
		buf.append(addFilterField("Disposition Group", filter.getGroupOperator(), filter.getGroupValue(), buf.length() > 1));
		buf.append(addFilterField("Disposition Qualifier", filter.getQualOperator(),  filter.getQualValue(),  buf.length() > 1));
		buf.append(")");

		return buf.toString();
	}

	/**
	 * A field is written when its operator or its value is set; an operator with no label is left
	 * out, and a null value prints as the text null.
	 */
	private String addFilterField(String fieldName, String operator, String value, boolean includeAnd) {

		StringBuffer buf = new StringBuffer();
		if (operator != null || value != null) {

			if (includeAnd) 
				buf.append(" AND ");

			buf.append(fieldName).append(" ");

			ComparisonOperator op = operatorMap.get(operator);
			if (op != null)
				buf.append(op.getLabel());

			buf.append(" ").append(value);
		}

		return buf.toString();
	}

	
}
