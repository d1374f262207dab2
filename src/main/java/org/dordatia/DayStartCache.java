package org.dordatia;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helps Calendar to compute millis of days.
 */
public class DayStartCache {
    /**
     * Day-start results per time zone ID and day-start setting, keyed by the exact input millis.
     */
    static Map<String, Map<Long, Long>> cachesByZone =
            new HashMap<String, Map<Long, Long>>(16);
    // cache operation speed-up
    static String lastZoneId = null;
    static long lastDayStartMs = 0;
    static Map<Long, Long> lastCache = null;
    /**
     * Compute day start in milliseconds from
     * arbitrary time moment cached.
     *
     * @param timeMs Day time mark.
     * @return Day start time mark (computed once per time mark).
     */
    public static long dayStart(long timeMs, Calendar cal) {
        // The passed calendar is changed by this call; callers should not rely on its time
        // afterwards.
        Map<Long, Long> dm;
        dm = cacheFor(cal.getTimeZone());
        Long dt = dm.get(timeMs);
        if (dt == null) {
            cal.setTimeInMillis(timeMs);
            DayExtras.clearTimeFields(cal);
            long adjusted = cal.getTimeInMillis() + Settings2.dayStartMs;
            // Times before the configured day start belong to the previous day, e.g. 02:00 with a
            // 04:00 start maps to yesterday.
            if (timeMs < adjusted)
                DayExtras.addDays(cal, -1);
            dm.put(timeMs, dt = cal.getTimeInMillis());
        }
        return dt;
    }

    /**
     * Get the zone-specific calendar cache.
     * Creates and returns one if necessary.
     *
     * @param tz TimeZone of interest.
     * @return The cache map.
     */
    static Map<Long, Long> cacheFor(TimeZone tz) {
        Map<Long, Long> r;
        String zoneId = tz.getID();
        // identity comparison as a fast path
        if (zoneId == lastZoneId && Settings2.dayStartMs == lastDayStartMs)
            return lastCache;

        String id = zoneId + "@" + Settings2.dayStartMs;
        r = cachesByZone.get(id);
        if (r == null)
            cachesByZone.put(id, r = new HashMap<Long, Long>(0x8000));
        lastZoneId = zoneId;
        lastDayStartMs = Settings2.dayStartMs;
        lastCache = r;
        return r;
    }
}
