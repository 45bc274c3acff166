/*
 * Tests GesturePanelActivity, the mapping tab and the pieces behind them: ActionRouter's
 * per-direction choices stored in preferences, swipes on the panel's pad, the panel's buttons,
 * external action dispatch and SwipeClassifier's thresholds. Swipes are sent as raw events to the
 * pad, which is found by its content description. Posted work is run before each result is read.
 * Most checks look at the next started activity or service and whether the panel finished.
 */
package me.pocket.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private View pad(Activity panel) {
        for (View view : Views.all(panel, View.class))
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith("手势区域")) return view;
        // Fails the test outright when the panel has no pad.
        throw new AssertionError("no pad");
    }

    /** One finger from the pad's centre by (dx, dy); a second finger joins when twoFingers. */
    private void swipe(View pad, float dx, float dy, boolean twoFingers) {
        // Starts at the pad's centre, so dx and dy measure the whole swipe.
        float x = pad.getWidth() / 2f, y = pad.getHeight() / 2f;
        pad.dispatchTouchEvent(Views.event(0, MotionEvent.ACTION_DOWN, x, y));
        // The second finger goes down 10 ms in, so the move and lift that follow belong to a
        // two-finger stream.
        if (twoFingers) pad.dispatchTouchEvent(Views.event(10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + dx, y + dy, x, y));
        pad.dispatchTouchEvent(Views.event(50, MotionEvent.ACTION_MOVE, x + dx, y + dy));
        pad.dispatchTouchEvent(Views.event(100, MotionEvent.ACTION_UP, x + dx, y + dy));
        ShadowLooper.idleMainLooper();
    }

    private static List<Integer> mappings(Activity activity) {
        // Read in the order up, down, left, right, matching the four spinners on the mapping tab.
        return List.of(ActionRouter.mapping(activity, "up"), ActionRouter.mapping(activity, "down"),
                ActionRouter.mapping(activity, "left"), ActionRouter.mapping(activity, "right"));
    }

    private Activity panel() {
        return Robolectric.buildActivity(GesturePanelActivity.class).setup().get();
    }

    @Test
    public void mappingTabStoresChoicesThatRouterReads() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing stored, each direction maps to its own position, 0 to 3.
        assertEquals(List.of(0, 1, 2, 3), mappings(main));
        Views.tap(main, "手势");
        List<Spinner> spinners = Views.all(main, Spinner.class);
        assertEquals(4, spinners.size());
        // Reversing the selections stores up as 3 and so on, and the router reads them straight
        // back.
        for (int i = 0; i < 4; i++) spinners.get(i).setSelection(3 - i);
        ShadowLooper.idleMainLooper();
        assertEquals(3, Ui.prefs(app).getInt("panel_up", -1));
        assertEquals(List.of(3, 2, 1, 0), mappings(main));

        // Out-of-range stored values, 4 and -1, fall back to each direction's default, 0 and 1.
        Ui.prefs(app).edit().putInt("panel_up", 4).putInt("panel_down", -1).commit();
        assertEquals(0, ActionRouter.mapping(main, "up"));
        assertEquals(1, ActionRouter.mapping(main, "down"));
    }

    @Test
    public void swipesOnPadRunMappedActions() {
        Activity panel = panel();
        List<String> drawn = new ArrayList<>();
        // A canvas that only records drawText calls shows which labels the pad draws for the four
        // directions.
        pad(panel).draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
        });
        assertTrue(drawn.containsAll(List.of("录音", "文字", "记录", "收起")));

        // A 120 px upward swipe starts capture in record mode and closes the panel.
        swipe(pad(panel), 0, -120, false);
        assertEquals("record", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(panel.isFinishing());
        panel = panel();
        swipe(pad(panel), 0, 120, false);
        assertEquals("text", shadowOf(app).getNextStartedActivity().getAction());
        panel = panel();
        // Left opens the main screen and asks for the record list.
        swipe(pad(panel), -120, 0, false);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("show_records", false));
        panel = panel();
        swipe(pad(panel), 120, 0, false);
        // Right only closes the panel and starts nothing.
        assertTrue(panel.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shortMoveOrSecondFingerRunsNothing() {
        Activity panel = panel();
        // 30 px is too short to count, and a swipe joined by a second finger is ignored, so the
        // same panel stays open.
        swipe(pad(panel), 0, -30, false);
        swipe(pad(panel), 0, -120, true);
        assertFalse(panel.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void buttonsRunActionsAndFollowRecording() {
        Activity panel = panel();
        Views.tap(panel, "写下想法");
        assertEquals("text", shadowOf(app).getNextStartedActivity().getAction());
        Views.tap(panel(), "查看记录");
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("show_records", false));
        panel = panel();
        Views.tap(panel, "隐藏悬浮按钮");
        // Hiding the bubble stops BubbleService and closes the panel.
        assertEquals(BubbleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(panel.isFinishing());

        ServiceController<CaptureService> recorder = Robolectric.buildService(CaptureService.class,
                new Intent(app, CaptureService.class).setAction("record")).create().startCommand(0, 1);
        try {
            panel = panel();
            // While CaptureService records, the panel shows the recording line and offers a
            // stop-and-save button.
            assertTrue(Views.strings(panel).contains("●  正在录音 · 点下方按钮停止保存"));
            Views.tap(panel, "停止并保存");
            // The stop button sends the stop action straight to CaptureService.
            assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
        } finally {
            // Stopping in finally clears the recording state for the rest of the test, whatever
            // failed.
            recorder.withIntent(new Intent(app, CaptureService.class).setAction("stop")).startCommand(0, 2);
        }
        // With recording stopped, the button goes back to starting capture in record mode.
        Views.tap(panel(), "开始录音");
        assertEquals("record", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void dispatchExternalOnlyWhenHandlerSupportsAction() {
        Activity activity = panel();
        List<String> ran = new ArrayList<>();
        ActionRouter.ExternalAction handler = new ActionRouter.ExternalAction() {
            @Override public boolean supports(String action) { return action.equals("share"); }
            @Override public void execute(Activity a, String action) { ran.add(action); }
        };
        // A null handler and a handler that does not support the action both return false and run
        // nothing.
        assertFalse(ActionRouter.dispatchExternal(activity, "share", null));
        assertFalse(ActionRouter.dispatchExternal(activity, "print", handler));
        assertTrue(ActionRouter.dispatchExternal(activity, "share", handler));
        assertEquals(List.of("share"), ran);
    }

    @Test
    public void swipeClassifierThresholds() {
        // Argument pairs (10, -80) and (5, -120), both mostly upward, give up; (60, 0) and (90,
        // 10) give right.
        assertEquals("up", SwipeClassifier.direction(10, -80, 5, -120));
        assertEquals("right", SwipeClassifier.direction(60, 0, 90, 10));
        // A pair only 49 px long, pairs pointing different ways, and an equal 60 by 60 diagonal
        // all give null.
        assertNull(SwipeClassifier.direction(0, -49, 0, -120));
        assertNull(SwipeClassifier.direction(0, -80, 80, 0));
        assertNull(SwipeClassifier.direction(60, -60, 60, -60));
        // Growing from 200 by 44 is not a pinch, but by 45 is; from 50, growing by 22 is not, but
        // shrinking by 23 is.
        assertFalse(SwipeClassifier.pinch(200, 244));
        assertTrue(SwipeClassifier.pinch(200, 245));
        assertFalse(SwipeClassifier.pinch(50, 72));
        assertTrue(SwipeClassifier.pinch(50, 27));
    }
}
