/*
 * Checks that TimeSpan.asMillis reads a number with an optional ms, s, m, h or d suffix as
 * milliseconds. Spaces and upper case are accepted. Null, empty, unknown-unit, negative or
 * overflowing text gives the default.
 */
package escort.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeSpanTest {

    @Test
    void unitsAndDefault() {
        // A bare number is taken as milliseconds. With a suffix, "15m" gives 15 × 60000 = 900000.
        assertEquals(1500, TimeSpan.asMillis("1500", 7));
        assertEquals(100, TimeSpan.asMillis("100ms", 7));
        assertEquals(4000, TimeSpan.asMillis(" 4 S ", 7));
        assertEquals(900000, TimeSpan.asMillis("15m", 7));
        assertEquals(3600000, TimeSpan.asMillis("1h", 7));
        assertEquals(86400000, TimeSpan.asMillis("1d", 7));
        assertEquals(7, TimeSpan.asMillis(null, 7));
        assertEquals(7, TimeSpan.asMillis("", 7));
        assertEquals(7, TimeSpan.asMillis("15 minutes", 7));
        assertEquals(7, TimeSpan.asMillis("-5", 7));
        // Seventeen nines of days times 86400000 ms is beyond a long, so the default comes back.
        assertEquals(7, TimeSpan.asMillis("99999999999999999d", 7));
    }
}
