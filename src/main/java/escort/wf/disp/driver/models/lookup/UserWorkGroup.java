/*
 * Pairs a user code with a work group code in one string, user,workgroup, which serves as
 * toString, hash and equality; equals compares that string with the other object's toString. The
 * parts are split by the stored user-code length, so U1 and WG give U1,WG, with the user at [0,2)
 * and the group starting at index 3.
 */
package escort.wf.disp.driver.models.lookup;

public class UserWorkGroup {
    private final int userCodeLength;
    private final String userWorkGroup;

    public UserWorkGroup(String userCode, String workGroupCode) {
        this.userCodeLength = userCode.length();
        userWorkGroup = buildKey(userCode, workGroupCode);
    }

    public String getUserCode() {
        return userWorkGroup.substring(0, userCodeLength);
    }

    public String getWorkGroupCode() {
        return userWorkGroup.substring(userCodeLength + 1);
    }

    private static String buildKey(String userCode, String workGroupCode) {
        return userCode + "," + workGroupCode;
    }

    @Override
    public String toString() {
        return userWorkGroup;
    }

    @Override
    public int hashCode() {
        return userWorkGroup.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        return userWorkGroup.equals(obj.toString());
    }
}
