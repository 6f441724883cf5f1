package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.context.DispContext;

import java.util.Random;

/**
 * "Rand()" method returns a random double between 0 (inclusive) and 1 (exclusive); "Rand(n)" with an integer n
 * returns a random integer between 0 (inclusive) and n (exclusive).
 */
public class Rand extends NamedMethod<DispContext> {

    private static final Random RANDOM = new Random();

    public static double generate() {
        return RANDOM.nextDouble();
    }

    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
        if (arguments.size() == 1) {
            Object argument = arguments.evaluate(0, executionContext);
            // Only an Integer bound selects the integer form. A Long, a Double or a wrong argument
            // count falls back to a double in [0, 1).
            if (argument instanceof Integer) {
                return RANDOM.nextInt((Integer) argument);
            }
        }
        return RANDOM.nextDouble();
    }

    /**
     * Results are random on each evaluation.
     */
    @Override
    public boolean isConsistent() {
        return false;
    }
}
