/*
 * Maps one row of the KPI definition table to a SystemKpiDefinition by column label. It is used by
 * both definition queries, whose select lists supply these columns; a SQL NULL id becomes 0 under
 * JDBC getInt.
 */
package escort.wf.kpi.db;

import escort.wf.kpi.KpiConstants;
import escort.wf.kpi.vo.SystemKpiDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class KpiRowMapper implements RowMapper<SystemKpiDefinition>, KpiConstants {
  
  @Override
  public SystemKpiDefinition mapRow(ResultSet rs, int rowNum) throws SQLException {
    SystemKpiDefinition kpi = new SystemKpiDefinition();
    kpi.setKpiId(rs.getInt("id"));
    kpi.setKpiName(rs.getString("name"));
    kpi.setDescription(rs.getString("description"));
    kpi.setAggLevel(rs.getString("agg_level"));
    kpi.setDeclaration(rs.getString("declaration"));
    return kpi;
  }

}
