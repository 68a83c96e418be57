/*
 * Checks the time wording helpers directly, with no screen: Russian plural categories, and the
 * English text built for durations, remaining time, goals and progress.
 */
package com.zalrono.admin.client.adventure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrono.admin.HostTestBase;
import com.zalrono.admin.core.adventure.Adventure;
import com.zalrono.admin.core.adventure.AdventureTemplates;
import com.zalrono.admin.core.adventure.AdventureTime;

import org.junit.jupiter.api.Test;

class AdventureUiTest extends HostTestBase {

    @Test
    void russianPluralFormsPickTheTimeKeys() {
        // Russian rule: one for numbers ending in 1 but not 11, few for endings 2 to 4 but not 12
        // to 14, many otherwise; so 111 and 112 are many.
        for (long n : new long[] {1, 21, 101, 1001}) assertEquals("one", AdventureTime.plural(n), "n=" + n);
        for (long n : new long[] {2, 4, 22, 34, 102}) assertEquals("few", AdventureTime.plural(n), "n=" + n);
        for (long n : new long[] {0, 5, 11, 12, 14, 20, 111, 112}) assertEquals("many", AdventureTime.plural(n), "n=" + n);
    }

    @Test
    void timesJoinTheirUnits() {
        // 90_061 seconds is 86_400 + 3_600 + 60 + 1, one of each unit; with false, 7_530 seconds
        // (2 h 5 min 30 s) drops its seconds.
        assertEquals("1 day 1 hour 1 minute 1 second", AdventureUi.duration(90_061, true).getString());
        assertEquals("2 hours 5 minutes", AdventureUi.duration(7_530, false).getString());
        assertEquals("0 seconds", AdventureUi.duration(0, true).getString());
        assertEquals("less than a minute", AdventureUi.remaining(59_999).getString());
        assertEquals("Play for 10 minutes", AdventureUi.goal(AdventureTemplates.goal(Adventure.Kind.PLAY_TIME, "", 600)).getString());
        // 3_725 seconds is 1:02:05, and it is printed for both the progress and the target.
        assertEquals("1:02:05 / 1:02:05", AdventureUi.progressText(AdventureTemplates.goal(Adventure.Kind.PLAY_TIME, "", 3_725), 3_725).getString());
    }
}
