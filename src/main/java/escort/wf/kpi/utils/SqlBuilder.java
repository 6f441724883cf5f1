/*
 * Builds the aggregate SQL whose rows KpiChecker evaluates: counts, balance totals and averages,
 * and event-date ages over wf.xref_track joined to wf.client_var_value. It groups by track,
 * disposition type and code, plus group or qualifier depending on the aggregation level. Filter
 * values and work groups are written in as quoted literals. operatorMap supplies a template per
 * operator code, in which "?" marks where the value goes.
 */
package escort.wf.kpi.utils;

import escort.wf.kpi.KpiConstants;
import escort.wf.kpi.jaxb.Filter;
import escort.wf.kpi.jaxb.FilterList;
import escort.wf.kpi.jaxb.WfKpi;
import escort.wf.kpi.vo.ComparisonOperator;
import escort.wf.kpi.vo.SystemKpiDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqlBuilder implements KpiConstants {
	protected Map<String, ComparisonOperator> operatorMap;

	public SqlBuilder(Map<String, ComparisonOperator> operatorMap) {
		this.operatorMap = operatorMap;
	}

	/**
	 * Every clause after SELECT starts with its own space, so plain concatenation keeps the words
	 * apart.
	 */
	public String buildQuerySql(SystemKpiDefinition systemKpi, WfKpi wfKpi, List<String> workGroups) {

		StringBuffer buf = new StringBuffer();

		buf.append(getSelectClause(systemKpi));

		buf.append(getFromClause(workGroups));

		buf.append(getWhereClause(wfKpi, workGroups));

		buf.append(getGroupByClause(systemKpi));

		return buf.toString();
	}

	public String getSelectClause(SystemKpiDefinition systemKpi) {

		StringBuffer buf = new StringBuffer();

		buf.append("SELECT COUNT(*) as cnt");
		buf.append(", SUM(wf.client_var_value.balance) as total_balance");
		buf.append(", AVG(wf.client_var_value.balance) as avg_balance");
		// max_age is today minus the earliest event date in the group; avg_age averages today
		// minus each event date, rounded and cast to integer so it can be read as an Integer.
		buf.append(", (current_date - MIN(DATE(wf.xref_track.event_date))) as max_age");
		buf.append(", CAST (ROUND(AVG(current_date - DATE(wf.xref_track.event_date))) as integer) as avg_age");
		buf.append(", wf.xref_track.track as track_code");
		buf.append(", wf.xref_track.disp_type as disp_type_code");
		buf.append(", wf.xref_track.disp_code as disp_code");

		// This must add the same columns as getGroupByClause: G adds disp_group, Q adds disp_group
		// and disp_qual, and any other level adds neither.
		String aggLevel = systemKpi.getAggLevel();
		if (aggLevel.equals("G"))
			buf.append(", wf.xref_track.disp_group as disp_group");
		else if (aggLevel.equals("Q")) {
			buf.append(", wf.xref_track.disp_group as disp_group");
			buf.append(", wf.xref_track.disp_qual as disp_qual");
		}
		return buf.toString();
	}

	public String getFromClause(List<String> workGroups) {
		// Both tables are listed without a join; the join condition is written first in
		// getWhereClause.
		return " FROM wf.xref_track, wf.client_var_value";
	}

	public String getWhereClause(WfKpi wfKpi, List<String> workGroups) {

		StringBuffer buf = new StringBuffer(128);

		// The join condition is always present, so filters and the work-group clause can each be
		// appended after a leading AND.
		buf.append(" WHERE wf.client_var_value.xreference_id = wf.xref_track.xreference_id ");

		if (wfKpi.getFilters() != null && wfKpi.getFilters().getFilters() != null &&
				wfKpi.getFilters().getFilters().size() > 0)
			buf.append(" AND ").append(buildFilters(wfKpi.getFilters()));

		if (workGroups != null && workGroups.size() > 0)
			buf.append(" AND ").append(buildWorkGroupClause(workGroups));

		return buf.toString();
	}

	public String getGroupByClause(SystemKpiDefinition systemKpi) {

		StringBuffer buf = new StringBuffer(140);

		buf.append(" GROUP BY wf.xref_track.track, wf.xref_track.disp_type, wf.xref_track.disp_code");

		String aggLevel = systemKpi.getAggLevel();
		if (aggLevel.equals("G"))
			buf.append(", wf.xref_track.disp_group");

		if (aggLevel.equals("Q")) {
			buf.append(", wf.xref_track.disp_group");
			buf.append(", wf.xref_track.disp_qual");
		}

		return buf.toString();
	}

	/**
	 * Filters that produce no text are dropped before joining, so no empty parentheses or stray
	 * operators appear. The joiner is OR only when the list operator equals OR, ignoring case, and
	 * AND otherwise. Two filters under "or" give "((a) OR (b))".
	 */
	public String buildFilters(FilterList filterList) {

		List<Filter> filters = filterList.getFilters();

		List<String> phrases = new ArrayList<String>(filters.size());

		for (Filter filter : filters) {
			String s = buildFilter(filter);
			if (!s.isEmpty())
				phrases.add(s);
		}

		StringBuffer buf = new StringBuffer();

		if (phrases.size() > 0)
			buf.append("(");

		for (int i = 0; i < phrases.size(); i++) {
			if (i > 0)
				buf.append(" ").append("OR".equalsIgnoreCase(filterList.getOperator()) ? "OR" : "AND").append(" ");

			buf.append(phrases.get(i));
		}

		if (phrases.size() > 0)
			buf.append(")");

		return buf.toString();
	}

	/**
	 * A field becomes a phrase only when it is set: a non-blank track, or both operator and value
	 * for the others. The phrases are ANDed inside one pair of parentheses. Disposition type goes
	 * through buildPhrase, which first checks that the operator has SQL.
	 */
	public String buildFilter(Filter filter) {

		StringBuffer buf = new StringBuffer();

		if (filter == null)
			return buf.toString();

		List<String> phrases = new ArrayList<String>();

		if (filter.getTrack() != null && filter.getTrack().trim().length() > 0)  
			phrases.add("wf.xref_track.track = '" + escapeQuotes(filter.getTrack()) + "'");   

		if (filter.getTypeOperator() != null && filter.getTypeValue() != null)
			phrases.add(buildPhrase("wf.xref_track.disp_type", filter.getTypeOperator(), filter.getTypeValue()));

		if (filter.getCodeOperator() != null && filter.getCodeValue() != null)
			phrases.add(buildStringPhrase("wf.xref_track.disp_code", filter.getCodeOperator(), filter.getCodeValue()));

		if (filter.getGroupOperator() != null && filter.getGroupValue() != null)
			phrases.add(buildStringPhrase("wf.xref_track.disp_group", filter.getGroupOperator(), filter.getGroupValue()));

		if (filter.getQualOperator() != null && filter.getQualValue() != null)
			phrases.add(buildStringPhrase("wf.xref_track.disp_qual", filter.getQualOperator(), filter.getQualValue()));

		if (phrases.size() > 0)
			buf.append("(");

		for (int i = 0; i < phrases.size(); i++) {
			if (i > 0)
				buf.append(" AND ");

			buf.append(phrases.get(i));
		}

		if (phrases.size() > 0)
			buf.append(")");

		return buf.toString();
	}

	public String buildPhrase(String field, String op, String value) {

		ComparisonOperator operator = operatorMap.get(op);
		if (operator == null || operator.getSql() == null)
			return "";

		return buildStringPhrase(field, op, value);
	}

	/**
	 * Replaces "?" in the operator's SQL template with the value. Comparison codes wrap the value
	 * in quotes; begins, ends and contains codes insert it without quotes; NL and NNL use the
	 * template alone; unlisted codes give an empty string. The map is searched with the code as
	 * given, the switch with it upper-cased.
	 */
	public String buildStringPhrase(String field, String op, String value) {

		ComparisonOperator operator = operatorMap.get(op);
		String sqlForOperator = operator.getSql();

		if (sqlForOperator == null)
			return "";

		String result = "";

		switch(op.toUpperCase()) {
		case "EQ": // equals
		case "NE": // does not equal

		case "LT": // less than
		case "GT": // greater than
		case "GE": // greater than or equal
		case "LE": // less than or equal

			result = field + " " + sqlForOperator.replace("?", "'" + escapeQuotes(value) + "'");
			break;

		case "_%": // begins with
		case "N_%": // doesn't begin with
		case "%_": // ends with
		case "N%_": // doesn't end with
		case "%_%": // contains
		case "N%_%": // does not contain

			result = field + " " + sqlForOperator.replace("?", escapeQuotes(value));
			break;

		case "IN": // in
		case "NIN": // not in

			// The value is split on commas into separate literals, so A,B becomes 'A','B'.
			value = "'" + escapeQuotes(value).replace(",", "','") + "'";
			result = field + " " + sqlForOperator.replace("?", value);
			break;

		case "NL": // null
		case "NNL": // not null

			result = field + " " + sqlForOperator;
			break;

		default:
			break;
		}

		return result;
	}

	/**
	 * Limits rows to users in any of the given work groups; for W1 and W2 the clause ends in IN
	 * ('W1','W2')). Null entries are skipped.
	 */
	public String buildWorkGroupClause(List<String> workGroups) {

		StringBuffer buf = new StringBuffer();
		buf.append(" wf.xref_track.user_code IN (SELECT user_code FROM cfg.user_work_group WHERE work_group_code IN (");
		for (int i = 0; i < workGroups.size(); i++) {
			if (workGroups.get(i) != null) {
				if (i > 0)
					buf.append(",");
				buf.append("'").append(escapeQuotes(workGroups.get(i))).append("'");
			}
		}
		buf.append("))");

		return buf.toString();
	}

	// doubles single quotes so a value cannot close its SQL string literal
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
