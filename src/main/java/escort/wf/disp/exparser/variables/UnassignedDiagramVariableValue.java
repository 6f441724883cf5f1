/*
 * Keeps the name of a diagram variable with no value, yet always prints as empty text.
 */
package escort.wf.disp.exparser.variables;

public final class UnassignedDiagramVariableValue {

    private final String varName;

    public UnassignedDiagramVariableValue(String varName) {
        this.varName = varName;
    }

    @Override
    public String toString() {
        return "";
    }
}
