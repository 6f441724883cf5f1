/*
 * Holds the string keys and codes shared by KPI code: map or column keys for alert levels,
 * comparison operators and system KPI definitions, result column names for KPI calculations, and
 * the short codes for combine modes, operators and alert levels.
 */
package escort.wf.kpi;

/**
 * KPI common values and constants.
 *
 */
public interface KpiConstants {

    /**
     * KPI combine conditions AND|OR.
     */
    String AND = "AND";
    String OR = "OR";

    /**
     * Alert level code and description.
     */
    String KPI_ALERT_LEVEL_CODE = "code";
    /**
     * Has the same value, description, as SYSTEM_KPI_DESC, and KPI_ALERT_LEVEL_CODE shares code
     * with COMP_OP_CODE, so these keys differ only by the context they are used in.
     */
    String KPI_ALERT_LEVEL_DESC = "description";

    /**
     * Comparison operator code and label.
     */
    String COMP_OP_CODE = "code";
    String COMP_OP_LABEL = "label";
    /**
     * Key for an operator's SQL text, alongside its code and label.
     */
    String COMP_OP_SQL = "sql";

    /**
     * SystemKpiDefinition.
     */
    String SYSTEM_KPI_ID = "id";
    String SYSTEM_KPI_NAME = "name";
    String SYSTEM_KPI_DESC = "description";
    String SYSTEM_KPI_AGG_LEVEL = "agg_level";
    String SYSTEM_KPI_DECLARATION = "declaration";

    /**
     * KPI calculation columns.
     */
    String KPI_CALC_COUNT = "cnt";
    /**
     * These column names appear in the same order as the calculation types below; for example,
     * max_age sits in the same place as Oldest.
     */
    String KPI_CALC_MAX_AGE = "max_age";
    String KPI_CALC_AVG_AGE = "avg_age";
    String KPI_CALC_TOTAL_BALANCE = "total_balance";
    String KPI_CALC_AVG_BALANCE = "avg_balance";

    /**
     * KPI calculation type.
     */
    String KPI_CONDITION_COUNT = "Count";
    String KPI_CONDITION_MAX_AGE = "Oldest";
    String KPI_CONDITION_AVG_AGE = "Average";
    String KPI_CONDITION_TOTAL_BALANCE = "TotalBalance";
    String KPI_CONDITION_AVG_BALANCE = "AverageBalance";


    /**
     * Comparison operators.
     */
    String COMP_OP_GT = "GT";
    String COMP_OP_LT = "LT";
    String COMP_OP_EQ = "EQ";
    String COMP_OP_NE = "NE";
    String COMP_OP_GE = "GE";
    String COMP_OP_LE = "LE";
    String COMP_OP_IN = "IN";
    String COMP_OP_NIN = "NIN";
    String COMP_OP_NL = "NL";
    String COMP_OP_NNL = "NNL";
    String COMP_OP__PERC = "_%";
    String COMP_OP_N_PERC = "N_%";
    String COMP_OP_NPERC_ = "N%_";
    String COMP_OP_PERC_PERC = "%_%";
    String COMP_OP_NPERC_PERC = "N%_%";


    /**
     * KPI alert levels.
     */
    String KPI_ALERT_LEVEL_CODE_E = "E";
    String KPI_ALERT_LEVEL_CODE_C = "C";
    String KPI_ALERT_LEVEL_CODE_P = "P";
    String KPI_ALERT_LEVEL_PROBLEM = "problem";
    String KPI_ALERT_LEVEL_CAUTION = "caution";
    String KPI_ALERT_LEVEL_EXCELLENT = "excellent";

}
