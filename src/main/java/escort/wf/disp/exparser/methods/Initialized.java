package escort.wf.disp.exparser.methods;

/**
 * The implementation of Initialized() method.
 */
public class Initialized extends Missing {

    @Override
    protected boolean verifyNullity(Object value) {
        // The exact inverse of Missing, so an unassigned diagram variable counts as not
        // initialized.
        return !super.verifyNullity(value);
    }
}
