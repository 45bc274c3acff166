/*
 * Checks PracticeActivity's counters: one tap, one long press and two scroll changes are shown on
 * the page and stored in preferences. The back button finishes the page, and a new page resets the
 * counts.
 */
package me.pocket.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {
    @Test
    public void countsTapsLongPressesAndScrolls() {
        Activity practice = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        Views.tap(practice, "普通单指点击测试");
        Views.find(practice, "普通单指点击测试").performLongClick();
        // The label's grandparent is the ScrollView holding the rows.
        ScrollView scroll = (ScrollView) Views.find(practice, "第 1 行 · 单指滑动测试").getParent().getParent();
        scroll.scrollTo(0, 40);
        // Scrolling down and back again counts as two scroll events.
        scroll.scrollTo(0, 0);
        // The summary is read after 350 ms of main-looper time, so posted updates have run.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        assertTrue(Views.strings(practice).contains("单击 1 · 长按 1 · 滑动事件 2\n暂无事件"));
        assertEquals(1, Ui.prefs(practice).getInt("practice_taps", 0));
        assertEquals(1, Ui.prefs(practice).getInt("practice_long", 0));
        assertEquals(2, Ui.prefs(practice).getInt("practice_scroll", 0));
        Views.tap(practice, "返回设置");
        assertTrue(practice.isFinishing());
        // A new practice page (as on a second smoke run) starts every count from zero.
        Robolectric.buildActivity(PracticeActivity.class).setup();
        assertEquals(0, Ui.prefs(practice).getInt("practice_long", 0));
        assertEquals(0, Ui.prefs(practice).getInt("practice_scroll", 0));
    }
}
