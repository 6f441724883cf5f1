package escort.wf.kpi.jaxb;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Compares one aggregate (Count, Average, Oldest, TotalBalance or AverageBalance) with a
 * threshold value through an operator code such as GT or LE.
 */
@XmlRootElement(name="check")
public class Check {

    /**
     * Attributes stay as the raw strings of the XML; nothing in this class parses value or checks
     * that operator or name is one of the known codes.
     */
    private String name;
    private String operator;
    private String value;

    @XmlAttribute(name="name")
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    @XmlAttribute(name="operator")
    public String getOperator() {
        return operator;
    }
    public void setOperator(String operator) {
        this.operator = operator;
    }
    @XmlAttribute(name="value")
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // An absent attribute prints as "null".
        return "Check: " + name + " " + operator + " " + value;
    }
}
