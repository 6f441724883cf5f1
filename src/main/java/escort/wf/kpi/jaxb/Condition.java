package escort.wf.kpi.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Checks joined by the operator AND or OR; type is the description of the alert level a row gets
 * when the condition is met, e.g. problem, caution or excellent.
 */
@XmlRootElement(name="condition")
public class Condition {

    private String operator;
    private String type;
    /**
     * Starts empty so a condition with no check elements still gives an empty list, never null.
     */
    private List<Check> checks = new ArrayList<>();

    @XmlAttribute(name="operator")
    public String getOperator() {
        return operator;
    }
    public void setOperator(String operator) {
        this.operator = operator;
    }
    @XmlAttribute(name="type")
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    @XmlElement(name="check")
    public List<Check> getChecks() {
        return checks;
    }
    public void setChecks(List<Check> checks) {
        // A null list becomes an empty one, so toString and callers looping over the checks never
        // meet null.
        this.checks = checks != null ? checks : new ArrayList<>();
    }

    @Override
    public String toString() {
        // Type and operator are left out when absent; each check follows as its own toString.
        StringBuffer buf = new StringBuffer();
        buf.append("Condition: ");
        if( type != null ) buf.append( " type: " + type );
        if( operator != null ) buf.append( " operator: " + operator );
        for (Check check : checks) {
            buf.append(" ").append(check);
        }
        return buf.toString();
    }
}
