package escort.wf.disp.driver.models.rules;

/**
 * Named landing point of pointers inside a diagram; the flow goes on at its next rule.
 */
public class ConnectorRule extends BaseRule {
    private String name;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    @Override
    public StringBuilder toString(StringBuilder collector) { return super.toString(collector).append(",<--").append(name); }
}
