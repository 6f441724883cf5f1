package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.lookup.UserWorkGroup;

import java.util.Set;

/**
 * This class implements method InWorkGroup('workgroupId', 'userLogin'). The method verifies whether a given user is the
 * member of a given work group or not.
 */
public class InWorkGroup extends NamedMethod<DispContext> {

    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
        // Argument 0 is the group and argument 1 the user, but the UserWorkGroup key below takes
        // the user first. Both values are compared by their toString() form, so a numeric id
        // matches its text form.
        if (arguments.size() == 2) {
            Object group = arguments.evaluate(0, executionContext);
            if (group == null) {
                throw new DispException(String.format("InWorkGroup evaluation exception: group is NULL"));
            }
            Object user = arguments.evaluate(1, executionContext);
            if (user == null) {
                throw new DispException(String.format("InWorkGroup evaluation exception: user is NULL"));
            }
            Set<UserWorkGroup> userWorkGroupSet = executionContext.getClientContext().getUserWorkGroups();
            // Membership is plain set lookup, so it relies on UserWorkGroup equality of the user
            // and group pair.
            return userWorkGroupSet.contains(new UserWorkGroup(user.toString(), group.toString()));
        } else {
            throw new DispException("InWorkGroup evaluation exception: invalid number of arguments {}", arguments.size());
        }
    }

    @Override
    public boolean isConsistent() {
        // Needs the client's work groups, so it is never folded at parse time
        return false;
    }
}
