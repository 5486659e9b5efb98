/*
 * Unit checks for small helpers: the byte formatting in InsufficientSpaceException's message, the
 * code forms MyMusicFragment.verifyCode accepts, DateUtil.isToday at the edges of a day, and
 * ApiCompatHelper passing focus flags on to a view.
 */
package com.cyvoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;

import androidx.tracing.ApiCompatHelper;

import com.cyvoza.exception.InsufficientSpaceException;
import com.cyvoza.util.DateUtil;
import com.google.android.material.appbar.AppBarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void insufficientSpaceMessageFormatsBytes() {
        // The message uses binary units: 1536 = 1.5 × 1024 gives 1.5 KiB. With true,
        // humanReadableByteCount uses decimal units, so 1,500,000 gives 1.5 MB, and values under
        // one unit, like 999, stay in bytes.
        assertEquals("You need at least 100 MB of free space to save files. Your disk has 1.5 KiB of free space.",
                new InsufficientSpaceException(1536).getMessage());
        assertEquals("999 B", InsufficientSpaceException.humanReadableByteCount(999, false));
        assertEquals("1.5 MB", InsufficientSpaceException.humanReadableByteCount(1_500_000, true));
    }

    @Test
    public void verifyCodeAcceptsTheTrainingFormsOnly() {
        MyMusicFragment fragment = new MyMusicFragment();
        // The pairs mark the edges: M100 passes and M99 fails, a100000 passes and A100001 fails,
        // and bare 1000 and 10000 pass while 999 and 10001 fail. Letter case of the prefix does
        // not matter, and an empty code fails.
        for (String good : new String[]{"M100", "a100000", "AM500", "am100", "1000", "10000"}) {
            assertTrue(good, fragment.verifyCode(good));
        }
        for (String bad : new String[]{"M99", "A100001", "AMx", "999", "10001", "X1234", ""}) {
            assertFalse(bad, fragment.verifyCode(bad));
        }
    }

    @Test
    public void isTodayMeansTodaysCalendarDay() {
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);

        assertTrue(DateUtil.INSTANCE.isToday(new Date()));
        // The first millisecond of today counts. One millisecond earlier is yesterday, and the
        // same date a year back fails because the year differs.
        assertTrue(DateUtil.INSTANCE.isToday(startOfDay.getTime()));
        assertFalse(DateUtil.INSTANCE.isToday(new Date(startOfDay.getTimeInMillis() - 1)));
        startOfDay.add(Calendar.YEAR, -1);
        assertFalse(DateUtil.INSTANCE.isToday(startOfDay.getTime()));
    }

    @Test
    public void apiCompatHelperForwardsToAppBarLayout() {
        // The themed context supplies the app theme that this Material component expects when it
        // is built.
        AppBarLayout bar = new AppBarLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

        ApiCompatHelper.setKeyboardNavigationCluster(bar, true);
        ApiCompatHelper.setTouchscreenBlocksFocus(bar, false);

        assertTrue(bar.isKeyboardNavigationCluster());
        assertFalse(bar.getTouchscreenBlocksFocus());
    }
}
