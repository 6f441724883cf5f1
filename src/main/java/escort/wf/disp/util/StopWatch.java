/*
 * Measures elapsed wall-clock milliseconds since construction or since the last restart.
 */
package escort.wf.disp.util;

/**
 * Utility class for the Dispositioner.
 *
 */
public class StopWatch {

    private long startTimeMillis = System.currentTimeMillis();

    public void restart() {
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * lap does not reset the start time, so successive laps keep growing.
     */
    public long lap() {
        return System.currentTimeMillis() - startTimeMillis;
    }

    @Override
    public String toString() {
        return Long.toString(lap());
    }

}
