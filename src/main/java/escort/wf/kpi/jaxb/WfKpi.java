/*
 * JAXB root for a wf_kpi declaration holding filters and conditions; the engine builds SQL from
 * the whole object, checks rows against the conditions and saves text made from the filters.
 */
package escort.wf.kpi.jaxb;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="wf_kpi")
public class WfKpi {

    private FilterList filters;
    private ConditionList conditions;
    
    @XmlElement(name="filters")
    public FilterList getFilters() {
        return filters;
    }
    
    public void setFilters(FilterList filters) {
        this.filters = filters;
    }

    @XmlElement(name="conditions")
    public ConditionList getConditions() {
        return conditions;
    }
    
    public void setConditions(ConditionList conditions) {
        this.conditions = conditions;
    }
    
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if( filters != null ) buf.append(filters.toString());
        if( conditions != null ) buf.append( conditions.toString());
        return buf.toString();
    }
}
