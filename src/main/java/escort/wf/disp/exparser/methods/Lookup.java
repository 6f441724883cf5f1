package escort.wf.disp.exparser.methods;

import cgi.exparser.lang.expressions.MethodArguments;
import cgi.exparser.lang.methods.NamedMethod;
import cgi.exparser.util.Converter;

import escort.wf.disp.driver.DispException;
import escort.wf.disp.driver.context.DispContext;
import escort.wf.disp.driver.models.lookup.LookupVariableDef;
import escort.wf.disp.driver.models.lookup.LookupVariableValue;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * The implementation of Lookup() method which retrieves the lookup value for the specific lookup variable defined
 * by the first argument of the method. The second argument defines the variable modifier. The third one identifies
 * the default value to be returned if the value for the variable doesn't exist.
 */
public class Lookup extends NamedMethod<DispContext> {

    /**
     * A new evaluation context is built per call, so the lazily cached name, modifier and default
     * never leak between evaluations.
     */
    @Override
    public Object execute(DispContext executionContext, MethodArguments<DispContext> arguments) {
        LookupEvaluationContext evaluationContext = new LookupEvaluationContext(executionContext, arguments);
        return evaluationContext.evaluate();
    }



    /**
     * The helper class implementing the execution context for Lookup() method execution algorithm.
     * The class helps lower the complexity of the main lookup() algorithm.
     */
    private static class LookupEvaluationContext {

        private final DispContext dispContext;
        private final MethodArguments<DispContext> arguments;

        /**
         * The lookup variable name, resolved lazily on first use.
         */
        private String varName;
        /**
         * The optional modifier of the variable.
         */
        private String varModifier;
        /**
         * The default value in the case the variable doesn't exist in the execution context.
         */
        private Object defaultValue;

        public LookupEvaluationContext(DispContext dispContext,  MethodArguments<DispContext> arguments) {
            this.dispContext = dispContext;
            this.arguments = arguments;
        }

        /**
         * Evaluates the lookup operation.
         * @return the value of the lookup operation.
         */
        public Object evaluate() {
            // A value that exists but is null falls back to the default. The default is cast to
            // the variable's type only in that case; when the variable itself is absent, the
            // default is returned as is.
            if (arguments.size() == 3) {
                LookupVariableValue variableValue = getVariableValue();
                if (variableValue == null) {
                    // Reads the varName field, which getVariableValue has already filled through
                    // getVarName. Calling this first would look up a null name.
                    validateLookupVariable();
                    return getDefaultValue();
                } else {
                    Object returnValueObject = variableValue.getValue();
                    if (returnValueObject == null) {
                        returnValueObject =  getDefaultValue();
                        if (returnValueObject == null) {
                            return null;
                        }
                    }
                    return cast(returnValueObject, variableValue.getType());
                }
            } else {
                throw new DispException("Lookup evaluation error: invalid number of arguments");
            }
        }

        /**
         * If the lookup value exists for the variable of interest, returns LookupVariableValue instance holding this
         * value and other valuable attributes, null otherwise.
         * @return Retrieves lookup value addressed by the lookups variable name and modifiers.
         */
        private LookupVariableValue getVariableValue() {
            Map<Object, LookupVariableValue> variableMap = dispContext.getClientContext().getLookupVariableValueMap();
            // The map key combines name and modifier, so the same name with a different or null
            // modifier is a separate entry.
            return variableMap.get(LookupVariableValue.buildKey(getVarName(), getVarModifier()));
        }

        /**
         * When the variable doesn't contain the value, we have to check whether variable requested is known or not.
         * If it isn't known, the exception is thrown.
         */
        private void validateLookupVariable() {
            LookupVariableDef lookupVariableDef = dispContext.getClientContext().getLookupVariableDefMap().get(varName);
            if (lookupVariableDef == null) {
                throw new DispException("Lookup evaluation error, invalid variable name {}", varName);
            }
        }

        /**
         * Retrieves the name of the lookup variable specified as a first parameter of the Lookup() method.
         * The modifier is specified by another sub-expression.
         * @return the name of the lookup variable.
         */

