package escort.wf.disp.driver.models.disp;

/**
 * A workflow diagram, identified by its code; rules keep it for their trace text.
 */
public class Diagram {
    /**
     * equals is not overridden, so two diagrams with the same code are different objects.
     */
    private final String code;
    private final String name;

    public Diagram(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // For example, "D1 (Main)". A null name prints as "(null)".
        return code + " (" + name + ")";
    }
}
