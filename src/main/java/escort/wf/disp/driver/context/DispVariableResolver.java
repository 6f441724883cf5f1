/*
 * Resolves variable names for the expression parser into evaluatable objects. setWorkflowInfo
 * indexes the account, diagram, lookup and global variable names under upper-cased keys, and must
 * run before lookup or createEmptyDiagramVariableArray. Account and diagram variables read a slot
 * by index from the current DispContext. A lookup variable yields its own stored name, and a
 * global variable reads and converts its value once. Resolved names are cached per name until the
 * next setWorkflowInfo.
 */
package escort.wf.disp.driver.context;

import cgi.exparser.VariableResolver;
import cgi.exparser.lang.Evaluatable;
import cgi.exparser.lang.Immutable;
import cgi.exparser.util.Converter;

import escort.wf.disp.driver.models.disp.WorkflowInfo;
import escort.wf.disp.driver.models.lookup.GlobalVariableDef;
import escort.wf.disp.exparser.variables.UnassignedDiagramVariableValue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The same instance is handed to the parser and refilled on each client load.
 */
public final class DispVariableResolver implements VariableResolver<DispContext> {

    private List<String> accountVarNames;

    private List<String> diagramVarNames;

    private Map<String, Integer> accountVariableNamesMap;

    private Map<String, Integer> diagramVariableNamesMap;

    private Map<String, String> lookupVariableNamesMap;

    private Map<String, GlobalVariableDef> globalVariableNamesMap;

    private Map<String, Evaluatable<DispContext>> cachedVariableMap;

    public DispVariableResolver() {
    }

    /**
     * Indexes are list positions: names ["bal", "Due"] map to BAL→0 and DUE→1. Two names that are
     * equal once upper-cased keep the later index.
     */
    public void setWorkflowInfo(WorkflowInfo wfInfo) {
        accountVarNames = wfInfo.getAccountVarNames();
        accountVariableNamesMap = new HashMap<>(accountVarNames.size());
        Integer varIndex = 0;
        for (String name : accountVarNames) {
            accountVariableNamesMap.put(name.toUpperCase(), varIndex++);
        }

        diagramVarNames = wfInfo.getDiagramVarNames();
        diagramVariableNamesMap = new HashMap<>(diagramVarNames.size());
        varIndex = 0;
        for (String name : diagramVarNames) {
            diagramVariableNamesMap.put(name.toUpperCase(), varIndex++);
        }

        List<String> lookupVarNames = wfInfo.getLookupVarNames();
        lookupVariableNamesMap = new HashMap<>(lookupVarNames.size());
        for (String name : lookupVarNames) {
            // The stored name is kept, as Lookup finds the values by it.
            lookupVariableNamesMap.put(name.toUpperCase(), name);
        }

        List<GlobalVariableDef> globalVarNames = wfInfo.getGlobalVarNames();
        globalVariableNamesMap = new HashMap<>(globalVarNames.size());
        for (GlobalVariableDef def : globalVarNames) {
            globalVariableNamesMap.put(def.getName().toUpperCase(), def);
        }

        // A fresh cache drops evaluatables built from the previous workflow info.
        cachedVariableMap = new HashMap<>();
    }

    /**
     * The index is a position in the account variable name list.
     */
    public String getClientVarName(int index) {
        return accountVarNames.get(index);
    }

    /**
     * Each slot gets a placeholder holding the upper-cased name, or null when the name is null, so
     * an unset diagram variable can still be identified.
     */
    public Object[] createEmptyDiagramVariableArray() {
        Object[] emptyDiagramVariables = new Object[diagramVarNames.size()];
        for (int nameIndex = 0; nameIndex < diagramVarNames.size(); nameIndex++) {
            String name = diagramVarNames.get(nameIndex);
            emptyDiagramVariables[nameIndex] = new UnassignedDiagramVariableValue(name != null ? name.toUpperCase() : null);
        }
        return emptyDiagramVariables;
    }

