/*
 * Carries lookup data for the driver: a list of lookup variable values, a list of user work groups
 * and a registry map reached through a supplier. The registry is not held in a field. getRegistry
 * asks the supplier each time, so toString and every other caller see whatever the supplier yields
 * at that moment. toString gives a compact summary of the two list sizes followed by every
 * registry entry.
 */
package escort.wf.disp.driver.models.lookup;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class LookupInfo {
    private List<LookupVariableValue> lookupVarDetails;
    private List<UserWorkGroup> userWorkGroups;
    private Supplier<Map<String, String>> registrySupplier;

    public List<LookupVariableValue> getLookupVarDetails() {
        return lookupVarDetails;
    }

    public void setWfLookupVarDetails(List<LookupVariableValue> lookupVarDetails) {
        this.lookupVarDetails = lookupVarDetails;
    }

    public List<UserWorkGroup> getUserWorkGroups() {
        return userWorkGroups;
    }

    public void setUserWorkGroups(List<UserWorkGroup> userWorkGroups) {
        this.userWorkGroups = userWorkGroups;
    }

    /**
     * The map is not cached here; the supplier runs again on each call.
     */
    public Map<String, String> getRegistry() {
        // Null if no supplier was set.
        return registrySupplier != null ? registrySupplier.get() : null;
    }

    public void setRegistrySupplier(Supplier<Map<String, String>> registrySupplier) {
        this.registrySupplier = registrySupplier;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (lookupVarDetails != null) {
            builder.append("lookupVarCount=").append(lookupVarDetails.size());
        }
        if (userWorkGroups != null) {
            // The separator is written only if the lookup count came first, so a lone work-group
            // count starts the text with no comma.
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append("userWorkGroupCount=").append(userWorkGroups.size());
        }
        Map<String, String> registry = getRegistry();
        if (registry != null) {
            // Each entry gets a comma without a length check; lists of sizes 2 and 3 with registry
            // {k=v} give lookupVarCount=2,userWorkGroupCount=3,k=v.
            for (Map.Entry<String, String> entry : registry.entrySet()) {
                builder.append(",").append(entry.getKey()).append("=").append(entry.getValue());
            }
        }
        return builder.toString();
    }
}
