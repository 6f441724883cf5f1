/*
 * JAXB binding for one filter element in a KPI declaration. Each property is an XML attribute with
 * a snake case name, in operator and value pairs for code, group, type and qual, plus a lone
 * track. The annotations sit on the getters, so JAXB fills the fields through the setters, and
 * attributes missing from the XML stay null.
 */
package escort.wf.kpi.jaxb;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="filter")
public class Filter {

    private String codeOperator;
    private String codeValue;
    private String groupOperator;
    private String groupValue;
    private String typeOperator;
    private String typeValue;
    private String qualOperator;
    private String qualValue;
    private String track;

    /**
     * The XML name comes from this annotation, not from the property name; renaming the Java
     * property keeps code_operator, but dropping the setter would stop JAXB from filling the
     * field.
     */
    @XmlAttribute(name="code_operator")
    public String getCodeOperator() {
        return codeOperator;
    }
    public void setCodeOperator(String codeOperator) {
        this.codeOperator = codeOperator;
    }
    @XmlAttribute(name="code_value")
    public String getCodeValue() {
        return codeValue;
    }
    public void setCodeValue(String codeValue) {
        this.codeValue = codeValue;
    }
    /**
     * Unlike the other attributes, track has no operator partner.
     */
    @XmlAttribute(name="track")
    public String getTrack() {
        return track;
    }
    public void setTrack(String track) {
        this.track = track;
    }
    @XmlAttribute(name="group_operator")
    public String getGroupOperator() {
        return groupOperator;
    }
    public void setGroupOperator(String groupOperator) {
        this.groupOperator = groupOperator;
    }
    @XmlAttribute(name="group_value")
    public String getGroupValue() {
        return groupValue;
    }
    public void setGroupValue(String groupValue) {
        this.groupValue = groupValue;
    }
    @XmlAttribute(name="type_operator")
    public String getTypeOperator() {
        return typeOperator;
    }
    public void setTypeOperator(String typeOperator) {
        this.typeOperator = typeOperator;
    }
    @XmlAttribute(name="type_value")
    public String getTypeValue() {
        return typeValue;
    }
    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }
    @XmlAttribute(name="qual_operator")
    public String getQualOperator() {
        return qualOperator;
    }
    public void setQualOperator(String qualOperator) {
        this.qualOperator = qualOperator;
    }
    @XmlAttribute(name="qual_value")
    public String getQualValue() {
        return qualValue;
    }
    public void setQualValue(String qualValue) {
        this.qualValue = qualValue;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Filter: ");
        if( track != null ) buf.append( " track: " + track);
        if( typeOperator != null ) buf.append( " typeOperator: " + typeOperator );
        if( typeValue != null ) buf.append( " typeValue: " + typeValue );
        if( codeOperator != null ) buf.append( " codeOperator: " + codeOperator );
        if( codeValue != null ) buf.append( " codeValue: " + codeValue );
        if( groupOperator != null ) buf.append( " groupOperator: " + groupOperator );
        if( groupValue != null ) buf.append( " groupValue: " + groupValue );
        if( qualOperator != null ) buf.append( " qualOperator: " + qualOperator );
        if( qualValue != null ) buf.append( " qualValue: " + qualValue );
        return buf.toString();
    }
}
