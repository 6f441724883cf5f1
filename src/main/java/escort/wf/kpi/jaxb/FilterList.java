/*
 * JAXB binds a filters element to this holder: each nested filter element becomes one Filter in
 * document order, and the operator attribute fills the operator field; toString writes the
 * operator when set, then each filter.
 */
package escort.wf.kpi.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Filters of a KPI, joined by the operator AND or OR.
 */
@XmlRootElement(name="filters")
public class FilterList {

    private List<Filter> filters = new ArrayList<>();
    private String operator;

    @XmlElement(name="filter")
    public List<Filter> getFilters() {
        return filters;
    }
    public void setFilters(List<Filter> filters) {
        // A null list becomes an empty one, so the field is never null and toString loops safely.
        this.filters = filters != null ? filters : new ArrayList<>();
    }
    @XmlAttribute(name="operator")
    public String getOperator() {
        return operator;
    }
    public void setOperator(String operator) {
        this.operator = operator;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Filters: ");
        // The operator part is left out when the attribute was absent, so the text then shows only
        // the filters.
        if( operator != null ) buf.append( " operator: " + operator );
        for (Filter filter : filters) {
            buf.append(" ").append(filter);
        }
        return buf.toString();
    }
}