        private String getVarName() {
            if (varName == null) {
                // The name comes from getRecalculatable rather than evaluate, unlike the modifier
                // and the default.
                Object varNameArg = arguments.getRecalculatable(0);
                if (varNameArg == null) {
                    throw new DispException("Lookup evaluation error: lookup variable name is null");
                }
                varName = varNameArg.toString();
            }
            return varName;
        }

        private String getVarModifier() {
            // A null modifier is not cached and is evaluated again on each call.
            if (varModifier == null) {
                Object varModifierArg = arguments.evaluate(1, dispContext);
                varModifier = varModifierArg != null ? varModifierArg.toString() : null;
            }
            return varModifier;
        }

        private Object getDefaultValue() {
            // A null default is not cached, so it is re-evaluated on every call.
            if (defaultValue == null)
                defaultValue = arguments.evaluate(2, dispContext);
            return defaultValue;
        }

        /**
         * If the specific type defined for the variable in the type column, the actual value must be converted into this
         * specific type, if failed, an exception must be thrown.
         * @param value  input value need to be converted for type compatibility
         * @param type the target type, null if no conversion is needed
         * @return the converted value
         */
        private Object cast(Object value,  Class<?> type) {
            // When convert returns null, an exception is thrown, so any type pair convert does not
            // handle fails here instead of yielding null.
            if (type != null) {
                Object lookupResult =  convert(value, type);
                if (lookupResult == null) {
                    throw new DispException("Lookup evaluation error: couldn't convert {} to {}", value, type.getSimpleName());
                } else {
                    return lookupResult;
                }
            } else {
                return value;
            }
        }

    }

    /**
     * Returns false, as Now, Rand and StrToDate do.
     */
    @Override
    public boolean isConsistent() {
        return false;
    }

    /**
     * This method is trying to cast the first argument to the second one. Null is returned if it can't be cast.
     * @param from   cast from this argument
     * @param clazz  the class representing the target type conversion
     * @return the result of the cast operation, null if couldn't be done
     */
    private static Object convert(Object from, Class<?> clazz) {
        // Strings parse to Date, LocalDateTime or Number. Numbers format to String. Date and
        // LocalDateTime format to String as MM/dd/yyyy, e.g. 03/07/2024, or convert to each other.
        // Every other pair yields null.
        if (from == null) {
            return null; // nothing to convert
        } else if (clazz.isAssignableFrom(from.getClass())) {
            return from; // the couple type are compatible, no conversion
        } else if (from.getClass() == String.class) {
            if (java.util.Date.class.isAssignableFrom(clazz)) {
                return Converter.parseDateRelaxed(from.toString());
            } else if (LocalDateTime.class == clazz) {
                return Converter.parseDateTimeRelaxed(from.toString());
            } else if (Number.class.isAssignableFrom(clazz)) {
                return Converter.parseNumber(from.toString());
            }
        } else if (from instanceof Number) {
            if (clazz == String.class) {
                return from.toString();
            } else if (java.util.Date.class.isAssignableFrom(clazz)) {
                return null; // not convertible
            }
        } else if (from instanceof java.util.Date) {
            if (clazz == String.class) {
                // Formats in the JVM default time zone, not the client's zone.
                return new SimpleDateFormat("MM/dd/yyyy").format((java.util.Date) from);
            } else if (Number.class.isAssignableFrom(clazz)) {
                return null; // not convertible
            } else if (LocalDateTime.class == clazz) {
                // Uses the JVM default zone, not the client zone that PrevNextDate uses.
                return LocalDateTime.ofInstant(((java.util.Date) from).toInstant(), ZoneId.systemDefault());
            }
        } else if (from instanceof LocalDateTime) {
            if (clazz == String.class) {
                return ((LocalDateTime)from).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
            } else if (Number.class.isAssignableFrom(clazz)) {
                return null; // not convertible
            } else if (java.util.Date.class.isAssignableFrom(clazz)) {
                return java.util.Date.from(((LocalDateTime)from).atZone(ZoneId.systemDefault()).toInstant());
            }
        }
        return null;
    }
}
