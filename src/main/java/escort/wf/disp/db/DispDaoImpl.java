/*
 * Implements the workflow DAO by handing each operation to one of four helpers, all built around
 * one JdbcTemplate over the given data source. The workflow and lookup readers load configuration,
 * the batch loader builds and hands out batches, and the batch saver persists batches and runs the
 * queue analyze step.
 */
package escort.wf.disp.db;

import escort.server.properties.ConfigProvider;
import escort.wf.disp.driver.DispSession;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.dao.DispDao;
import escort.wf.disp.driver.models.disp.DispBatch;
import escort.wf.disp.driver.models.disp.WorkflowInfo;
import escort.wf.disp.driver.models.lookup.LookupInfo;

import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Disp Dao Implementation
 */
final class DispDaoImpl implements DispDao {

	private final DispDaoGetWorkflowInfo dispDaoGetWorkflowInfo;
	private final DispDaoGetLookupInfo dispDaoGetLookupInfo;
	private final DispDaoBatchLoader dispDaoBatchLoader;
	private final DispDaoBatchSaver dispDaoBatchSaver;

	DispDaoImpl(DataSource dataSource, ConfigProvider configProvider) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

		Properties config = configProvider.getConfig();
		// The fetch size comes from disp.jdbc.fetchSize, defaulting to 2000 rows; a non-numeric
		// value throws NumberFormatException and the DAO is not built. It is set before the
		// helpers receive the shared template, so all of them use it.
		jdbcTemplate.setFetchSize(Integer.parseInt(config.getProperty("disp.jdbc.fetchSize", "2000")));
		this.dispDaoGetWorkflowInfo = new DispDaoGetWorkflowInfo(jdbcTemplate);
		this.dispDaoGetLookupInfo = new DispDaoGetLookupInfo(jdbcTemplate);
		this.dispDaoBatchLoader = new DispDaoBatchLoader(jdbcTemplate, configProvider);
		this.dispDaoBatchSaver = new DispDaoBatchSaver(jdbcTemplate);
	}

	@Override
	public WorkflowInfo getWorkflowInfo() {
		return dispDaoGetWorkflowInfo.getWorkflowInfo();
	}

	@Override
	public LookupInfo getLookupInfo() {
		return dispDaoGetLookupInfo.getLookupInfo();
	}

	@Override
	public DispSession buildBatches(DispSession session) {
		return dispDaoBatchLoader.buildBatches(session);
	}
	
	@Override
	public DispBatch nextBatch(DispContext dispContext) {
		return dispDaoBatchLoader.nextBatch(dispContext);
	}

	@Override
	public void persistBatch(DispBatch batch) {
		dispDaoBatchSaver.persistBatch(batch);
	}

	@Override
	public void runQueueAnalyze() {
		dispDaoBatchSaver.runQueueAnalyze();
	}

	/**
	 * Global workflow variables are read through the lookup helper, not the workflow-info one.
	 */
	@Override
	public Map<String, String> loadGlobalWorkflowVars() {
		return dispDaoGetLookupInfo.loadGlobalWorkflowVars();
	}
	

}
