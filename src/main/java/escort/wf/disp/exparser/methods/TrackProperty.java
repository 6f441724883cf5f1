/*
 * Base for expression methods that read one property of a track. execute takes the current track,
 * or with one argument the current account's track whose code matches that argument, and passes it
 * to the subclass's getPropertyValue. Looking up another track first redispositions it through the
 * account, then puts the previously current track back into the context, so the caller keeps
 * working on its own track.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;
import cgi.exparser.util.Converter;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.Xref;

abstract class TrackProperty extends NamedMethod<DispContext>
{
    /**
     * Arguments:
     * 
     * [0]	Track code (optional)
     * 
     * Function:
     *      Returns the property value of the selected track.
     * 
     * If no track code is specified the current track is examined.
     * If specified code is of another track the current track remains unchanged. 
     */
    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments)
    {
        int argCount = arguments.size();

        // throwException always throws, so each of these guards stops execution even though it
        // reads like a plain call.
        if (argCount > 1)
            throwException("invalid number of arguments");
        
        DispXrefTrack targetTrack = executionContext.getCurrentTrack();

        if (targetTrack == null)
            throwException("current track is not set. Dispositioner logic problem.");

        if (argCount == 1)
        {
            DispXrefTrack currentTrack = targetTrack;
            
            Xref xref = executionContext.getCurrentXref();

            if (xref == null)
                throwException("current account is null. Dispositioner logic problem.");
            
            targetTrack = getTargetTrack(arguments.evaluate(0, executionContext), xref);

            // Runs before getPropertyValue, so the property is read only after the target track
            // has been redispositioned.
            xref.redispositionTrack(targetTrack, executionContext);
            
            // Restore current track

            executionContext.setCurrentTrack(currentTrack);
        }

        return getPropertyValue(targetTrack, executionContext);
    }

    private DispXrefTrack getTargetTrack(Object trackCodeValue, Xref xref)
    {
        if (trackCodeValue == null)
            throwException("invalid argument value of null passed in for track");

        Integer trackCode = null;

        // Numbers are truncated by intValue, e.g. 3.7 selects track 3; other values go through
        // their text form, so "7" selects track 7.
        if (trackCodeValue instanceof Number)
            trackCode = ((Number) trackCodeValue).intValue();
        else
        {
            Number trackCodeNumber = Converter.parseNumber(trackCodeValue.toString());

            if (trackCodeNumber == null)
                throwException("track code must be a number");

            trackCode = trackCodeNumber.intValue();
        }

        // An unknown code is an error rather than a null result.
        DispXrefTrack track = xref.getDispXrefTrack(trackCode);

        if (track == null)
            throwException("track not found: " + trackCode);

        return track;
    }

    private void throwException(String message)
    {
        // The message names the concrete subclass, e.g. TrackHasHistory, so the failing method is
        // visible.
        throw new DispException(getClass().getName() + " evaluation exception: " + message);
    }

    /**
     * Subclasses compute the value from the already selected track; the context is also passed, as
     * TrackHasDisposition uses it for debug output.
     */
    protected abstract Object getPropertyValue(DispXrefTrack track, DispContext dispContext);
    
    @Override
    public boolean isConsistent()
    {
        // Track properties are not consistent
        return false;
    }
}
