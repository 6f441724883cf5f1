/*
 * Value for a disposition: a type from TERMINATE to TASK, a code and a qualifier type. Equality,
 * hashing and uniqueId use only type and code, so the qualifier and the prioritized flag do not
 * distinguish instances.
 */
package escort.wf.disp.driver.models.disp;

import java.util.Objects;

public final class DispDisposition {

    public static final short TERMINATE = 0;
    public static final short ALERT = 1;
    public static final short DOCUMENT = 2;
    public static final short PAUSE = 3;
    public static final short PROCESS = 4;
    public static final short STOP = 5;
    public static final short TASK = 6;

    /**
     * Set by DispTrack, together with TERMINATE, when a track connector with ERROR behavior meets
     * a false track expression.
     */
    public static final String TRACK_CONNECTOR_DISP_ERROR_CODE = "0";

    private final String code;
    private final short type;
    private final String qualifierTypeCode;
    private boolean prioritized;

    public DispDisposition(short type, String code, String qualifierTypeCode) {
        this.type = type;
        this.code = code;
        this.qualifierTypeCode = qualifierTypeCode;
    }

    public String getCode() {
        return code;
    }

    public short getType() {
        return type;
    }

    public String getQualifierTypeCode() {
        return qualifierTypeCode;
    }

    public boolean isPrioritized() {
        return prioritized;
    }

    public void setPrioritized(boolean prioritized) {
        this.prioritized = prioritized;
    }

    public static boolean isValidType(short type) {
        return TERMINATE <= type && type <= TASK;
    }

    /**
     * Cached hash where 0 means not yet computed, so a real hash of 0 is recomputed on every call.
     */
    int hashCode = 0;

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = hashCode(type, code);
        }
        return hashCode;
    }

    public static int hashCode(short type, String code) {
        // For example, type DOCUMENT (2) with a null code gives 14.
        return (7 * type) + (code == null ? 0 : code.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DispDisposition other = (DispDisposition) obj;
        return Objects.equals(code, other.code) && type == other.type;
    }

    @Override
    public String toString() {
        return uniqueId();
    }

    public String uniqueId() {
        return DispDisposition.uniqueId(type, code);
    }

    public static String uniqueId(short type, String code) {
        // Appends a letter for the type: code "P1" with PAUSE (3) gives "P1d", and with TERMINATE
        // gives "P1a"; a null code becomes "null".
        return code + (char) (type + 'a');
    }

}
