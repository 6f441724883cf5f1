/*
 * Loads and holds one client's workflow state. load() reads lookup and workflow info through the
 * DAO and indexes the events, dispositions, tracks, rules and lookup variables. It then links each
 * rule proxy to its concrete rule, and lets context-aware rules and then tracks initialize against
 * this context. The DAO provider must be set before the first getDispDao() or load(). The config
 * provider must be set before the first load() in the process. The expression parser shares the
 * variable resolver that load() fills. Duplicate rule ids are collected while loading and thrown
 * together as one DispException at the end of load(). Two atomic counters let callers add up
 * processed accounts and let one caller at a time run maintenance.
 */
package escort.wf.disp.driver.context;

import cgi.exparser.ExpressionParser;

import escort.server.db.config.ClientPropertiesProvider;
import escort.server.db.config.TransactionService;
import escort.server.db.config.TransactionServiceProvider;
import escort.server.properties.ConfigProvider;
import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.dao.DispDao;
import escort.wf.disp.driver.dao.DispDaoProvider;
import escort.wf.disp.driver.models.disp.Diagram;
import escort.wf.disp.driver.models.disp.DispDisposition;
import escort.wf.disp.driver.models.disp.DispEvent;
import escort.wf.disp.driver.models.disp.DispTrack;
import escort.wf.disp.driver.models.disp.DispTrackLaunchEventExpression;
import escort.wf.disp.driver.models.disp.WorkflowInfo;
import escort.wf.disp.driver.models.lookup.LookupInfo;
import escort.wf.disp.driver.models.lookup.LookupVariableDef;
import escort.wf.disp.driver.models.lookup.LookupVariableValue;
import escort.wf.disp.driver.models.lookup.UserWorkGroup;
import escort.wf.disp.driver.models.rules.BaseRule;
import escort.wf.disp.driver.models.rules.BaseRuleProxy;
import escort.wf.disp.driver.models.rules.ClientContextAware;
import escort.wf.disp.driver.models.rules.SubroutineEnterRule;
import escort.wf.disp.driver.models.rules.SubroutineExitRule;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientContext.class);

    /**
     * Shared by every client context; -1 means not read yet, and the first load() fills it from
     * the "disp.loopHops" setting, so later clients keep the first value.
     */
    private static int INFINITE_LOOP_HOPS = -1;

    private final String clientCode;

    /**
     * Used once: getDispDao() builds the DAO from it and then clears it.
     */
    private DispDaoProvider dispDaoProvider;
    private DispDao dispDao;

    private ExpressionParser<DispContext> expressionParser;
    private TransactionServiceProvider transactionServiceProvider;
    private ConfigProvider configProvider;

    /**
     * Rebuilt by each load() and filled by mergeRules; non-empty at the end of load() means the
     * load failed.
     */
    private StringBuilder initializationErrors;

    /**
     * Final so the parser, once given it in setExpressionParser, keeps resolving through the same
     * instance that load() refreshes with new workflow info.
     */
    private final DispVariableResolver variableResolver = new DispVariableResolver();

    private List<DispTrack> dispTracks;
    private Map<Integer, DispTrack> dispTrackMap;
    private Map<String, DispEvent> eventMap;
    private Map<String, DispDisposition> dispositionMap;

    private Map<Object, LookupVariableValue> lookupVariableValueMap;
    private Map<Object, LookupVariableDef> lookupVariableDefMap;

    private Set<UserWorkGroup> userWorkGroups;

    /**
     * Built once per load from the diagram variable names; callers only get copies of it.
     */
    private Object[] emptyDiagramVariablesTemplate;

    private TimeZone tmz;
    private ZoneId zoneId;

    /**
     * Running total of accounts added through isDueForMaintenance since the last
     * finishMaintenance.
     */
    private final AtomicInteger accountsForMaintenance = new AtomicInteger();
    /**
     * 0 means no maintenance is running, 1 means one caller holds it.
     */
    private final AtomicInteger maintenanceLock = new AtomicInteger();

    public ClientContext(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getClientCode() {
        return clientCode;
    }

    /**
     * Creates the DAO on the first call and caches it, so setDispDaoProvider must have been called
     * first; later calls return the cached DAO.
     */
    public DispDao getDispDao() {
        if (dispDao == null) {
            dispDao = dispDaoProvider.getDispDao(clientCode);
            dispDaoProvider = null;
        }
        return dispDao;
    }

    public ExpressionParser<DispContext> getExpressionParser() {
        return expressionParser;
    }

    /**
     * Installs this client's resolver in the parser's context, so variable names in parsed
     * expressions resolve against this client's workflow variables.
     */
    public void setExpressionParser(ExpressionParser<DispContext> expressionParser) {
        this.expressionParser = expressionParser;
        expressionParser.getParserContext().setVariableResolver(variableResolver);
    }

    /**
     * Asks the provider on every call; nothing is cached here.
     */
    public TransactionService getTransactionService() {
        return transactionServiceProvider.getTransactionService(clientCode);
    }

    public void setTransactionService(TransactionServiceProvider transactionServiceProvider) {
        this.transactionServiceProvider = transactionServiceProvider;
    }

    /**
     * Reads the "timezone" client property. TimeZone.getTimeZone gives GMT for an ID it does not
     * recognize, and zoneId is derived from that same TimeZone.
     */
    public void setClientPropertiesProvider(ClientPropertiesProvider clientPropertiesProvider) {
        Map<String, String> clientProperties = clientPropertiesProvider.getClientProperties(clientCode);
        String timeZoneCode = clientProperties.get("timezone");
        tmz = TimeZone.getTimeZone(timeZoneCode);
        zoneId = tmz.toZoneId();

        LOGGER.trace("{}: Loaded registry entries: {}", clientCode, timeZoneCode);
    }

    /**
     * Returns null once getDispDao() has run.
     */
    public DispDaoProvider getDispDaoProvider() {
        return dispDaoProvider;
    }

    public void setDispDaoProvider(DispDaoProvider dispDaoProvider) {
        this.dispDaoProvider = dispDaoProvider;
    }

    public DispVariableResolver getVariableResolver() {
        return variableResolver;
    }

    public List<DispTrack> getDispTracks() {
        return dispTracks;
    }

    public Map<Integer, DispTrack> getDispTrackMap() {
        return dispTrackMap;
    }

    public Map<String, DispEvent> getEventMap() {
        return eventMap;
    }

    public Map<String, DispDisposition> getDispositionMap() {
        return dispositionMap;
    }

    public void load() {
        LOGGER.trace("{}: Initializing client context", clientCode);

        // A fresh buffer keeps errors from an earlier load from being thrown again.
        initializationErrors = new StringBuilder();

        LookupInfo lookupInfo = getDispDao().getLookupInfo();
        LOGGER.trace("{}: Loaded lookup info {}", clientCode, lookupInfo);

        // Copying into a HashSet drops duplicate work groups.
        userWorkGroups = new HashSet<>(lookupInfo.getUserWorkGroups());
        LOGGER.trace("{}: Loaded user work groups ({})", clientCode, userWorkGroups.size());

        // Values are keyed by their key and the definitions by variable name; an entry with a
        // repeated key or name replaces the earlier one.
        lookupVariableValueMap = new HashMap<>(lookupInfo.getLookupVarDetails().size());
        lookupVariableDefMap = new HashMap<>();
        for (LookupVariableValue variableValue : lookupInfo.getLookupVarDetails()) {
            lookupVariableValueMap.put(variableValue.getKey(), variableValue);
            LookupVariableDef variable = variableValue.createVariable();
            lookupVariableDefMap.put(variable.getName(), variable);
        }
        LOGGER.trace("{}: Loaded lookup variables ({})", clientCode, lookupInfo.getLookupVarDetails().size());

        WorkflowInfo wfInfo = getDispDao().getWorkflowInfo();
        // Must run before the template is built on the next step, because the template's size
        // comes from the diagram variable names set here.
        variableResolver.setWorkflowInfo(wfInfo);
        LOGGER.trace("{}: Loaded workflow info {}", clientCode, wfInfo);

        this.emptyDiagramVariablesTemplate = variableResolver.createEmptyDiagramVariableArray();

        this.eventMap = new HashMap<>(wfInfo.getWorkflowEvents().size());
        // Keyed by event code; a repeated code keeps the last event.
        wfInfo.getWorkflowEvents().forEach(dispEvent -> eventMap.put(dispEvent.getEventCode(), dispEvent));
        LOGGER.trace("{}: Loaded events ({})", clientCode, wfInfo.getWorkflowEvents().size());

        this.dispositionMap = new HashMap<>(wfInfo.getWorkflowDispositions().size());
        wfInfo.getWorkflowDispositions().forEach(disposition -> dispositionMap.put(disposition.uniqueId(), disposition));
        LOGGER.trace("{}: Loaded dispositions ({})", clientCode, wfInfo.getWorkflowDispositions().size());

        dispTracks = wfInfo.getTracks();
        dispTrackMap = new HashMap<>(dispTracks.size());
        // Each track is indexed by its code, so track expressions and other lookups can find it; a
        // repeated code keeps the last track in the map.
        dispTracks.forEach(dispTrack -> dispTrackMap.put(dispTrack.getTrackCode(), dispTrack));
        LOGGER.trace("{}: Loaded tracks ({})", clientCode, dispTracks.size());

        // Every expression's track code must name a loaded track; otherwise dispTrack is null
        // here.
        for (DispTrackLaunchEventExpression trackLaunchEventExpression : wfInfo.getTrackExpressions()) {
            DispTrack dispTrack = dispTrackMap.get(trackLaunchEventExpression.getTrackCode());
            dispTrack.addTrackExpression(trackLaunchEventExpression);
        }
        LOGGER.trace("{}: Loaded track expressions ({})", clientCode, wfInfo.getTrackExpressions().size());

        // Used only to give each rule its diagram in the binding loop below.
        Map<String, Diagram> diagramMap = new HashMap<>(wfInfo.getDiagrams().size());
        wfInfo.getDiagrams().forEach(diagram -> diagramMap.put(diagram.getCode(), diagram));
        LOGGER.trace("{}: Diagrams ({})", clientCode, wfInfo.getDiagrams().size());

        // First pass: every rule proxy goes into ruleMap by id. Subroutine enter and exit proxies
        // also get concrete rules built from them, which are merged below like the other typed
        // lists.
        Map<Integer, BaseRule> ruleMap = new HashMap<>(wfInfo.getRules().size());
        List<SubroutineEnterRule> subEnterRules = new ArrayList<>(50);
        List<SubroutineExitRule> subExitRules = new ArrayList<>(50);
        for (BaseRuleProxy rule : wfInfo.getRules()) {
            if (rule.getRuleType() == SubroutineEnterRule.TYPE) {
                subEnterRules.add(new SubroutineEnterRule(rule));
            } else if (rule.getRuleType() == SubroutineExitRule.TYPE) {
                subExitRules.add(new SubroutineExitRule(rule));
            }

            ruleMap.put(rule.getId(), rule);
        }
        // mergeRules attaches each concrete rule to the proxy with its id and collects those
        // proxies in this order: events, dispositions, logicals, track questions, pointers,
        // connectors, track pointers, track connectors, variables, comments, subroutines, then
        // subroutine enter and exit rules.
        List<BaseRule> orderedRuleList = new ArrayList<>(ruleMap.size());
        mergeRules(ruleMap, wfInfo.getEvents(), orderedRuleList);
        mergeRules(ruleMap, wfInfo.getDispositions(), orderedRuleList);
        mergeRules(ruleMap, wfInfo.getLogicals(), orderedRuleList);

        mergeRules(ruleMap, wfInfo.getTrackQuestions(), orderedRuleList);
        mergeRules(ruleMap, wfInfo.getPointers(), orderedRuleList);
        mergeRules(ruleMap, wfInfo.getConnectors(), orderedRuleList);
        mergeRules(ruleMap, wfInfo.getTrackPointers(), orderedRuleList);
        mergeRules(ruleMap, wfInfo.getTrackConnectors(), orderedRuleList);
        mergeRules(ruleMap, wfInfo.getVariables(), orderedRuleList);
        mergeRules(ruleMap, wfInfo.getComments(), orderedRuleList);
        mergeRules(ruleMap, wfInfo.getSubroutines(), orderedRuleList);
        mergeRules(ruleMap, subEnterRules, orderedRuleList);
        mergeRules(ruleMap, subExitRules, orderedRuleList);
        LOGGER.trace("{}: Loaded rules ({})", clientCode, wfInfo.getRules().size());

        // Second pass, run only after every proxy has its target. initializeTargetRule gets the
        // whole map so the rule can resolve other rules by id. The returned rule is stored under
        // its own id, and a diagram code with no diagram gives it a null diagram. Proxies that
        // never got a target stay in ruleMap as proxies.
        for (BaseRule ruleEntry : orderedRuleList) {
            BaseRuleProxy ruleProxy = (BaseRuleProxy) ruleEntry;
            BaseRule targetRule = ruleProxy.initializeTargetRule(ruleMap);
            targetRule.setDiagram(diagramMap.get(ruleProxy.getDiagramCode()));

            ruleMap.put(targetRule.getId(), targetRule);
        }
        LOGGER.trace("{}: Initialized rule references, eventRuleMap", clientCode);

        // Runs after all references are bound, so a rule's initialize can rely on other rules
        // being linked.
        for (BaseRule ruleEntry : ruleMap.values()) {
            if (ruleEntry instanceof ClientContextAware) {
                ((ClientContextAware) ruleEntry).initialize(this);
            }
        }
        LOGGER.trace("{}: Initialized rule context, rule-to-track references, evaluatables", clientCode);

        // Tracks are bound last, after rules have their context.
        for (DispTrack dispTrack : dispTracks) {
            dispTrack.initialize(this);
        }
        LOGGER.trace("{}: Bound tracks and rules", clientCode);

        // The limit is static and read only by the first load in the process, defaulting to 2000;
        // a non-numeric setting makes Integer.parseInt throw NumberFormatException.
        if (INFINITE_LOOP_HOPS == -1) {
            INFINITE_LOOP_HOPS = Integer.parseInt(configProvider.getConfig().getProperty("disp.loopHops", "2000"));
        }

        // Thrown only after every step has run, so the maps are filled even when the load fails.
        if (initializationErrors.length() > 0) {
            throw new DispException(initializationErrors.toString());
        }
    }

    /**
     * Each rule must have a proxy with its id in ruleMap. A proxy that already has a target means
     * two typed lists hold the same id; that is recorded as an error and the first target is kept.
     * Otherwise the rule becomes the target, takes the proxy's track code, and the proxy is
     * appended to allRuleList.
     */
    private <R extends BaseRule> void mergeRules(Map<Integer, BaseRule> ruleMap, List<R> rules, List<BaseRule> allRuleList) {
        for (R rule : rules) {
            Integer ruleId = rule.getId();
            BaseRuleProxy ruleProxy = (BaseRuleProxy) ruleMap.get(ruleId);
            BaseRule previousTargetRule = ruleProxy.getTargetRule();
            if (previousTargetRule != null) {
                initializationErrors.append("Rule id ").append(ruleId).append(" is not unique. ");
                initializationErrors.append(previousTargetRule).append("!=").append(rule).append("\n");
            } else {
                ruleProxy.setTargetRule(rule);
                rule.setTrackCode(ruleProxy.getTrackCode());
                allRuleList.add(ruleProxy);
            }
        }
    }

    public Map<Object, LookupVariableValue> getLookupVariableValueMap() {
        return lookupVariableValueMap;
    }

    public Map<Object, LookupVariableDef> getLookupVariableDefMap() {
        return lookupVariableDefMap;
    }

    public Set<UserWorkGroup> getUserWorkGroups() {
        return userWorkGroups;
    }

    @Override
    public String toString() {
        return "ClientContext [" + clientCode + "]";
    }

    /**
     * True when hops is above the limit: with 2000, 2000 hops gives false and 2001 gives true.
     * Before any load the limit is -1, so every hops value of 0 or more counts as a loop.
     */
    public static boolean isInfiniteLoop(int hops) {
        return INFINITE_LOOP_HOPS < hops;
    }

    public ConfigProvider getConfigProvider() {
        return configProvider;
    }

    public void setConfigProvider(ConfigProvider configProvider) {
        this.configProvider = configProvider;
    }

    /**
     * A shallow copy: the caller can replace slots without touching the template, but the slots
     * start out sharing the template's placeholder objects.
     */
    public Object[] createEmptyDiagramVariableArray() {
        return Arrays.copyOf(emptyDiagramVariablesTemplate, emptyDiagramVariablesTemplate.length);
    }

    public TimeZone getTimeZone() {
        return tmz;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    /**
     * Adds to the running total and reports whether it is now above 16,000. For example, totals of
     * 15,000 and then +1,500 give 16,500, which is true. The total keeps growing until
     * finishMaintenance.
     */
    public boolean isDueForMaintenance(int moreAccounts) {
        return accountsForMaintenance.addAndGet(moreAccounts) > 16_000;
    }

    /**
     * Only the caller whose compare-and-set moves 0 to 1 gets true; others get false until
     * finishMaintenance.
     */
    public boolean startMaintenance() {
        return maintenanceLock.compareAndSet(0, 1);
    }

    /**
     * The count is reset before the lock is released, so a caller that starts next sees a zero
     * total.
     */
    public void finishMaintenance() {
        accountsForMaintenance.set(0);
        maintenanceLock.set(0);
    }
}
