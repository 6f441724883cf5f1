/*
 * A type 0 disposition ends a track in one of two ways, chosen by its code. Code 0 closes the
 * track by clearing the disposition, and code 2 marks it as an error. Code 1 evaluates the
 * qualifier formula and closes the track only when the result is Boolean TRUE. Any other code
 * throws DispException when the rule runs. The error track takes its disposition code from the
 * string given to setOrderFormula, not from a formula.
 */
package escort.wf.disp.driver.models.rules;

import cgi.exparser.lang.Evaluatable;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.XrefTrack;

/**
 * Disposition of type 0: terminates the track either as closed or as an error.
 */
class DispositionZeroRule extends DispositionRule {
    private static final String DISP_CODE_CLOSE_TRACK = "0";
    private static final String DISP_CODE_EVALUATE = "1";
    private static final String DISP_CODE_ERROR = "2";

    static final short TYPE = 0;

    private String errorDispositionCode;

    @Override
    protected DispXrefTrack createDisposition(DispContext dispContext) {
        if (isError(dispContext)) {
            return createErrorTrack(dispContext);
        }

        return createClosedTrack(dispContext);
    }

    private boolean isError(DispContext dispContext) {
        if (DISP_CODE_CLOSE_TRACK.equals(getCode())) { // Simple termination without analysis
            return false;
        }

        if (DISP_CODE_ERROR.equals(getCode())) { // Simple termination as a fatal error
            return true;
        }

        // This is reached for any code other than 0, 1 or 2, such as 3 or null.
        if (!DISP_CODE_EVALUATE.equals(getCode())) {
            throw new DispException("Invalid TERMINATE disposition configuration. Action is not specified.");
        }

        // Anything but TRUE from the qualifier means an error
        Object expressionResult = getQualifierEvaluatable().evaluate(dispContext);
        // Only Boolean.TRUE closes the track; null, FALSE or the string true all lead to the error
        // track.
        return !Boolean.TRUE.equals(expressionResult);
    }

    public static DispXrefTrack createClosedTrack(DispContext dispContext) {
        DispXrefTrack dispXrefTrack = dispContext.getCurrentTrack();
        dispXrefTrack.clearDisposition();
        return dispXrefTrack;
    }

    private DispXrefTrack createErrorTrack(DispContext dispContext) {
        DispXrefTrack dispXrefTrack = dispContext.getCurrentTrack();
        XrefTrack currentTrack = dispXrefTrack.getCurrentTrack();
        currentTrack.setDispType(getType());
        currentTrack.setDispCode(errorDispositionCode);
        currentTrack.setDispGroup(Evaluatable.evaluateAsString(getGroupEvaluatable(), dispContext));
        currentTrack.setDispQual(null);
        currentTrack.setDispOrder(null);
        // Unlike the parent, which leaves the flag null when unset, this sets it to false.
        currentTrack.setForceEventSelection(false);
        return dispXrefTrack;
    }

    // For this type the order value holds the error disposition code
    @Override
    public void setOrderFormula(String errorDispositionCode) {
        // No Formula is built here, so the parent's orderFormula stays null.
        this.errorDispositionCode = errorDispositionCode;
    }
}
