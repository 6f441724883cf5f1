/*
 * Loads the whole workflow configuration in one database round trip. A single SQL script is read
 * once from a resource and cached. It runs on one statement, and its result sets are read one
 * after another, in a fixed order, into the lists of a new WorkflowInfo. Each private list method
 * maps one result set by column position, and StatementIterator steps between result sets. The
 * order of reads and every column position must match the script exactly, since no column names or
 * counts are checked.
 */
package escort.wf.disp.db;

import escort.server.util.FileUtil;
import escort.wf.disp.driver.models.disp.Diagram;
import escort.wf.disp.driver.models.disp.DispDisposition;
import escort.wf.disp.driver.models.disp.DispEvent;
import escort.wf.disp.driver.models.disp.DispTrack;
import escort.wf.disp.driver.models.disp.DispTrackLaunchEventExpression;
import escort.wf.disp.driver.models.disp.WorkflowInfo;
import escort.wf.disp.driver.models.lookup.GlobalVariableDef;
import escort.wf.disp.driver.models.rules.AssignmentRule;
import escort.wf.disp.driver.models.rules.BaseRule;
import escort.wf.disp.driver.models.rules.BaseRuleProxy;
import escort.wf.disp.driver.models.rules.CommentRule;
import escort.wf.disp.driver.models.rules.ConnectorRule;
import escort.wf.disp.driver.models.rules.DispositionRule;
import escort.wf.disp.driver.models.rules.EventRule;
import escort.wf.disp.driver.models.rules.LogicalRule;
import escort.wf.disp.driver.models.rules.PointerRule;
import escort.wf.disp.driver.models.rules.SubroutineCallRule;
import escort.wf.disp.driver.models.rules.TrackConnectorRule;
import escort.wf.disp.driver.models.rules.TrackPointerRule;
import escort.wf.disp.driver.models.rules.TrackQuestionRule;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.RowMapperResultSetExtractor;

final class DispDaoGetWorkflowInfo {

	private final JdbcTemplate jdbcTemplate;

