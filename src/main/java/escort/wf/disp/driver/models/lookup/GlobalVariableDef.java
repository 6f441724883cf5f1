package escort.wf.disp.driver.models.lookup;

/**
 * A global workflow variable: its name and a type character, 's' for text, 'd' for a date and
 * 'n' for a number.
 */
public class GlobalVariableDef {
    private final String name;
    /**
     * Stored as given. Nothing here checks that it is one of the three letters.
     */
    private final char type;

    public GlobalVariableDef(String name, char type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public char getType() {
        return type;
    }

    @Override
    public String toString() {
        // Prints only the name, without the type.
        return name;
    }
}
