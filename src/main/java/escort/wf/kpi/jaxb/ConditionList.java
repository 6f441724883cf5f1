/*
 * JAXB binds a conditions element to this holder, with each nested condition element becoming one
 * Condition in document order; toString joins each condition's own text after a label.
 */
package escort.wf.kpi.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Conditions of a KPI in order; the first one a row meets decides its alert.
 */
@XmlRootElement(name="conditions")
public class ConditionList {

    private List<Condition> conditions = new ArrayList<>();

    @XmlElement(name="condition")
    public List<Condition> getConditions() {
        return conditions;
    }
    public void setConditions(List<Condition> conditions) {
        // A null list becomes an empty one, so the field is never null and toString can loop over
        // it without a check.
        this.conditions = conditions != null ? conditions : new ArrayList<>();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Conditions: ");
        for (Condition condition : conditions) {
            buf.append(" ").append(condition);
        }
        return buf.toString();
    }
}
