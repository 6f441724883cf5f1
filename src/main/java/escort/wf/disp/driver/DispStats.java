/*
 * Accumulates counters across one session. reportProcessedBatch adds each batch's size, error,
 * updated and missing-xref counts, and reportProcessedXref keeps the largest execution stack size
 * as maxHops. The add methods collect distinct warning codes in sets. addBasicStats writes a
 * compact summary in which every item is prefixed by a comma. getWarnings wraps buildFullStats in
 * a LazyString supplier that lists the warning sets and memory figures. Memory is sampled only
 * after big batches, keeping the peak total heap and peak used heap seen.
 */
package escort.wf.disp.driver;

import escort.server.util.LazyString;
import escort.wf.disp.driver.models.disp.DispBatch;
import escort.wf.disp.driver.models.xref.Xref;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class DispStats {
    private int processedBatchesCount;
    private int processedAccountsCount;
    private int processedErrorCount;
    private int updatedXrefCount;
    private int maxHopsRegistered;
    private int missingXrefCount;
    private final Set<String> missingEventCodes = new HashSet<>(4);
    private final Set<Integer> missingTrackCodes = new HashSet<>(4);
    private final Set<String> eventWithNoTracks = new HashSet<>(4);
    private MemoryStats memoryStats;

    public void reportProcessedBatch(DispBatch batch) {
        int batchSize = batch.getSize();
        this.processedBatchesCount++;
        this.processedAccountsCount += batchSize;
        this.processedErrorCount += batch.getDispLog().errorCount();
        this.updatedXrefCount += batch.getUpdatedCount();
        this.missingXrefCount += batch.getMissingXrefCount();
        // Sampling only after big batches limits the runtime queries to the batches most likely to
        // raise heap use.
        if (DispBatch.isBigBatch(batchSize)) {
            memoryStats = MemoryStats.updateTotal(memoryStats);
        }
    }

    public int getProcessedBatchesCount() {
        return processedBatchesCount;
    }

    public int getProcessedAccountsCount() {
        return processedAccountsCount;
    }

    public int getProcessedErrorCount() {
        return processedErrorCount;
    }

    public void addMissingEventCode(String eventCode) {
        missingEventCodes.add(eventCode);
    }

    public void addMissingTrackCode(Integer trackCode) {
        missingTrackCodes.add(trackCode);
    }

    public void addEventWithNoTracks(String eventCode) {
        eventWithNoTracks.add(eventCode);
    }

    public void addBasicStats(StringBuilder builder) {
        if (processedErrorCount > 0) {
            builder.append(",ERRORS=").append(processedErrorCount);
        }
        // Sets count distinct codes, but missingXrefCount is a running total. For example, 2 event
        // codes, 1 track code and 3 missing xrefs give warnings=6.
        int warningCount = missingEventCodes.size() + missingTrackCodes.size() + missingXrefCount + eventWithNoTracks.size();
        if (warningCount > 0) {
            builder.append(",warnings=").append(warningCount);
        }

        // Batch and account figures appear only after an account has been processed, for example
        // ,batches=2,accounts/updated=300/120.
        if (processedAccountsCount > 0) {
            builder.append(",batches=").append(processedBatchesCount);
            builder.append(",accounts/updated=").append(processedAccountsCount).append("/").append(updatedXrefCount);
        }
        if (maxHopsRegistered > 0) {
            builder.append(",maxHops=").append(maxHopsRegistered);
        }
    }

    /**
     * Uses the same terms as warningCount. Missing xrefs count here, but buildFullStats prints no
     * line for them.
     */
    public boolean hasWarnings() {
        return !missingEventCodes.isEmpty()
            || !missingTrackCodes.isEmpty()
            || missingXrefCount > 0
            || !eventWithNoTracks.isEmpty();
    }

    public Object getWarnings() {
        return new LazyString(() -> buildFullStats().toString());
    }

    /**
     * A newline is inserted before a section only when earlier text exists. The memory section
     * always comes last.
     */
    private Object buildFullStats() {
        StringBuilder builder = new StringBuilder();
        if (!missingEventCodes.isEmpty()) {
            builder.append("WARNINIG! Invalid events: ");
            buildList(missingEventCodes, builder);
        }

        if (!missingTrackCodes.isEmpty()) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append("WARNINIG! Invalid tracks: ");
            buildList(missingTrackCodes, builder);
        }

        if (!eventWithNoTracks.isEmpty()) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append("WARNINIG! Events with no tracks: ");
            buildList(eventWithNoTracks, builder);
        }

        if (memoryStats != null) {
            dumpMemoryStats(builder);
        }

        return builder;
    }

    /**
     * Heap max is the peak of the big-batch samples. Heap current is a fresh sample taken while
     * the text is built.
     */
    private void dumpMemoryStats(StringBuilder builder) {
        if (builder.length() > 0) {
            builder.append("\n");
        }
        builder.append("Memory, heap max: ");
        memoryStats.dump(builder);
        builder.append("; heap current: ");
        new MemoryStats().dump(builder);
    }

    /**
     * Items are joined by commas in the set's iteration order, which HashSet does not define.
     */
    private void buildList(Collection<?> sourceSet, StringBuilder builder) {
        boolean addComma = false;
        for (Object listItem : sourceSet) {
            if (addComma) {
                builder.append(",");
            }
            addComma = true;
            builder.append(listItem);
        }
    }

    void reportProcessedXref(Xref xref) {
        int xrefExecutionStackSize = xref.getExecutionStackSize();
        if (maxHopsRegistered < xrefExecutionStackSize) {
            maxHopsRegistered = xrefExecutionStackSize;
        }
    }

    private static class MemoryStats {
        private final long totalMemory;
        private final long usedMemory;
        public MemoryStats() {
            this.totalMemory = Runtime.getRuntime().totalMemory();
            this.usedMemory = this.totalMemory - Runtime.getRuntime().freeMemory();
        }

        private MemoryStats(long totalMemory, long usedMemory) {
            this.totalMemory = totalMemory;
            this.usedMemory = usedMemory;
        }

        /**
         * The total and used values are maximized independently, so the two figures may come from
         * different samples.
         */
        public static MemoryStats updateTotal(MemoryStats prevStats) {
            long totalMemory = Runtime.getRuntime().totalMemory();
            long usedMemory = totalMemory - Runtime.getRuntime().freeMemory();
            if (prevStats != null) {
                totalMemory = Math.max(totalMemory, prevStats.totalMemory);
                usedMemory = Math.max(usedMemory, prevStats.usedMemory);
            }

            return new MemoryStats(totalMemory, usedMemory);
        }

        /**
         * Bytes are divided by 1000, not 1024. For example, 2048000 bytes print as total=2048KB.
         */
        public void dump(StringBuilder builder) {
            builder.append("total=").append(totalMemory / 1000).append("KB");
            builder.append(", used=").append(usedMemory / 1000).append("KB");
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            dump(builder);
            return builder.toString();
        }
    }
}
