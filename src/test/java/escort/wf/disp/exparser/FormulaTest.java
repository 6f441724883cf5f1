/*
 * Builds a loaded client context from in-memory proxies instead of a database, then evaluates
 * formula strings with Formula.evaluate and compares each result or error message with the
 * expected one. loadClient rebuilds the workflow, lookups, globals and one account before every
 * test. The tests all go through eval, error and check, and two of them change the shared context
 * first: one replaces an account value, the other attaches events to the tracks.
 */
package escort.wf.disp.exparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import escort.server.db.config.ClientPropertiesProvider;
import escort.server.properties.ConfigProvider;
import escort.wf.disp.driver.DispSession;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.dao.DispDao;
import escort.wf.disp.driver.models.disp.DispBatch;
import escort.wf.disp.driver.models.disp.DispTrack;
import escort.wf.disp.driver.models.disp.WorkflowInfo;
import escort.wf.disp.driver.models.lookup.GlobalVariableDef;
import escort.wf.disp.driver.models.lookup.LookupInfo;
import escort.wf.disp.driver.models.lookup.LookupVariableDef;
import escort.wf.disp.driver.models.lookup.LookupVariableValue;
import escort.wf.disp.driver.models.lookup.UserWorkGroup;
import escort.wf.disp.driver.models.xref.XrefEvent;
import escort.wf.disp.driver.models.xref.Xref;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Formulas parsed by the factory's parser and evaluated as the dispositioner does, through Formula
 * on a DispContext of a loaded client (New York time) with an account on track 1.
 */
class FormulaTest {
    /**
     * Used both as the client's timezone property and to build expected dates, so the dates a test
     * expects fall on the same day boundaries the client uses.
     */
    static final ZoneId NY = ZoneId.of("America/New_York");

    /**
     * Rebuilt before each test, so a test that changes an account variable or attaches track
     * events leaves no trace in the others.
     */
    DispContext context;

    @BeforeEach
    void loadClient() throws Exception {
        WorkflowInfo workflow = new WorkflowInfo();
        // Every List-typed field of WorkflowInfo gets a fresh mutable list, so the getTracks().add
        // calls below and any list read during load have a list to work on.
        for (Field field : WorkflowInfo.class.getDeclaredFields()) {
            if (field.getType() == List.class) {
                field.setAccessible(true);
                field.set(workflow, new ArrayList<>());
            }
        }
        // These names pair by position with the values set on the xref below: Amount=5, S="5",
        // ACCT="ABC", NullVar=null, D1 a date string, DT a Date at 15:00, and L a long above the
        // int range.
        workflow.setAccountVarNames(List.of("Amount", "S", "ACCT", "NullVar", "D1", "DT", "L"));
        // The tests reach these as lkp and MIXED too, so lookup names resolve without regard to
        // case.
        workflow.setLookupVarNames(List.of("LKP", "Mixed"));
        // GV is declared numeric, so its stored text "7" evaluates to the number 7. gvLower is a
        // string and is also found as GVLOWER.
        workflow.setGlobalVarNames(List.of(new GlobalVariableDef("GV", 'n'), new GlobalVariableDef("gvLower", 's')));
        // A second track lets EventCode(2) and ElapsedDays('2') read an event other than the
        // current track's.
        for (int trackCode = 1; trackCode <= 2; trackCode++) {
            DispTrack track = new DispTrack(trackCode);
            track.setExpressionText(null);
            workflow.getTracks().add(track);
        }
        LookupInfo lookups = new LookupInfo();
        // Key N of LKP has a null value, so Lookup falls back to the default there. Key Z is
        // absent from both lookups, which tests the default for a missing key.
        lookups.setWfLookupVarDetails(List.of(
                new LookupVariableValue("LKP", "M", "42", LookupVariableDef.NUMBER),
                new LookupVariableValue("LKP", "N", null, LookupVariableDef.NUMBER),
                new LookupVariableValue("Mixed", "M", "m", LookupVariableDef.STRING)));
        // This pairing of the session's login with group SUP is what InWorkGroup finds.
        lookups.setUserWorkGroups(List.of(new UserWorkGroup("bob", "SUP")));
        // Each proxied method returns the entry stored under its name, so load sees this workflow,
        // these lookups and these global values.
        DispDao dao = answering(DispDao.class, Map.of("getWorkflowInfo", workflow, "getLookupInfo", lookups,
                "loadGlobalWorkflowVars", Map.of("GV", "7", "gvLower", "low")));

        ClientContext client = new ClientContext("DEMO");
        client.setExpressionParser(new EscortExpressionParserFactory().getParser());
        // The provider ignores the client code it receives and returns this one DAO.
        client.setDispDaoProvider(clientCode -> dao);
        client.setClientPropertiesProvider(answering(ClientPropertiesProvider.class,
                Map.of("getClientProperties", Map.of("timezone", NY.getId()))));
        client.setConfigProvider(answering(ConfigProvider.class, Map.of("getConfig", new Properties())));
        // Called only after the parser and every provider are set, because loading reads through
        // them.
        client.load();

        DispSession session = new DispSession(null, "bob", false);
        context = new DispContext(client, session);
        // Batch 1, xref 10 and track 1 together form the "DEMO:b1:x10:t1: " prefix that wrapped
        // evaluation errors carry.
        context.setCurrentBatch(new DispBatch(1, session, 1, 0));
        Xref xref = new Xref(10);
        // The values follow the order of the account variable names given above.
        xref.setAccountVariables(new Object[] {5, "5", "ABC", null, "2024-03-06", date(2024, 3, 7, 15), 3000000000L});
        xref.initialize(context);
        context.setCurrentXref(xref);
        context.setCurrentTrack(xref.getDispXrefTrack(1));
    }

