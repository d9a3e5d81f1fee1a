/*
 * Checks the rules behind the home buttons without the main screen. ExamZoneHelper and
 * CourseRegHelper get windows built as hour offsets of a pinned now, and the tests read the title
 * and message of the latest AlertDialog. LiveQAChecker is driven through its runtime config and
 * its Thursday flag, and both are reset after each test. TehranTime parsing is checked against
 * fixed UTC millis. Every test starts at Wednesday 10:30 Tehran time.
 */
package com.lorsadex.fezzeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorsadex.fezzeh.Utility.CourseRegHelper;
import com.lorsadex.fezzeh.Utility.ExamZoneHelper;
import com.lorsadex.fezzeh.Utility.LiveQAChecker;
import com.lorsadex.fezzeh.Utility.ServerTimeSync;
import com.lorsadex.fezzeh.Utility.TehranTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the home buttons rest on: the windows, the Live Q&A days and hours, server times. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {
    /**
     * One hour in milliseconds; each window edge is now plus or minus whole or half steps of it.
     */
    private static final long H = 3_600_000L;
    private Activity activity;
    private long now;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MainActivityTest.pinTehranTime(activity, "2025-06-04T10:30:00"); // a Wednesday
        // Read after pinning, so now is the pinned instant plus the little time elapsed since
        // then.
        now = ServerTimeSync.nowUtcMillis(activity);
    }

    @After
    public void resetLiveQA() {
        LiveQAChecker.includeThursdayAsWorkday = false;
        LiveQAChecker.updateRemoteConfigRuntime(false, null, null, null, null);
    }

    @Test
    public void examZoneWindowsAndExtensions() {
        // The window is open now but its status is false, so the not-active message appears;
        // status outranks the times.
        exam(now - H, now + H, null, null, null, false);
        assertEquals("در حال حاضر انتخاب حوزه امتحانی فعال نیست.", text(R.id.dialogMessage));

        // Both ranges lie ahead, so the status title is shown and the message gives each range in
        // Tehran wall time: now + H is 11:30, now + 2 H is 12:30, and the extension runs from
        // 13:30 to 14:30.
        exam(now + H, now + 2 * H, now + 3 * H, now + 4 * H, null, true);
        assertEquals("وضعیت انتخاب حوزه امتحان کتبی", text(R.id.dialogTitle));
        assertEquals("طلبه گرامی،\nانتخاب حوزه امتحان کتبی شما از تاریخ 1404/03/14 ساعت 11:30 تا تاریخ 1404/03/14 ساعت 12:30 فعال خواهد بود.\n\n"
                + "تمدید انتخاب حوزه امتحان کتبی از تاریخ 1404/03/14 ساعت 13:30 تا تاریخ 1404/03/14 ساعت 14:30 خواهد بود.\n",
                text(R.id.dialogMessage));

        // A one-element array lets the lambda set a flag it can otherwise not assign.
        boolean[] opened = {false};
        // The main window has passed and the extension is open now, so the start title appears and
        // OK runs the callback.
        ExamZoneHelper.evaluateAndAct(activity, new ExamZoneHelper.Window(now - 2 * H, now - H, now - H / 2, now + H,
                null, true), ExamZoneHelper.ExamType.ORAL, () -> opened[0] = true);
        assertEquals("شروع انتخاب حوزه امتحان شفاهی", text(R.id.dialogTitle));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(opened[0]);

        // The extension ended an hour ago, so the message says the extension is over as well.
        exam(now - 3 * H, now - 2 * H, now - 2 * H, now - H, null, true);
        assertTrue(text(R.id.dialogMessage).contains("تمدید نیز به پایان رسیده است."));
        // The main window has passed and the extension starts at now + H, 11:30, which the message
        // names.
        exam(now - 3 * H, now - 2 * H, now + H, now + 2 * H, null, true);
        assertTrue(text(R.id.dialogMessage).contains("تمدید انتخاب حوزه امتحان کتبی از تاریخ 1404/03/14 ساعت 11:30"));
    }

    @Test
    public void courseRegistrationWindowsAndExtensions() {
        // The main window has passed and the extension is open, so the start title is shown.
        course(now - 3 * H, now - 2 * H, now - H, now + H, 1, true);
        assertEquals("شروع انتخاب واحد", text(R.id.dialogTitle));
        assertTrue(text(R.id.dialogMessage).startsWith("طلبه گرامی، انتخاب واحد سطح دو شما آغاز شده است."));

        course(now - 3 * H, now - 2 * H, now + H, now + 2 * H, 2, true);
        assertEquals("وضعیت انتخاب واحد", text(R.id.dialogTitle));
        assertTrue(text(R.id.dialogMessage).contains("تمدید انتخاب واحد از تاریخ 1404/03/14 ساعت 11:30 تا تاریخ 1404/03/14 ساعت 12:30 خواهد بود."));

        // Without extension times, a passed window's message says there is no extension.
        course(now - 3 * H, now - 2 * H, null, null, 2, true);
        assertTrue(text(R.id.dialogMessage).contains("تمدید هم نداریم."));
        // With status false, the description passed in becomes the message even though the window
        // is open.
        course(now - H, now + H, null, null, 1, false);
        assertEquals("بسته است", text(R.id.dialogMessage));
    }

    @Test
    public void liveQADaysAndHours() {
        // The default hours include 10:30 on a Wednesday.
        assertTrue(LiveQAChecker.canOpenNow(activity).ok); // Wednesday 10:30, default 10:00-11:00

        // Today's date in the holiday list blocks the class with a fixed reason.
        LiveQAChecker.updateRemoteConfigRuntime(false, null, "2025-06-01, 2025-06-04", null, null);
        assertEquals("امروز تعطیل رسمی است و پرسش‌وپاسخ برخط انجام نمی‌شود.", LiveQAChecker.canOpenNow(activity).reason);
        // A true first flag with a message closes the class today and shows that message.
        LiveQAChecker.updateRemoteConfigRuntime(true, "امروز بسته است", null, null, null);
        assertEquals("امروز بسته است", LiveQAChecker.canOpenNow(activity).reason);

        // 10:30 lies outside 9:00 to 10:30 because the end is exclusive, and the reason shows the
        // hours zero-padded.
        LiveQAChecker.updateRemoteConfigRuntime(false, null, null, "9:00", "10:30"); // the end is exclusive
        assertTrue(LiveQAChecker.canOpenNow(activity).reason.contains("09:00 تا 10:30"));
        // Seconds are accepted, and a start equal to now counts as open.
        LiveQAChecker.updateRemoteConfigRuntime(false, null, null, "10:30:00", "12:00");
        assertTrue(LiveQAChecker.canOpenNow(activity).ok);
        LiveQAChecker.updateRemoteConfigRuntime(false, null, null, "12:00", "11:00"); // reversed: the default
        assertTrue(LiveQAChecker.canOpenNow(activity).ok);

        // Thursday is closed unless includeThursdayAsWorkday is set; Friday stays closed even with
        // it set.
        MainActivityTest.pinTehranTime(activity, "2025-06-05T10:30:00"); // Thursday
        assertFalse(LiveQAChecker.canOpenNow(activity).ok);
        LiveQAChecker.includeThursdayAsWorkday = true;
        assertTrue(LiveQAChecker.canOpenNow(activity).ok);
        MainActivityTest.pinTehranTime(activity, "2025-06-06T10:30:00"); // Friday
        assertFalse(LiveQAChecker.canOpenNow(activity).ok);
    }

    @Test
    public void tehranTimeParsing() {
        // A bare number of seconds is scaled to milliseconds, while a millisecond value with
        // surrounding spaces is trimmed and kept as it is.
        assertEquals(1_700_000_000_000L, TehranTime.parseToUtc("1700000000"));
        assertEquals(1_700_000_000_123L, TehranTime.parseToUtc(" 1700000000123 "));
        // A trailing Z marks the time as UTC.
        assertEquals(1_735_726_830_000L, TehranTime.parseToUtc("2025-01-01T10:20:30Z"));
        long utc = 1_749_020_400_000L; // 2025-06-04T07:00:00Z = 10:30 in Tehran (+03:30)
        // Without a zone the time is read as Tehran local; the space or T separator, the optional
        // seconds and a fraction all give the same instant, and .500 adds 500 ms.
        assertEquals(utc, TehranTime.parseToUtc("2025-06-04 10:30"));
        assertEquals(utc, TehranTime.parseToUtc("2025-06-04 10:30:00"));
        assertEquals(utc, TehranTime.parseToUtc("2025-06-04T10:30:00"));
        assertEquals(utc + 500, TehranTime.parseToUtc("2025-06-04T10:30:00.500"));
        // A slash date and a blank string give null from the OrNull variant rather than throwing.
        assertNull(TehranTime.parseToUtcOrNull("1404/03/14"));
        assertNull(TehranTime.parseToUtcOrNull(" "));
        try {
            // An explicit offset other than Z is refused with IllegalArgumentException.
            TehranTime.parseToUtc("2025-06-04T10:30+03:30");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Always the written exam type, with no callback to run on OK.
     */
    private void exam(long start, long end, Long extStart, Long extEnd, String description, boolean status) {
        ExamZoneHelper.evaluateAndAct(activity, new ExamZoneHelper.Window(start, end, extStart, extEnd, description, status),
                ExamZoneHelper.ExamType.WRITTEN, null);
    }

    /**
     * A false status also supplies the closed description that the message must show.
     */
    private void course(long start, long end, Long extStart, Long extEnd, int level, boolean status) {
        CourseRegHelper.evaluateAndAct(activity, new CourseRegHelper.Window(start, end, extStart, extEnd, level,
                status ? null : "بسته است", status), null);
    }

    private static String text(int id) {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }
}
