/*
 * Drives the floating bubble end to end through Robolectric. The settings tab of the main activity
 * starts BubbleService, and the test then touches the view the service added to its window
 * manager. That checks clamping, dragging, edge snapping, the tap that opens GesturePanelActivity
 * and both ways of closing. Overlay permission is granted through ShadowSettings only in the
 * bubble test, so the first test sees the refusal path. A third test checks the card that requests
 * microphone and notification permission.
 */
package me.pocket.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BubbleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity settings() {
        // Builds and resumes MainActivity, then taps the tab by its label, so every test begins on
        // the settings page.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.tap(main, "设置");
        return main;
    }

    private static void touch(View view, int action, float x, float y) {
        // Both times are zero and there is one pointer, so each call is a bare single-finger event
        // sent straight to the view, not through a window.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void withoutOverlayPermissionSettingsScreenOpens() {
        Activity main = settings();
        Views.tap(main, "开启悬浮按钮");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("允许悬浮窗后，返回并点击开启。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bubbleShowsDragsSnapsOpensPanelAndCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        // A saved position far off screen checks that the service clamps it on start instead of
        // placing the bubble out of view.
        Ui.prefs(app).edit().putInt("bubble_x", 5000).putInt("bubble_y", 5000).commit();
        Activity main = settings();
        Views.tap(main, "开启悬浮按钮");
        ServiceController<BubbleService> service = Robolectric.buildService(BubbleService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertSame(service.get(), BubbleService.active);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("关闭悬浮按钮", notification.actions[0].title);
        // Picks the bubble out of the views the service added to its WindowManager; the first
        // ImageView found is taken as the bubble.
        View bubble = ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(WindowManager.class))).getViews().stream()
                .filter(view -> view instanceof ImageView).findFirst().get();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        // 320 x 470 px screen, 44 px bubble: x runs from -22 to 298, y up to 470 - 44 - 48.
        assertEquals(298, params.x);
        // With these limits the stored 5000 clamps to 298 across and to 470 - 44 - 48 = 378 down.
        assertEquals(378, params.y);

        // Lets posted main-thread work run for 500 ms before the status lines on the settings page
        // are read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(Views.strings(main).contains("●  悬浮入口已开启"));
        assertTrue(Views.strings(main).contains("最近事件：" + Ui.prefs(app).getString("last", "")));

        touch(bubble, MotionEvent.ACTION_DOWN, 300, 400);
        // Moving the finger by (-100, -100) moves the window by the same amount: 298 - 100 = 198
        // and 378 - 100 = 278.
        touch(bubble, MotionEvent.ACTION_MOVE, 200, 300);
        assertEquals(198, params.x);
        assertEquals(278, params.y);
        touch(bubble, MotionEvent.ACTION_UP, 200, 300);
        // On release x is stored as 298, so 198 snapped to the right edge, while y keeps its
        // dragged value of 278.
        assertEquals(298, Ui.prefs(app).getInt("bubble_x", 0));
        assertEquals(278, Ui.prefs(app).getInt("bubble_y", 0));
        touch(bubble, MotionEvent.ACTION_DOWN, 300, 400);
        // A -200 drag leaves x at 98; on release it snaps to the left edge, -22, where half the
        // bubble hangs off screen.
        touch(bubble, MotionEvent.ACTION_MOVE, 100, 400);
        touch(bubble, MotionEvent.ACTION_UP, 100, 400);
        assertEquals(-22, params.x);

        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of only 2 px by 1 px counts as a tap rather than a drag, so the panel activity is
        // started.
        touch(bubble, MotionEvent.ACTION_UP, 12, 11);
        assertEquals(GesturePanelActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ActivityController<GesturePanelActivity> panel = Robolectric.buildActivity(GesturePanelActivity.class).setup();
        // The bubble hides while the panel is resumed and reappears once the panel pauses.
        assertEquals(View.GONE, bubble.getVisibility());
        panel.pause();
        assertEquals(View.VISIBLE, bubble.getVisibility());

        Views.tap(main, "关闭悬浮按钮");
        assertEquals(BubbleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Delivers the notification's close action to the same service, which answers by stopping
        // itself.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // destroy() clears the static reference that the earlier assertSame checked.
        assertNull(BubbleService.active);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(Views.strings(main).contains("○  悬浮入口未开启"));
    }

    @Test
    public void permissionsCardRequestsAndShowsAnswer() {
        Activity main = settings();
        assertTrue(Views.strings(main).contains("麦克风：未允许。录音时保留系统麦克风提示。"));
        Views.tap(main, "管理录音与通知权限");
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(java.util.List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), java.util.List.of(asked));
        shadowOf(app).grantPermissions(asked);
        // The result is delivered by hand with request code 1, after both permissions are granted
        // in the shadow, so the card's recheck sees them.
        main.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(Views.strings(main).contains("麦克风：已允许。录音时保留系统麦克风提示。"));
    }
}
