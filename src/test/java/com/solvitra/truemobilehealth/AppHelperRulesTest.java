/*
 * Checks AppHelper's date rules. Week bounds are computed around ActivitiesFragment.dateShowing,
 * and the programme-day label is computed from the program_start and program_end prefs.
 * dateShowing is static, so showToday resets it to null after each test.
 */
package com.solvitra.truemobilehealth;

import static org.junit.Assert.assertEquals;

import com.solvitra.truemobilehealth.activities.ActivitiesFragment;

import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;

public class AppHelperRulesTest extends AppTestBase {

    @After
    public void showToday() {
        ActivitiesFragment.dateShowing = null;
    }

    @Test
    public void weekRunsMondayToSundayAroundTheShownDay() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // A Sunday belongs to the week whose Monday is six days earlier and ends on that Sunday.
        // The following Monday starts a new week ending six days later.
        ActivitiesFragment.dateShowing = format.parse("2026-12-13");
        assertEquals("2026-12-07", AppHelper.getMonday());
        assertEquals("2026-12-13", AppHelper.getEndOfWeek());

        ActivitiesFragment.dateShowing = format.parse("2026-12-14");
        assertEquals("2026-12-14", AppHelper.getMonday());
        assertEquals("2026-12-20", AppHelper.getEndOfWeek());
    }

    @Test
    public void programmeDaysCountFromTheStartThenAftercare() throws Exception {
        // Start and end are 89 days apart, so the programme has 90 days. A late-evening time on
        // the start day is still day 1. The boolean chooses whether "of 90" is added. Two days
        // past the end the label switches to aftercare day 2.
        ExtensionsKt.getSharedPrefs(context()).edit()
                .putString("program_start", "2026-11-01T00:00:00.000")
                .putString("program_end", "2027-01-29T00:00:00.000").commit();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        assertEquals("Day 1 of 90", AppHelper.getProgramDay(format.parse("2026-11-01 23:30"), true, context()));
        assertEquals("Day 90", AppHelper.getProgramDay(format.parse("2027-01-29 08:00"), false, context()));
        assertEquals("Aftercare day 2", AppHelper.getProgramDay(format.parse("2027-01-31 08:00"), true, context()));
    }
}