    /**
     * Checks account, diagram, lookup, then global names, so an account variable hides a diagram
     * variable of the same name. The name is matched as given, with no upper-casing here: the
     * parser passes it upper-cased, as every name is stored.
     */
    @Override
    public Evaluatable<DispContext> lookup(String name) {
        // HashMap.computeIfAbsent stores nothing when the function returns null, so an unknown
        // name is looked up again on every call.
        return cachedVariableMap.computeIfAbsent(name, varName -> {
            //  Try account variables
            Integer index = accountVariableNamesMap.get(varName);
            if (index != null) {
                return new AccountVariable(index);
            }

            //  Try Diagram variables
            index = diagramVariableNamesMap.get(varName);
            if (index != null) {
                return new DiagramVariable(index);
            }

            //  Try Lookup variables
            String lookupVarName = lookupVariableNamesMap.get(varName);
            if (lookupVarName != null) {
                return new LookupVariable(lookupVarName);
            }

            //  may return global variable if defined
            GlobalVariableDef globalVarDef = globalVariableNamesMap.get(varName);
            if (globalVarDef != null) {
                return new GlobalVariable(globalVarDef);
            }

            return null;
        });
    }

    /**
     * An inner class, so toString reads the resolver's current account name list.
     */
    class AccountVariable implements Evaluatable<DispContext> {
        private final int varIndex;

        AccountVariable(int varIndex) {
            this.varIndex = varIndex;
        }

        @Override
        public Object evaluate(DispContext dispContext) {
            return dispContext.getAccountVariable(varIndex);
        }

        @Override
        public String toString() {
            return accountVarNames.get(varIndex);
        }
    }

    /**
     * An inner class, so its name comes from the resolver's current diagram name list.
     */
    class DiagramVariable implements Evaluatable<DispContext> {
        private final int varIndex;

        DiagramVariable(int varIndex) {
            this.varIndex = varIndex;
        }

        @Override
        public Object evaluate(DispContext dispContext) {
            Object varValueObj = dispContext.getDiagramVariable(varIndex);

            // The check compares the exact class, so only a plain Timestamp is rejected and
            // subclasses pass.
            if (varValueObj != null && varValueObj.getClass() == Timestamp.class) {
                throw new RuntimeException("A diagram variable can't be a Timestamp: " + getVariableName());
            }
            return varValueObj;
        }

        @Override
        public String toString() {
            return getVariableName();
        }

        private String getVariableName() {
            return diagramVarNames.get(varIndex);
        }

    }

    /**
     * A lookup variable evaluates to its own name, as stored in the workflow.
     */
    final static class LookupVariable implements Evaluatable<DispContext>, Immutable<DispContext> {
        private final String name;

        LookupVariable(final String name) {
            this.name = name;
        }

        @Override
        public Object evaluate(final DispContext dispContext) {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The first evaluation reads and converts the value, then caches it in this instance; later
     * calls, even with another DispContext, return the cached value. It is not Immutable: the
     * first read needs a DispContext, so it must not be folded at parse time.
     */
    final static class GlobalVariable implements Evaluatable<DispContext> {
        /**
         * A sentinel that records "read, and it was null", so a missing global variable is not
         * read again.
         */
        private static final Object NULL = new Object();

        private final GlobalVariableDef def;
        private Object value;

        GlobalVariable(GlobalVariableDef def) {
            this.def = def;
        }

        @Override
        public Object evaluate(DispContext dispContext) {
            Object result = value;
            // Types 's', 'd' and 'n' give the text, a relaxed date parse and a number parse. Any
            // other type throws before anything is cached, so each evaluation retries and throws
            // again.
            if (result == null) {
                Object varVal = dispContext.getGlobalWorkflowVar(def.getName());
                if (varVal == null) {
                    result = NULL;
                } else {
                    String varTextVal = varVal.toString();
                    if (def.getType() == 's') {
                        result = varTextVal;
                    } else if (def.getType() == 'd') {
                        result = Converter.parseDateRelaxed(varTextVal);
                    } else if (def.getType() == 'n') {
                        result = Converter.parseNumber(varTextVal);
                    } else {
                        throw new RuntimeException("Invalid global variable: '" + varTextVal + "':" + def);
                    }
                }
                value = result;
            }

            // The sentinel is turned back into null for the caller.
            return result == NULL ? null : result;
        }

        @Override
        public String toString() {
            return def.toString();
        }
    }

    /**
     * The name must already be upper-cased; a name that is not a diagram variable gives null.
     */
    public Integer getDiagramVariableIndex(String name) {
        return diagramVariableNamesMap.get(name);
    }
}
