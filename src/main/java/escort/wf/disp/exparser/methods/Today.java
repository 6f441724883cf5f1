/*
 * Returns midnight at the start of the current day in the client's time zone, as a java.util.Date.
 * It takes no arguments and rejects any call that passes some; isConsistent is false because the
 * value changes from one day to the next.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class Today extends NamedMethod<DispContext>
{
    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments)
    {
        int argSize = arguments.size();

        if (argSize == 0)
        {
            ZoneId zoneId = executionContext.getClientContext().getZoneId();
            
            // Default implementation generates date and time 'now', so have to shift back to the date start 
            
            LocalDateTime startOfDay = LocalDate.now(zoneId).atStartOfDay();
            
            // Converting back through the same zone keeps the instant at local midnight in the
            // client zone, not midnight in UTC.
            return java.util.Date.from(startOfDay.atZone(zoneId).toInstant());
        }
        
        throw new DispException("Today evaluation exception: invalid number of arguments");
    }
    
    @Override
    public boolean isConsistent()
    {
        // Current date is not consistent
        return false;
    }
}
