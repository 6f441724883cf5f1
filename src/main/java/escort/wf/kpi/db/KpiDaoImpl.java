/*
 * Reads and writes one client's KPI tables through a JdbcTemplate over that client's data source.
 * The read methods return active KPI definitions (all, or by name), lookup maps for comparison
 * operators, alert levels and disposition types, a KPI's work groups, and the rows of a
 * caller-built filter query. The write methods insert one detail row per alert in a single batch,
 * add one federated summary row per KPI evaluation, and clear both result tables for one KPI or
 * entirely.
 */
package escort.wf.kpi.db;

import escort.server.properties.ConfigProvider;
import escort.wf.kpi.KpiConstants;
import escort.wf.kpi.engine.KpiDao;
import escort.wf.kpi.vo.ComparisonOperator;
import escort.wf.kpi.vo.KpiAlert;
import escort.wf.kpi.vo.SystemKpiDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;

public class KpiDaoImpl implements KpiDao, KpiConstants {
  private final JdbcTemplate jdbcTemplate;

  KpiDaoImpl(DataSource dataSource, ConfigProvider configProvider) {
    
    this.jdbcTemplate = new JdbcTemplate(dataSource);
    
  }
  
  @Override
  public List<SystemKpiDefinition> getSystemKpis() {
    
    // Only active definitions with a declaration are returned; the selected columns must match the
    // labels KpiRowMapper reads.
    String sql = "SELECT id, name, description, agg_level, declaration FROM cfg.wf_kpi WHERE active = TRUE AND declaration IS NOT NULL";
    return jdbcTemplate.query(sql, new KpiRowMapper());
    
  }
  
  @Override
  public List<SystemKpiDefinition> getSystemKpi(String kpiName) {
    
    // Returns a list, since nothing here stops several active rows from sharing a name; it is
    // empty when none match.
    String sql = "SELECT id, name, description, agg_level, declaration FROM cfg.wf_kpi WHERE active = TRUE AND declaration IS NOT NULL AND name=?";
    return jdbcTemplate.query(sql, new KpiRowMapper(), kpiName);
    
  }
  
  @Override
  public Map<String, ComparisonOperator> getOperatorMap() {
    
    String sql = "SELECT code, label, sql FROM cfg.comparison_operator";
    List<ComparisonOperator> ops = jdbcTemplate.query(sql, new ComparisonOperatorRowMapper());
    
    // Keys are the trimmed codes, so " GT" and "GT" collide and the later row wins; rows with a
    // null code are left out.
    Map<String, ComparisonOperator> result = new HashMap<>();
    for(ComparisonOperator op : ops) {
      if(op == null) continue;
      if(op.getCode() == null) continue;
      result.put(op.getCode().trim(), op);
    }
    
    return result;
  }
  
  @Override
  public Map<String, String> getAlertLevelMap() {
    String sql = "SELECT code, description FROM cfg.wf_kpi_alert_level";
    List<Map<String, Object>> sqlResult = jdbcTemplate.queryForList(sql);
    Map<String, String> result = new HashMap<>();
    if(sqlResult == null || sqlResult.size() <= 0) return result;
    for(Map<String, Object> row : sqlResult) {
      if(row == null) continue;
      String code = (String) row.get("code");
      String description = (String) row.get("description");
      String desc = description == null ? null : description.toUpperCase();
      // Rows lacking either column are skipped, and a repeated description keeps the last row's
      // code.
      if(code == null || desc == null) continue;
      result.put(desc, code);
    }
    return result;
  }
  
  @Override
  public Map<Integer, String> getDispTypeMap() {
    String sql = "SELECT type, name FROM cfg.wf_disposition_type";
    List<Map<String, Object>> sqlResult = jdbcTemplate.queryForList(sql);
    Map<Integer, String> result = new HashMap<>();
    if(sqlResult == null || sqlResult.size() <= 0) return result;
    for(Map<String, Object> row : sqlResult) {
      if(row == null) continue;
      // The cast requires the driver to return the type column as an Integer.
      Integer code = (Integer) row.get("type");
      String name = (String) row.get("name");
      if(code == null || name == null) continue;
      result.put(code, name);
    }
    return result;
  }
  
