/*
 * Maps one row of the comparison-operator table to a ComparisonOperator by column label, copying
 * the code, label and SQL fragment unchanged.
 */
package escort.wf.kpi.db;

import escort.wf.kpi.KpiConstants;
import escort.wf.kpi.vo.ComparisonOperator;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ComparisonOperatorRowMapper implements RowMapper<ComparisonOperator>, KpiConstants {
  
  @Override
  public ComparisonOperator mapRow(ResultSet rs, int rowNum) throws SQLException {
    ComparisonOperator op = new ComparisonOperator();
    op.setCode(rs.getString("code"));
    op.setLabel(rs.getString("label"));
    op.setSql(rs.getString("sql"));
    return op;
  }

}