	DispDaoGetWorkflowInfo(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	WorkflowInfo getWorkflowInfo() {
		// execute with a ConnectionCallback lets the template obtain and release the connection
		// and turn any SQLException into Spring's unchecked DataAccessException.
		return jdbcTemplate.execute((Connection connection) -> {
			WorkflowInfo workflowInfo = new WorkflowInfo();
			// try-with-resources closes the statement, and with it the current result set, even
			// when a mapper throws partway through; in that case no partly filled WorkflowInfo is
			// returned.
			try (Statement statement = connection.createStatement()) {
				// execute leaves the statement on the first result, and the code below reads 21
				// result sets from it in exactly this order.
				statement.execute(getWorkflowInfoSql());
				StatementIterator statementIterator = new StatementIterator(statement);
				// Each list is fully extracted before the next getNextResultSet call, which closes
				// the previous result set. Swapping two lines would feed a result set to the wrong
				// mapper.
				workflowInfo.setWorkflowEvents(listAllWorkflowEvents(statementIterator.getNextResultSet()));
				workflowInfo.setWorkflowDispositions(listWorkflowDispositions(statementIterator.getNextResultSet()));
				workflowInfo.setTracks(listAllWorkflowTracks(statementIterator.getNextResultSet()));
				workflowInfo.setTrackExpressions(listAllWorkflowTrackExpressions(statementIterator.getNextResultSet()));
				workflowInfo.setRules(listAllWorkflowRules(statementIterator.getNextResultSet()));
				workflowInfo.setEventRules(listAllWorkflowEventRules(statementIterator.getNextResultSet()));
				workflowInfo.setDispositionRules(listAllWorkflowDispositions(statementIterator.getNextResultSet()));
				workflowInfo.setLogicalRules(listAllWorkflowLogicals(statementIterator.getNextResultSet()));
				workflowInfo
						.setTrackQuestionRules(listAllWorkflowTrackQuestions(statementIterator.getNextResultSet()));
				workflowInfo.setPointerRules(listAllWorkflowPointers(statementIterator.getNextResultSet()));
				workflowInfo.setConnectorRules(listAllWorkflowConnectors(statementIterator.getNextResultSet()));
				workflowInfo.setTrackPointerRules(listAllWorkflowTrackPointers(statementIterator.getNextResultSet()));
				workflowInfo
						.setTrackConnectorRules(listAllWorkflowTrackConnectors(statementIterator.getNextResultSet()));
				workflowInfo.setVariableRules(listAllWorkflowVariables(statementIterator.getNextResultSet()));
				workflowInfo.setCommentRules(listAllWorkflowComments(statementIterator.getNextResultSet()));
				workflowInfo.setSubroutineRules(listAllWorkflowSubroutineCalls(statementIterator.getNextResultSet()));
				workflowInfo.setAccountVarNames(loadStringList(statementIterator.getNextResultSet()));
				workflowInfo.setDiagramVarNames(loadStringList(statementIterator.getNextResultSet()));
				workflowInfo.setLookupVarNames(loadStringList(statementIterator.getNextResultSet()));
				workflowInfo.setGlobalVarNames(listGlobalVars(statementIterator.getNextResultSet()));
				workflowInfo.setDiagrams(listDiagrams(statementIterator.getNextResultSet()));
			}
			return workflowInfo;
		});
	}

	private String getWorkflowInfoSql() {
		// The script is loaded on first use and kept in a static field shared by all instances, so
		// later calls skip the resource read.
		if (LOAD_WF_CONFIG_SQL == null) {
			// The resource is looked up through FileUtil with DispDaoBatchLoader.class as the
			// anchor, not this class.
			LOAD_WF_CONFIG_SQL = FileUtil.loadResource(DispDaoBatchLoader.class, "load-wf-config.sql");
		}
		return LOAD_WF_CONFIG_SQL;
	}

	/**
	 * Each row becomes a DispEvent built from string columns 1 and 2; an empty result set gives an
	 * empty list.
	 */
	private List<DispEvent> listAllWorkflowEvents(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<DispEvent>((rs, rowNum) -> new DispEvent(rs.getString(1), rs.getString(2)))
				.extractData(resultSet);
	}

	/**
	 * Column 1 is read with getShort, so SQL NULL becomes 0.
	 */
	private List<DispDisposition> listWorkflowDispositions(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<DispDisposition>(
				(rs, rowNum) -> new DispDisposition(rs.getShort(1), rs.getString(2), rs.getString(3)))
						.extractData(resultSet);
	}

	/**
	 * Builds the generic rule proxies that carry the links between rules: ids and codes come from
	 * columns 1 to 4, and the next and other item ids come from columns 5 and 6.
	 */
	private List<BaseRuleProxy> listAllWorkflowRules(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<BaseRuleProxy>((rs, rowNum) -> {
			BaseRuleProxy rule = new BaseRuleProxy();
			rule.setId(rs.getInt(1));
			rule.setTrackCode(rs.getInt(2));
			rule.setDiagramCode(rs.getString(3));
			rule.setRuleType(rs.getShort(4));
			// These two columns are read with getObject and passed to JdbcValueConverter. getInt
			// would report SQL NULL as 0, losing the difference between no link and id 0.
			rule.setNextItemId(JdbcValueConverter.convertToInteger(rs.getObject(5)));
			rule.setOtherItemId(JdbcValueConverter.convertToInteger(rs.getObject(6)));
			return rule;
		}).extractData(resultSet);
	}

	/**
	 * Row mapper template: mapRow calls createRule(ResultSet), which gets a blank rule from the
	 * subclass's createRule() and then fills it in populate. The base populate sets only the id
	 * from column 1, so an override that reads more columns should call super to keep the id.
	 */
	abstract static class SimpleRuleMapper<T extends BaseRule> implements RowMapper<T> {

		protected T populate(T rule, ResultSet resultSet) throws SQLException {
			rule.setId(resultSet.getInt(1));
			return rule;
		}

		protected final T createRule(ResultSet resultSet) throws SQLException {
			return populate(createRule(), resultSet);
		}
		
		protected abstract T createRule();

		@Override
		public T mapRow(ResultSet resultSet, int rowNum) throws SQLException {
			return createRule(resultSet);
		}
	}

	/**
	 * Only columns 1, 2 and 7 are read; the columns between them are left unread.
	 */
	private List<EventRule> listAllWorkflowEventRules(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<EventRule>((rs, rowNum) -> {
			EventRule eventRule = new EventRule();
			eventRule.setId(rs.getInt(1));
			eventRule.setEventCode(rs.getString(2));
			eventRule.setQualifierFormula(rs.getString(7));
			return eventRule;
		}).extractData(resultSet);
	}

	private List<DispositionRule> listAllWorkflowDispositions(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<DispositionRule>((rs, rowNum) -> {
			// DispositionRule.createByType picks the concrete rule from the type in column 2, and
			// setType then stores that same type on it.
			DispositionRule disp = DispositionRule.createByType(rs.getShort(2));
			disp.setId(rs.getInt(1));
			disp.setType(rs.getShort(2));
			disp.setCode(rs.getString(3));
			disp.setGroupFormula(rs.getString(4));
			disp.setQualifierFormula(rs.getString(5));
			disp.setOrderFormula(rs.getString(6));
			return disp;
		}).extractData(resultSet);
	}

	/**
	 * Column 2 is skipped, and the expression comes from column 3.
	 */
	private List<LogicalRule> listAllWorkflowLogicals(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<LogicalRule>((rs, rowNum) -> {
			LogicalRule logical = new LogicalRule();
			logical.setId(rs.getInt(1));
			logical.setExpression(rs.getString(3));
			return logical;
		}).extractData(resultSet);
	}

	/**
	 * Column 2 is skipped; getInt and getShort turn SQL NULL into 0.
	 */
	private List<TrackQuestionRule> listAllWorkflowTrackQuestions(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<TrackQuestionRule>((rs, rowNum) -> {
			TrackQuestionRule trackQuestion = new TrackQuestionRule();
			trackQuestion.setId(rs.getInt(1));
			trackQuestion.setQuestionTrack(rs.getInt(3));
			trackQuestion.setQuestionType(rs.getShort(4));
			return trackQuestion;
		}).extractData(resultSet);
	}

	/**
	 * Pointer, connector and subroutine-call rules share one shape: the id comes from column 1 and
	 * the name from column 2.
	 */
	private List<PointerRule> listAllWorkflowPointers(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<PointerRule>((rs, rowNum) -> {
			PointerRule rule = new PointerRule();
			rule.setId(rs.getInt(1));
			rule.setName(rs.getString(2));
			return rule;
		}).extractData(resultSet);
	}

	private List<ConnectorRule> listAllWorkflowConnectors(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<ConnectorRule>((rs, rowNum) -> {
			ConnectorRule rule = new ConnectorRule();
			rule.setId(rs.getInt(1));
			rule.setName(rs.getString(2));
			return rule;
		}).extractData(resultSet);
	}

	private List<TrackPointerRule> listAllWorkflowTrackPointers(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<TrackPointerRule>((rs, rowNum) -> {
			TrackPointerRule trackPointer = new TrackPointerRule();
			trackPointer.setId(rs.getInt(1));
			trackPointer.setBehaviorCode(rs.getShort(2));
			return trackPointer;
		}).extractData(resultSet);
	}

	/**
	 * Column 2 is skipped, and the weight in column 3 reads SQL NULL as 0.
	 */
	private List<TrackConnectorRule> listAllWorkflowTrackConnectors(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<TrackConnectorRule>((rs, rowNum) -> {
			TrackConnectorRule trackConnector = new TrackConnectorRule();
			trackConnector.setId(rs.getInt(1));
			trackConnector.setWeight(rs.getShort(3));
			return trackConnector;
		}).extractData(resultSet);
	}

	private List<AssignmentRule> listAllWorkflowVariables(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<AssignmentRule>((rs, rowNum) -> {
			AssignmentRule variable = new AssignmentRule();
			variable.setId(rs.getInt(1));
			variable.setName(rs.getString(2));
			variable.setExpression(rs.getString(3));
			return variable;
		}).extractData(resultSet);
	}

	private List<CommentRule> listAllWorkflowComments(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<CommentRule>((rs, rowNum) -> {
			CommentRule comment = new CommentRule();
			comment.setId(rs.getInt(1));
			comment.setText(rs.getString(2));
			return comment;
		}).extractData(resultSet);
	}

	private List<SubroutineCallRule> listAllWorkflowSubroutineCalls(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<SubroutineCallRule>((rs, rowNum) -> {
			SubroutineCallRule rule = new SubroutineCallRule();
			rule.setId(rs.getInt(1));
			rule.setName(rs.getString(2));
			return rule;
		}).extractData(resultSet);
	}

	/**
	 * Unlike the rule mappers, column 1 here holds the expression text and the track code sits in
	 * column 3; no id is read.
	 */
	private List<DispTrackLaunchEventExpression> listAllWorkflowTrackExpressions(ResultSet resultSet)
			throws SQLException {
		return new RowMapperResultSetExtractor<DispTrackLaunchEventExpression>((rs, rowNum) -> {
			DispTrackLaunchEventExpression trackExpression = new DispTrackLaunchEventExpression();
			trackExpression.setExpression(rs.getString(1));
			trackExpression.setEventCode(rs.getString(2));
			trackExpression.setTrackCode(rs.getInt(3));
			return trackExpression;
		}).extractData(resultSet);
	}

	/**
	 * The flags in columns 2 to 4 read SQL NULL as false, and the order in column 9 reads it as 0.
	 * Column 7 goes through getObject and JdbcValueConverter, so its null case reaches the
	 * converter.
	 */
	private List<DispTrack> listAllWorkflowTracks(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<DispTrack>((rs, rowNum) -> {
			DispTrack track = new DispTrack(rs.getInt(1));
			track.setCloseIfStopped(rs.getBoolean(2));
			track.setAllowOpenViaUserLoggedEvent(rs.getBoolean(3));
			track.setAllowOpenViaTrackConnector(rs.getBoolean(4));
			track.setExpressionText(rs.getString(5));
			track.setDefaultEventCode(rs.getString(6));
			track.setFalseExpressionBehaviorCode(JdbcValueConverter.convertToShort(rs.getObject(7)));
			track.setFalseExpressionEventCode(rs.getString(8));
			track.setOrder(rs.getShort(9));
			return track;
		}).extractData(resultSet);
	}

	/**
	 * One mapper instance is reused by all three name-list loads. It returns column 1 of each row,
	 * or null where that value is SQL NULL.
	 */
	private final RowMapper<String> stringValueRowMapper = (resultSet, rowNum) -> resultSet.getString(1);

	private List<String> loadStringList(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<>(stringValueRowMapper).extractData(resultSet);
	}

	/**
	 * Only the first character of the type in column 2 is kept. A null value or an empty string
	 * makes charAt throw, which aborts the whole load.
	 */
	private List<GlobalVariableDef> listGlobalVars(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<GlobalVariableDef>(
				(rs, rowNum) -> new GlobalVariableDef(rs.getString(1), rs.getString(2).charAt(0)))
						.extractData(resultSet);
	}

	private List<Diagram> listDiagrams(ResultSet resultSet) throws SQLException {
		return new RowMapperResultSetExtractor<Diagram>((rs, rowNum) -> new Diagram(rs.getString(1), rs.getString(2)))
				.extractData(resultSet);
	}

	/**
	 * Walks the result sets of an already executed statement in order. A single flag lets the
	 * first call return the result the statement is already on.
	 */
	private static class StatementIterator {
		private final Statement statement;
		private boolean navigationStarted;

		public StatementIterator(Statement statement) {
			this.statement = statement;
		}

		/**
		 * The first call returns the current result set unchanged; each later call first advances
		 * with getMoreResults. getResultSet gives null when the current result is an update count
		 * or there are no more results.
		 */
		public ResultSet getNextResultSet() throws SQLException {
			if (navigationStarted) {
				statement.getMoreResults();
			}
			navigationStarted = true;
			return statement.getResultSet();
		}
	}

	private static String LOAD_WF_CONFIG_SQL;
}
