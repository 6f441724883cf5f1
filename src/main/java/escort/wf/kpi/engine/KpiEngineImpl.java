/*
 * Recomputes a client's KPIs inside a transaction from that client's TransactionService: earlier
 * results are cleared, definitions are loaded, and recalculate turns each definition's XML
 * declaration into SQL, runs it, derives alerts and an overall level, and saves both. Checked JAXB
 * or IO failures are rethrown from the callback as IllegalStateException. Once the transaction
 * call returns, the web servers are told that the client's KPI run is done.
 */
package escort.wf.kpi.engine;

import escort.server.db.config.TransactionService;
import escort.wf.kpi.KpiConstants;
import escort.wf.kpi.jaxb.WfKpi;
import escort.wf.kpi.utils.KpiChecker;
import escort.wf.kpi.utils.SqlBuilder;
import escort.wf.kpi.vo.ComparisonOperator;
import escort.wf.kpi.vo.KpiAlert;
import escort.wf.kpi.vo.SystemKpiDefinition;
import escort.wf.notify.WebCaller;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KpiEngineImpl implements KpiEngine, KpiConstants {

    private static final Logger LOGGER = LoggerFactory.getLogger(KpiEngineImpl.class);
    
    /**
     * Shared by reference with the builder that created this engine, so it reflects that builder's
     * later setter calls.
     */
    private final KpiEngineConfig kpiEngineConfig;

    public KpiEngineImpl(KpiEngineConfig kpiEngineConfig) {
        this.kpiEngineConfig = kpiEngineConfig;
    }

    @Override
    public Integer updateKpis(final String clientCode) {
        
        LOGGER.info("Executing for client {}", clientCode);
        
        TransactionService transactionService = kpiEngineConfig.getTransactionServiceProvider().getTransactionService(clientCode);
        
        Integer result = transactionService.executeInTransaction(new TransactionService.TransactionServiceCallback<Integer>() {
            @Override
            public Integer execute() {
                // The DAO is fetched and used inside the callback, so the clear, reads and saves
                // all run while the transaction call is in progress.
                KpiDao kpiDao = kpiEngineConfig.getKpiDaoProvider().getKpiDao(clientCode);
                try {
                    // clean previous table
                    kpiDao.clearAllKpi();
                    // Definitions are read after the clear, and every stored result for the client
                    // is rebuilt from this list.
                    List<SystemKpiDefinition> kpis = kpiDao.getSystemKpis();
                    LOGGER.info( "# kpiDefs: " + kpis.size());
                    return recalculate(kpis, kpiDao);
                } catch (JAXBException | IOException e) {
                    LOGGER.error("Failed recalculating KPIs {}", e);
                    // The callback's execute declares no checked exceptions, so the failure has to
                    // be wrapped in an unchecked one to leave it.
                    throw new IllegalStateException("Failed recalculating KPIs", e);
                }
            }
        });
        
        // Runs only after executeInTransaction has returned, so the notice follows the end of the
        // transaction.
        notifyWebServers(clientCode);
        
        return result;
    }

    @Override
    public Integer updateKpiList(final String clientCode, final List<String> kpiNames) {
        LOGGER.info("Executing for client {}", clientCode);
        TransactionService transactionService = kpiEngineConfig.getTransactionServiceProvider().getTransactionService(clientCode);
        
        Integer result = transactionService.executeInTransaction(new TransactionService.TransactionServiceCallback<Integer>() {
            @Override
            public Integer execute() {
                KpiDao kpiDao = kpiEngineConfig.getKpiDaoProvider().getKpiDao(clientCode);
                // Names are cleared and recalculated one after another in the same transaction;
                // the first failure ends the loop, so later names are neither cleared nor
                // recalculated.
                for (String kpiName : kpiNames) {
                    try {
                        // clean previous table
                        kpiDao.clearKpi(kpiName);
                        List<SystemKpiDefinition> kpi = kpiDao.getSystemKpi(kpiName);
                        recalculate(kpi, kpiDao);
                    } catch (JAXBException | IOException e) {
                        LOGGER.error("Failed recalculating KPIs {}", e);
                        throw new IllegalStateException("Failed recalculating KPIs", e);
                    }
                }
                // Returns 0 whatever the list held, the same value recalculate returns.
                return 0;
            }
        });
        
        notifyWebServers(clientCode);
        
        return result;
    }

    @Override
    public Integer updateKpi(final String clientCode, final String kpiName) {
        LOGGER.info("Executing for client {} and kpi {}", clientCode, kpiName);
        TransactionService transactionService = kpiEngineConfig.getTransactionServiceProvider().getTransactionService(clientCode);
        
        Integer result = transactionService.executeInTransaction(new TransactionService.TransactionServiceCallback<Integer>() {
            @Override
            public Integer execute() {
                KpiDao kpiDao = kpiEngineConfig.getKpiDaoProvider().getKpiDao(clientCode);
                try {
                    // clean previous table
                    kpiDao.clearKpi(kpiName);
                    List<SystemKpiDefinition> kpi = kpiDao.getSystemKpi(kpiName);                                      
                    return recalculate(kpi, kpiDao);
                } catch (JAXBException | IOException e) {
                    LOGGER.error("Failed recalculating KPIs {}", e);
                    throw new IllegalStateException("Failed recalculating KPIs", e);
                }
            }
        });
        
        notifyWebServers(clientCode);
        
        return result;
    }

    /**
     * The JAXB context, lookup maps, checker, SQL builder and unmarshaller are built once per call
     * and reused for every definition; the result is 0 in every case. A parse or query failure
     * stops the loop with the exception, so definitions after it are not saved.
     */
    protected Integer recalculate(List<SystemKpiDefinition> kpis, KpiDao kpiDao ) throws JAXBException, IOException {
        JAXBContext jc = JAXBContext.newInstance("escort.wf.kpi.jaxb");

        Map<String, ComparisonOperator> operatorMap = kpiDao.getOperatorMap();
        Map<String, String> alertLevelMapping = kpiDao.getAlertLevelMap();
        Map<Integer, String> dispTypeMapping = kpiDao.getDispTypeMap();

        KpiChecker checker = new KpiChecker(operatorMap, alertLevelMapping, dispTypeMapping);

        SqlBuilder sqlBuilder = new SqlBuilder(operatorMap);
        Unmarshaller unmarshaller = jc.createUnmarshaller();

        for (SystemKpiDefinition kpiDef : kpis) {

            // Work groups are looked up by the KPI id and handed to SqlBuilder as a filter on the
            // query.
            List<String> workGroupFilter = kpiDao.getKpiWorkGroups(kpiDef.getKpiId());

            try (StringReader reader = new StringReader(kpiDef.getDeclaration())) {
                // The declaration is XML text whose root must bind to WfKpi; any other root makes
                // this cast fail with ClassCastException.
                WfKpi wfKpi = (WfKpi) unmarshaller.unmarshal(reader);

                String sql = sqlBuilder.buildQuerySql(kpiDef, wfKpi, workGroupFilter);
                LOGGER.trace("kpiName {} sql {}", kpiDef.getKpiName(), sql);
                
                List<Map<String, Object>> resultSet = kpiDao.getFilteredRows(sql);
                List<KpiAlert> alerts = checker.calculateKpiAlerts(resultSet, kpiDef.getKpiName(), wfKpi.getConditions());
                LOGGER.trace("kpi: {} # alerts: {}", kpiDef.getKpiName(), alerts.size());

                // With no alerts the detail save is skipped, but the summary below is still saved,
                // with level E.
                if (alerts.size() > 0) {
                    kpiDao.saveKpiDetail(alerts);
                }

                // overall level: "P" wins over "C", which wins over "E"
                String alertLevel = "E";
                // Matching ignores case, but the alert's own text is stored: for levels C, E, p in
                // that order, C sets the level, E changes nothing, and p replaces it and ends the
                // loop, giving "p". Null alerts or levels are skipped, and any other letter leaves
                // the level unchanged.
                for (KpiAlert alert : alerts) {
                    if (alert == null || alert.getAlertLevel() == null) {
                        continue;
                    }
                    if (alert.getAlertLevel().equalsIgnoreCase("C")
                            && "E".equalsIgnoreCase(alertLevel)) {
                        alertLevel = alert.getAlertLevel();
                    } else if (alert.getAlertLevel().equalsIgnoreCase("P")) {
                        alertLevel = alert.getAlertLevel();
                        break;
                    }
                }

                // The checker turns the parsed filters into a string, which is saved with the
                // definition and the overall level.
                kpiDao.saveKpiFederated(kpiDef, checker.buildFilterListString(wfKpi.getFilters()), alertLevel);
            }
        }
        
        return 0;
    }

    /**
     * Sends sender "kpi", the client code and msg "done" through a WebCaller created on each call
     * from the daemon context.
     */
    private void notifyWebServers(String clientCode) {
        WebCaller webCaller = new WebCaller(kpiEngineConfig.getDaemonContext());
        Map<String, String> params = new HashMap<>();
        params.put( "sender", "kpi" );
        params.put( "client", clientCode );
        params.put( "msg", "done" );
        webCaller.notifyReady(params, false );
    }

}
