/*
 * Checks the SQL that SqlBuilder produces for KPI definitions by running it against a test
 * database that holds six known tracks. createTracks seeds the tracks, their balances, the work
 * groups and one extra comparison operator, then hands every stored operator to one shared
 * builder. Each test turns an aggregation level, optional work groups and filter XML into a query
 * through query. It then checks either the rows themselves or, through count, the sum of their cnt
 * column.
 */
package escort.wf.kpi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import escort.TestDatabase;
import escort.wf.kpi.db.ComparisonOperatorRowMapper;
import escort.wf.kpi.jaxb.WfKpi;
import escort.wf.kpi.vo.ComparisonOperator;
import escort.wf.kpi.vo.SystemKpiDefinition;

/**
 * Builds KPI queries with the schema's operators and runs them over six tracks of our own.
 */
class SqlBuilderTest {
    /**
     * Every test shares one database and one builder, both created once in createTracks; the tests
     * only query the seeded rows.
     */
    private static TestDatabase db;
    private static SqlBuilder builder;

    @BeforeAll
    static void createTracks() throws Exception {
        db = TestDatabase.create();
        // Clears existing tracks first, so every count below covers only tracks 901 to 906. Once
        // the doubled SQL quotes are undone, the added '%_' operator's SQL is LIKE '%?'. Track 903
        // has no qualifier and 906 has no user. Track 904's code O'K and the work group W'2 carry
        // apostrophes that must survive quoting.
        db.jdbc.execute("DELETE FROM wf.xref_track;"
                + " INSERT INTO cfg.comparison_operator (code, label, sql) VALUES ('%_', 'ends with', 'LIKE ''%?''');"
                + " INSERT INTO cfg.user_work_group (user_code, work_group_code) VALUES ('kpi_u1', 'W1'), ('kpi_u2', 'W''2'), ('kpi_u3', 'W3');"
                + " INSERT INTO wf.client_var_value (xreference_id, balance) VALUES (901, 10), (902, 20), (903, 30), (904, 40), (905, 50), (906, 60);"
                + " INSERT INTO wf.xref_track (xreference_id, track, event_date, disp_type, disp_code, disp_group, disp_qual, user_code) VALUES"
                + " (901, 1, now(), 1, 'A', 'G1', 'PRIMARY', 'kpi_u1'), (902, 1, now(), 1, 'A', 'G1', 'SECOND', 'kpi_u1'),"
                + " (903, 1, now(), 1, 'A', 'G9', NULL, 'kpi_u2'), (904, 2, now(), 3, 'O''K', 'G2', 'APPEAL1', 'kpi_u3'),"
                + " (905, 2, now(), 0, 'A', 'G3', 'APPEAL2', 'kpi_u3'), (906, 2, now(), 3, 'B', 'G2', 'FIX', NULL)");
        // Operators are keyed by code, which is what the *_operator attributes in the filter XML
        // name; this includes the '%_' just inserted.
        Map<String, ComparisonOperator> operators = new HashMap<>();
        for (ComparisonOperator op : db.jdbc.query("SELECT code, label, sql FROM cfg.comparison_operator", new ComparisonOperatorRowMapper()))
            operators.put(op.getCode(), op);
        builder = new SqlBuilder(operators);
    }

    @AfterAll
    static void dropDatabase() {
        db.close();
    }

    @Test
    void aggregationLevelsGroupByCodeGroupOrQualifier() throws Exception {
        // At code level there is one row per track and code. Track 1 has only A (901 to 903), and
        // track 2 has O'K, A and B, which gives 4 rows. Track 1's row counts 3, with a balance of
        // 10 + 20 + 30 = 60.00.
        List<Map<String, Object>> code = query("C", null, "");
        assertEquals(4, code.size());
        assertFalse(code.get(0).containsKey("disp_group"));
        Map<String, Object> a = code.stream().filter(r -> r.get("track_code").equals(1)).findFirst().get();
        assertEquals(3L, a.get("cnt"));
        assertEquals(new BigDecimal("60.00"), a.get("total_balance"));

        // Adding the group splits track 1's A into G1 and G9, giving 5 rows; adding the qualifier
        // also separates 901 from 902, giving 6.
        List<Map<String, Object>> group = query("G", null, "");
        assertEquals(5, group.size());
        assertTrue(group.get(0).containsKey("disp_group"));
        assertFalse(group.get(0).containsKey("disp_qual"));

        List<Map<String, Object>> qualifier = query("Q", null, "");
        assertEquals(6, qualifier.size());
        assertTrue(qualifier.get(0).containsKey("disp_group") && qualifier.get(0).containsKey("disp_qual"));
    }

