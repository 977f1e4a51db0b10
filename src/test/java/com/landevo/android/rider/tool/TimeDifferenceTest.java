package com.landevo.android.rider.tool;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertArrayEquals;

/**
 * The rule the count-downs and the expiry of offers rest on: ToolBox.getTimeDifference gives the
 * distance as mm:ss (minutes past 59 stay minutes) and whether the target has already passed.
 */
public class TimeDifferenceTest {

    @Test
    public void distanceAsMinutesAndSecondsWithItsSign() {
        Date now = new Date(1_700_000_000_000L);
        assertArrayEquals(new String[]{"75:09", "positive"}, ToolBox.getTimeDifference(now, new Date(now.getTime() + 4509_000L)));
        assertArrayEquals(new String[]{"00:30", "negative"}, ToolBox.getTimeDifference(now, new Date(now.getTime() - 30_500L)));
        assertArrayEquals(new String[]{"00:00", "positive"}, ToolBox.getTimeDifference(now, now));
    }
}
