/*
 * Returns true when the first argument equals any later argument under the Equal operator, and
 * false otherwise. Fewer than two arguments throw DispException.
 */
package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.exparser.operators.Equal;

/**
 * InList(value, value1, value2, ...)
 */
public class InList extends NamedMethod<DispContext> {
  @Override
  public Object execute(final DispContext context, final MethodArguments<DispContext> arguments) {
    int argumentCount = arguments.size();
    if (argumentCount >= 2) {
      // The first value is evaluated once. The others are evaluated one at a time, and the loop
      // returns at the first match, so arguments after a match are never evaluated.
      Evaluatable<DispContext> argument1 = arguments.getRecalculatable(0);
      Object value1 = argument1.evaluate(context);
      for (int index = 1; index < argumentCount; index++) {
        Boolean matches = (Boolean) equalOperation.compute(value1, arguments.getRecalculatable(index).evaluate(context));
        if (matches) {
          return true;
        }
      }
      return false;
    }
    throw new DispException("InList evaluation exception: invalid number of arguments");
  }

  /**
   * A single shared Equal instance serves every InList evaluation.
   */
  private static final Equal equalOperation = new Equal();
}
