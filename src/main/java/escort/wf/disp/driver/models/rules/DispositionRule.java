/*
 * Writes a disposition onto the current xref track: type and code, plus group, qualifier and order
 * strings evaluated from formulas against the context. createByType returns DispositionZeroRule
 * for type 0 and this class for any other type. After setType and setCode, initialize binds the
 * rule to a DispDisposition from the client context's map, registers a new one if the map lacks
 * it, and takes the code from that object. progress then records a proxy, checks the type, fills
 * the track and continues with the next rule.
 */
package escort.wf.disp.driver.models.rules;

import cgi.exparser.lang.Evaluatable;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.ClientContext;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.disp.DispDisposition;
import escort.wf.disp.driver.models.xref.DispXrefTrack;
import escort.wf.disp.driver.models.xref.XrefTrack;
import escort.wf.disp.exparser.Formula;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispositionRule extends BaseRule implements ClientContextAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(DispositionRule.class);

    private DispDisposition disposition;
    private short type;
    private String code;
    private Formula groupFormula;
    private Formula qualifierFormula;
    private Formula orderFormula;
    private boolean forceEventSelection;

    public static DispositionRule createByType(short dispositionType) {
        // Type 0 gets the subclass, whose own createDisposition ends the track instead of filling
        // it.
        return DispositionZeroRule.TYPE == dispositionType ? new DispositionZeroRule() : new DispositionRule();
    }

    DispositionRule() {
    }

    @Override
    public BaseRule progress(DispContext dispContext) {
        DispositionRuleProxy dispositionRuleProxy = new DispositionRuleProxy();
        dispContext.addToExecutionStack(dispositionRuleProxy);
        // setType only logs an unknown type, so the type is checked again here and fails when the
        // rule runs; the proxy is already on the stack and reports not processed.
        if (!DispDisposition.isValidType(type)) {
            throw new DispException("{}: Unknown disposition type {}", dispContext, this);
        }
        DispXrefTrack dispXrefTrack = createDisposition(dispContext);
        dispositionRuleProxy.setDispXrefTrack(dispXrefTrack);
        return getNext();
    }

    public void setType(short type) {
        this.type = type;
        if (!DispDisposition.isValidType(type)) {
            // This is only logged; progress rejects the same type when the rule runs.
            LOGGER.error("Unknown disposition type {}", this);
        }
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setGroupFormula(String groupFormula) {
        this.groupFormula = new Formula(groupFormula);
    }

    public void setQualifierFormula(String qualifierFormula) {
        this.qualifierFormula = new Formula(qualifierFormula);
    }

    public void setOrderFormula(String orderByFormula) {
        // A null order expression leaves orderFormula null; unlike the group and qualifier
        // setters, no Formula is built.
        this.orderFormula = orderByFormula != null ? new Formula(orderByFormula) : null;
    }

    @Override
    public void initialize(ClientContext clientContext) {
        this.disposition = clientContext.getDispositionMap()
                .get(DispDisposition.uniqueId(this.type, this.code));
        if (disposition == null) {
            // Create and register a disposition when the table doesn't declare one
            disposition = new DispDisposition(type, code, null);
            LOGGER.trace("This is WRONG! The rule refers to a disposition not declared in the table: {}", this);
            // Registering the new disposition lets later rules with the same type and code find
            // this instance.
            clientContext.getDispositionMap().put(DispDisposition.uniqueId(type, code), disposition);
        }

        // The code is replaced with the disposition's code, which createDisposition then writes to
        // the track.
        this.code = this.disposition.getCode(); // Store the disposition's own code value
    }

    protected DispXrefTrack createDisposition(DispContext dispContext) {
        DispXrefTrack dispXrefTrack = dispContext.getCurrentTrack();
        XrefTrack currentTrack = dispXrefTrack.getCurrentTrack();
        currentTrack.setDispType(getType());
        currentTrack.setDispCode(getCode());
        currentTrack.setDispGroup(Evaluatable.evaluateAsString(groupFormula, dispContext));
        currentTrack.setDispQual(Evaluatable.evaluateAsString(qualifierFormula, dispContext));
        currentTrack.setDispOrder(Evaluatable.evaluateAsString(orderFormula, dispContext));
        // The flag is written as TRUE when set and as null otherwise, never as FALSE.
        currentTrack.setForceEventSelection(forceEventSelection ? Boolean.TRUE : null);
        return dispXrefTrack;
    }

    protected short getType() {
        return type;
    }

    protected String getCode() {
        return code;
    }

    /**
     * DispositionZeroRule uses these two accessors to build its error track from the same
     * formulas.
     */
    protected Formula getQualifierEvaluatable() {
        return qualifierFormula;
    }

    protected Formula getGroupEvaluatable() {
        return groupFormula;
    }

    @Override
    public StringBuilder toString(StringBuilder collector) {
        collector = super.toString(collector);
        collector.append(",type=").append(getType());
        return collector;
    }

    void setForceEventSelection(boolean forceEventSelection) {
        this.forceEventSelection = forceEventSelection;
    }

    class DispositionRuleProxy {
        private DispXrefTrack dispXrefTrack;

        public void setDispXrefTrack(DispXrefTrack dispXrefTrack) {
            this.dispXrefTrack = dispXrefTrack;
        }

        @Override
        public String toString() {
            // Reports the values found on the available track rather than the rule's settings;
            // before createDisposition returns, it prints not processed.
            StringBuilder result = DispositionRule.this.toString(null);

            if (dispXrefTrack != null) {
                XrefTrack currentTrack = dispXrefTrack.getAvailableTrack();
                result.append(",code=").append(currentTrack.getDispCode());
                result.append(",grp=").append(currentTrack.getDispGroup());
                result.append(",qual=").append(currentTrack.getDispQual());
                result.append(",msg=").append(currentTrack.getDispMessage());
            } else {
                result.append(",not processed");
            }
            return result.toString();
        }
    }
}