    /**
     * Returns a proxy of an interface whose methods answer with the map entry for their name, or
     * null when there is none. The cast holds because the proxy implements only the given type.
     */
    @SuppressWarnings("unchecked")
    static <T> T answering(Class<T> type, Map<String, Object> results) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> results.get(method.getName()));
    }

    /**
     * The expected dates for whole days use hour 0, which is midnight in New York time.
     */
    static Date date(int year, int month, int day, int hour) {
        return Date.from(LocalDateTime.of(year, month, day, hour, 0).atZone(NY).toInstant());
    }

    /**
     * Each call builds a new Formula from the text and evaluates it against the shared context.
     */
    Object eval(String formula) {
        return new Formula(formula).evaluate(context);
    }

    /**
     * Passes the formula as the failure message, so a formula that does not throw is named in the
     * report.
     */
    String error(String formula) {
        return assertThrows(RuntimeException.class, () -> eval(formula), formula).getMessage();
    }

    /**
     * Takes alternating formula and expected value, so the array must have an even length.
     * assertEquals compares with equals, so the expected type matters as well: 7 and 7L are
     * different expectations.
     */
    void check(Object... formulasAndValues) {
        for (int i = 0; i < formulasAndValues.length; i += 2) {
            String formula = (String) formulasAndValues[i];
            assertEquals(formulasAndValues[i + 1], eval(formula), formula);
        }
    }

    @Test
    void arithmeticAndPrecedence() {
        // The expected types show how arithmetic widens. Exact int results stay Integer, 7/2
        // becomes 3.5 while 6/3 stays 2, and 2147483647+1 becomes a Long. Quoted digits add as
        // numbers. A null counts as 0 in + and -, but NullVar*2 is null. "-3!" gives -6, so the
        // factorial binds tighter than unary minus. "17%5%3" groups from the left: 17%5=2, then
        // 2%3=2.
        check("1+2*3", 7, "(1+2)*3", 9, "10 - 3 - 2", 5, "10-3+2", 9, "100 / 10 / 2", 5, "2 - 3*4 - 5", -15,
                "17%5%3", 2, "Amount - 3 - 2", 0, "3--2", 5, "-3!", -6, "7/2", 3.5, "6/3", 2,
                "2147483647+1", 2147483648L, "13!", 6227020800L, "'5'+'3'", 8, "5*'2'", 10,
                "NullVar+5", 5, "5-NullVar", 5, "NullVar*2", null, "Pi*2", Math.PI * 2);
        assertEquals("Can't add 'b' and 'ABC'", error("ACCT+'b'"));
        // Amount becomes a BigDecimal, so the sum with the long L comes back as a Double.
        context.getCurrentXref().setAccountVariable(0, new BigDecimal("0.5"));
        check("L+Amount", 3000000000.5);
    }

    @Test
    void comparisonAndEquality() {
        // Equality of strings is case-sensitive. Two strings compare as text ('10' < '9'), but a
        // number against a string compares as numbers. "Amount||S+1" is "56" because + binds first
        // (S+1=6) and the concatenation of 5 and 6 follows. A null compares equal to both 0 and
        // the empty string and orders between -5 and -1.
        check("1=1.0", true, "0.1+0.2=0.3", true, "'5'=5", true, "L=3000000000", true, "L>2147483647", true,
                "'abc'='ABC'", false, "'abc'<'abd'", true, "'10'>'9'", false, "10>'9'", true, "1 < 2 = true", true,
                "'A'||'B'='AB'", true, "ACCT = 'A'||'BC'", true, "Amount||S+1", "56", "Date(DT)=Date(D1)+1", true, "DT>Date(DT)", true,
                "Date(D1)>NullVar", true, "NullVar=0", true, "NullVar=''", true, "NullVar<>1", true,
                "NullVar>-1", true, "-5>NullVar", false, "'a'>NullVar", true, "true='true'", true);
        // The wrapped message ends with a newline and the formula text.
        assertEquals("DEMO:b1:x10:t1: Invalid expression: Gt: Can't compare Boolean and Boolean\ntrue>false",
                error("true>false"));
    }

    @Test
    void logicShortCircuits() {
        // The expected results show short-circuiting. Length(Amount) throws, yet "false &", "true
        // |" and an InList that has already matched never evaluate it. 'no' and 0.5 both count as
        // false.
        check("true | false & false", true, "(true|false) & false", false, "~0", true, "~NullVar", true,
                "'Y' & 'no'", false, "1 & 0.5", false, "false & Length(Amount) > 0", false,
                "true | Length(Amount) > 0", true, "InList(1, 1, Length(Amount))", true);
        // This message carries no client prefix, unlike the wrapped errors elsewhere.
        assertEquals("Length evaluation exception: the argument is not a string object", error("Length(Amount) > 0"));
    }

    @Test
    void stringMethods() {
        // SubStr counts from 1, and a start past the end gives "". The expected "ab" shows that
        // the first three characters " ab" come back trimmed. Position is 1-based and returns 0
        // when there is no match. A doubled quote inside a literal stands for one quote.
        check("SubStr('abcdef',2)", "bcdef", "substr('abcdef',2,3)", "bcd", "SubStr(' abc ',1,3)", "ab",
                "SubStr('abcdef',7)", "", "SubStr(12345,2,2)", "23", "SubStr(NullVar,2)", null,
                "Length(ACCT)", 3, "Length(NullVar)", 0, "Position ('abc','c')", 3, "Position(ACCT,'x')", 0,
                "AlphaSplit('C','ABDX',3)", "B-C", "AlphaSplit('Y','abdx',2)", "XZ", "AlphaSplit(NullVar,'ABDX',1)", "A",
                "NumToStr(1.50)", "1.5", "NumToStr(7/2)", "3.5", "NumToStr(L)", "3000000000", "NumToStr(NullVar)", null,
                "StrToNum('5.25')", 5.25, "StrToNum('- -5')", 5, "StrToNum('3000000000')", 3000000000L,
                "StrToNum('abc')", null, "InList(S,1,5)", true, "InList(4,1,2,3)", false, "InList(NullVar,'a')", false,
                "'It''s'", "It's", "\"a\"\"b\"", "a\"b");
        // InList needs at least a value and one candidate.
        assertEquals("DEMO:b1:x10:t1: Invalid expression: InList evaluation exception: invalid number of arguments"
                + "\nInList(1)", error("InList(1)"));
    }

    @Test
    void dateMethods() {
        // Date accepts both month/day/year and ISO text and returns midnight in the client's zone.
        // Subtracting two dates gives a whole number of days, and "+ 1" adds one day. In
        // DateToStr, mm is the month and ii the minutes. D1 falls on a Wednesday, so 'WED' with
        // 'next' lands a week later: the same weekday is skipped. The number 1 stands for Monday,
        // and the direction can be N, next, + or > forward, and P, prev or - backward. Time
        // returns seconds after midnight, for example '17:07' = 17*3600 + 7*60 = 61620, and '930'
        // = 9*3600 + 30*60 = 34200.
        check("Date('03/07/2024')", date(2024, 3, 7, 0), "Date('2024-03-07') + 1", date(2024, 3, 8, 0),
                "Date(DT)", date(2024, 3, 7, 0), "Date(NullVar)", null, "Date(D1) - Date('03/10/2024')", -4,
                "Today()", Date.from(LocalDate.now(NY).atStartOfDay(NY).toInstant()), "Date(Now())=Today()", true,
                "DateToStr(DT)", "03/07/2024", "DateToStr(DT,'YYYY-mm-DD hh:ii')", "2024-03-07 15:00",
                "DateToStr(D1,'DD.mm.YYYY')", "06.03.2024", "StrToDate('07.03.2024','DD.mm.YYYY')", date(2024, 3, 7, 0),
                "PrevNextDate('2024-03-06','MON','N')", date(2024, 3, 11, 0), "PrevNextDate(D1,1,'P')", date(2024, 3, 4, 0),
                "PrevNextDate(D1,'TUE','N')", date(2024, 3, 12, 0), "PrevNextDate(D1,'WED','next')", date(2024, 3, 13, 0),
                "PrevNextDate(D1,'thu','-')", date(2024, 2, 29, 0), "PrevNextDate(D1,'FRI','prev')", date(2024, 3, 1, 0),
                "PrevNextDate(D1,'SAT','>')", date(2024, 3, 9, 0), "PrevNextDate(D1,'SUN','+')", date(2024, 3, 10, 0),
                "Time('17:07')", 61620, "Time('12:30 AM')", 1800, "Time('12:00 PM')", 43200, "Time('930')", 34200,
                "Time(DT)", 54000);
        assertEquals("PrevNextDate evaluation error, invalid day of week, expected MON TUE WED THU FRI SAT SUN",
                error("PrevNextDate(D1,'ONT','N')"));
    }

    @Test
    void sortKeys() {
        // Ordering matters more than the keys themselves. Ascending keys sort like their values,
        // including negative numbers and dates before the epoch, and Descending keys sort in
        // reverse.
        check("Ascending(5)", "V00005", "Ascending(-1)", "1zzzzz", "Ascending(ACCT)", "ABC", "Ascending(NullVar)", "\u007F",
                "Descending(5)", "1zzzzv", "Descending('A')", "?", "Ascending(-6)<Ascending(-5)", true,
                "Descending(5)>Descending(6)", true, "Ascending(Date(D1))<Ascending(DT)", true,
                "Descending(Date(D1))>Descending(DT)", true, "Ascending(Date('1969-12-31'))<Ascending(Date(D1))", true,
                "Descending(Date('1969-12-31'))>Descending(Date(D1))", true);
    }

    @Test
    void eventAndTrackMethods() {
        // Seven calendar days always span five weekdays, so ElapsedBusinessDays expects 5 whatever
        // weekday the test runs on.
        LocalDate weekAgo = LocalDate.now(NY).minusDays(7);
        XrefEvent event = new XrefEvent(10);
        event.setEventCode("EV1");
        event.setEventQual("Q");
        event.setEventWait((short) 5);
        event.setUserLogin("bob");
        event.setEventDate(Date.from(weekAgo.atTime(10, 0).atZone(NY).toInstant()));
        // The event is attached to the current track's own record, where EventCode and the other
        // event names read it.
        context.getCurrentTrack().getCurrentTrack().setXrefEvent(event);
        XrefEvent otherEvent = new XrefEvent(10);
        otherEvent.setEventCode("EV2");
        otherEvent.setEventDate(new Date());
        // Track 2's event is dated now, so ElapsedDays('2') is 0.
        context.getCurrentXref().getDispXrefTrack(2).getCurrentTrack().setXrefEvent(otherEvent);

        // Event names work both bare and with empty parentheses, and EventWait keeps its short
        // type.
        check("EventCode", "EV1", "EventCode()", "EV1", "EventQual", "Q", "EventWait", (short) 5, "EventUser", "bob",
                "EventDate", event.getEventDate(), "ElapsedDays", 7, "ElapsedBusinessDays", 5,
                "Date(EventDate) = Today() - ElapsedDays", true, "InWorkGroup('SUP',EventUser)", true,
                "EventCode(2) || EventCode", "EV2EV1", "ElapsedDays('2')", 0, "TrackHasHistory()", true,
                "TrackHasDisposition(1)", false);
        // A track argument that is not a number fails with the method's class name in the message.
        assertEquals("escort.wf.disp.exparser.methods.EventCode evaluation exception: track code must be a number",
                error("EventCode('x')"));
    }

    @Test
    void lookupsGlobalsAndWorkGroups() {
        // A null lookup value and a missing key both give the default. For the numeric LKP, the
        // default '7' comes back as the number 7, while the default 'abc' for a missing key comes
        // back unchanged. InWorkGroup takes the group first and the login second.
        check("GV = 7", true, "GV", 7, "gvLower", "low", "GVLOWER || GV", "low7",
                "Lookup(LKP,'M',0)", 42, "Lookup(lkp,'N',7)", 7, "Lookup(LKP,'N','7')", 7, "Lookup(LKP,'Z','abc')", "abc",
                "Lookup(Mixed,'M','x')", "m", "Lookup(MIXED,'Z',1)", 1,
                "InWorkGroup('SUP','bob')", true, "InWorkGroup('bob','SUP')", false, "InWorkGroup('SUP',ACCT)", false);
        // Lookup needs the lookup name, the key and a default.
        assertEquals("Lookup evaluation error: invalid number of arguments", error("Lookup(LKP,'M')"));
    }

    @Test
    void parseErrors() {
        // initialize does not throw on a bad parse. The error is kept, and toString shows it until
        // evaluate throws it with the context prefix.
        Formula formula = new Formula("1 2");
        formula.initialize(context.getClientContext());
        String message = "Invalid expression: ExpressionParser: Invalid token. End of expression expected. at 2: 1 2";
        assertEquals(message, formula.toString());
        assertEquals("DEMO:b1:x10:t1: " + message, assertThrows(RuntimeException.class,
                () -> formula.evaluate(context)).getMessage());
        String prefix = "DEMO:b1:x10:t1: Invalid expression: ExpressionParser: ";
        assertEquals(prefix + "Invalid token. End of group expected. at 4: (1+2", error("(1+2"));
        assertEquals(prefix + "Unexpected end of expression at 4: 'abc", error("'abc"));
        assertEquals(prefix + "Expression or Unary operator is expected at 3: 1 == 1", error("1 == 1"));
        // Without parentheses TrackHasHistory is read as a variable, and no such variable exists.
        assertEquals(prefix + "Can't resolve variable: TrackHasHistory at 15: TrackHasHistory", error("TrackHasHistory"));
        assertEquals(prefix + "Method resolver is not specified at 6: Foo(1)", error("Foo(1)"));
        // An empty formula evaluates to null instead of failing.
        assertEquals(null, eval(""));
    }
}