  @Override
  public List<String> getKpiWorkGroups(int kpiId) {
    String sql = "SELECT work_group_code FROM cfg.wf_kpi_work_group WHERE kpi_id = " + kpiId;
    return jdbcTemplate.query(sql, (ResultSet resultSet, int i) -> resultSet.getString(1));
  }
  
  @Override
  public List<Map<String, Object>> getFilteredRows(String sql) {
    return jdbcTemplate.queryForList(sql);
  }
  
  @Override
  public void saveKpiDetail(final List<KpiAlert> alerts) {
    String sql = "INSERT INTO wf.kpi_detail (kpi_name, alert_level, track_code, disp_type, disp_code, disp_group, disp_qual, condition_criteria, record_count, total_balance, average_balance, max_age, avg_age) VALUES ("
        + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    // The batch holds one statement per alert, in list order; an empty list sends a batch of size
    // zero.
    jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
      @Override
      public int getBatchSize() {
        return alerts.size();
      }
      @Override
      public void setValues(PreparedStatement ps, int row) throws SQLException {
        final KpiAlert alert = alerts.get(row);
        // The counter walks the placeholders in the column order of the INSERT, so adding a column
        // means inserting its setter at the matching position.
        int i = 1;
        ps.setString(i++, alert.getKpiName());
        ps.setString(i++, alert.getAlertLevel());
        ps.setInt(i++, alert.getTrackCode());
        // A track may have no disposition yet: its type is then written as NULL.
        ps.setObject(i++, alert.getDispositionType(), Types.INTEGER);
        ps.setString(i++, alert.getDispositionCode());
        ps.setString(i++, alert.getDispositionGroup());
        ps.setString(i++, alert.getDispositionQual());
        ps.setString(i++, alert.getConditionCriteria());
        ps.setLong(i++, alert.getCount());
        // Balances are null when every balance of the group is null; they are written as NULL.
        ps.setBigDecimal(i++, alert.getTotalBalance());
        ps.setBigDecimal(i++, alert.getAverageBalance());
        ps.setInt(i++, alert.getMaximumAge());
        ps.setInt(i++, alert.getAverageAge());
      }
    });
  }
  
  @Override
  public void clearKpi(String kpiName) {
    // Removes the KPI's rows from both result tables, so a recalculation does not leave old alerts
    // beside new ones.
    jdbcTemplate.update("DELETE FROM wf.kpi_detail WHERE kpi_name=?", kpiName);
    jdbcTemplate.update("DELETE FROM wf.kpi_federated WHERE kpi_name=?", kpiName);
  }
  
  @Override
  public void clearAllKpi() {
    // Empties both result tables for every KPI in a client's database.
    jdbcTemplate.execute("TRUNCATE wf.kpi_detail");
    jdbcTemplate.execute("TRUNCATE wf.kpi_federated");
  }
  
  @Override
  public void saveKpiFederated(final SystemKpiDefinition kpiDef,
      final String filterString, final String alertLevel) {
    String sql = "INSERT INTO wf.kpi_federated (kpi_name, calculated, agg_level, filter, alert_level) "
        + "VALUES(?, ?, ?, ?, ?)";
    
    jdbcTemplate.update( sql, new PreparedStatementSetter() {
      
      @Override
      public void setValues(PreparedStatement ps) throws SQLException {
        ps.setString(1, kpiDef.getKpiName());
        // The calculation time comes from the JVM clock when the statement is filled, not from the
        // database.
        ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        ps.setString(3, kpiDef.getAggLevel());
        ps.setString(4, filterString);
        ps.setString(5, alertLevel);
      }
    } );
  }
}