    @Test
    void eachFilterOperatorSelectsItsTracks() throws Exception {
        // Counts are taken over the six qualifier-level rows. Comparing with NULL drops track 903
        // from NE, N_%, N%_, N%_% and NIN, which is why NE PRIMARY gives 4 and not 5. The pattern
        // operators act as starts with (_%), ends with (%_) and contains (%_%). So APP matches
        // APPEAL1 and APPEAL2, and 1 matches only APPEAL1.
        assertEquals(1, count(filter("qual", "EQ", "PRIMARY")));
        assertEquals(4, count(filter("qual", "NE", "PRIMARY")));
        assertEquals(1, count(filter("qual", "NL", "x")));
        assertEquals(5, count(filter("qual", "NNL", "x")));
        assertEquals(2, count(filter("qual", "_%", "APP")));
        assertEquals(3, count(filter("qual", "N_%", "APP")));
        assertEquals(4, count(filter("qual", "N%_", "1")));
        assertEquals(1, count(filter("qual", "%_", "1")));
        assertEquals(1, count(filter("qual", "%_%", "EC")));
        assertEquals(4, count(filter("qual", "N%_%", "EC")));
        assertEquals(2, count(filter("qual", "IN", "FIX,APPEAL2")));
        assertEquals(3, count(filter("qual", "NIN", "FIX,APPEAL2")));
        // The types are 1, 1, 1, 3, 0, 3. LT 1 keeps the 0, GE 1 keeps the other five, and IN 0,3
        // keeps three.
        assertEquals(1, count(filter("type", "LT", "1")));
        assertEquals(2, count(filter("type", "GT", "1")));
        assertEquals(5, count(filter("type", "GE", "1")));
        assertEquals(4, count(filter("type", "LE", "1")));
        assertEquals(3, count(filter("type", "IN", "0,3")));
        assertEquals(1, count(filter("code", "EQ", "O'K")));
        assertEquals(6, count(filter("group", "_%", "G")));
        // A filter that names only a track keeps all three track 2 rows.
        assertEquals(3, count("<filter track=\"2\"/>"));
        // the parts of one filter are joined by AND
        assertEquals(1, count("<filter track=\"2\" type_operator=\"EQ\" type_value=\"3\" code_operator=\"EQ\" code_value=\"B\"/>"));
    }

    @Test
    void filterListOperatorAndWorkGroupsNarrowTheTracks() throws Exception {
        // Track 1 covers 901 to 903, and a non-null qualifier covers 901, 902 and 904 to 906. OR
        // gives all 6 and AND gives their overlap, 901 and 902. With no operator attribute the
        // result matches AND, and a lowercase or is accepted. The string supplies the closing tag,
        // so each use prepends an opening tag.
        String filters = "<filter track=\"1\"/><filter qual_operator=\"NNL\" qual_value=\"x\"/></filters>";
        assertEquals(6, count("C", null, "<filters operator=\"or\">" + filters));
        assertEquals(2, count("C", null, "<filters operator=\"AND\">" + filters));
        assertEquals(2, count("C", null, "<filters>" + filters));

        // W3 maps to kpi_u3, whose tracks are 904 and 905; 906 has no user and is left out. W1 and
        // W'2 give kpi_u1 and kpi_u2, which own tracks 901 to 903.
        assertEquals(2, count("C", List.of("W3"), ""));
        assertEquals(3, count("C", List.of("W1", "W'2"), ""));
        assertEquals(2, count("C", List.of("W1", "W'2"), "<filters>" + filters));
    }

    /**
     * Builds one filter element that sets field_operator and field_value. Apostrophes become
     * &apos; so values such as O'K pass into the attribute as XML.
     */
    private static String filter(String field, String operator, String value) {
        return "<filter " + field + "_operator=\"" + operator + "\" " + field + "_value=\"" + value.replace("'", "&apos;") + "\"/>";
    }

    /**
     * Counts at qualifier level, where each track forms its own row.
     */
    private static long count(String filter) throws Exception {
        return count("Q", null, "<filters>" + filter + "</filters>");
    }

    /**
     * Sums cnt over all rows, so the total is the number of matched tracks whatever the level.
     */
    private static long count(String aggLevel, List<String> workGroups, String filters) throws Exception {
        return query(aggLevel, workGroups, filters).stream().mapToLong(row -> (Long) row.get("cnt")).sum();
    }

    /**
     * JAXB parses the filters text inside a wf_kpi element, and an empty string gives no filters.
     * The SQL built from it, the level and the work groups (null for none) then runs directly.
     */
    private static List<Map<String, Object>> query(String aggLevel, List<String> workGroups, String filters) throws Exception {
        SystemKpiDefinition kpi = new SystemKpiDefinition();
        kpi.setAggLevel(aggLevel);
        WfKpi wfKpi = (WfKpi) JAXBContext.newInstance("escort.wf.kpi.jaxb").createUnmarshaller()
                .unmarshal(new StringReader("<wf_kpi>" + filters + "</wf_kpi>"));
        return db.jdbc.queryForList(builder.buildQuerySql(kpi, wfKpi, workGroups));
    }
}
