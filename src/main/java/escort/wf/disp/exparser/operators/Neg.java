/*
 * Unary prefix minus: negates the operand through AddUtils.negative, so null stays null, numeric
 * strings are parsed first and other types throw DispException.
 */
package escort.wf.disp.exparser.operators;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.operators.UnaryPrefixOperator;

import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.util.AddUtils;

public class Neg extends UnaryPrefixOperator<DispContext> {
    @Override
    public Object compute(DispContext executionContext, Evaluatable<DispContext> argument) {
        return AddUtils.negative(argument.evaluate(executionContext));
    }
}
