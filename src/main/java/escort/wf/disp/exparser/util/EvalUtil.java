package escort.wf.disp.exparser.util;

import cgi.exparser.lang.Evaluatable;

public class EvalUtil
{
    /**
     * Evaluates evaluatable expression to a string.
     * @param evaluatable evaluatable
     * @param context evaluation context
     * @param <T> type of the context
     * @return returns string value or null if absent or empty
     */
    public static <T> String evaluateString(Evaluatable<T> evaluatable, T context)
    {
        // Empty text is folded into null, so callers see only null or a non-empty string.
        if (evaluatable != null)
        {
            Object res = evaluatable.evaluate(context);
            if (res != null)
            {
                String evalText = res.toString();
                if (!evalText.isEmpty())
                    return evalText;
            }
        }

        return null;
    }
}
