/*
 * Intercepts raw touches through the accessibility touch-interaction controller, recognizes
 * two-finger swipes and runs a configured action for each, and hands every other touch back to the
 * system. onServiceConnected requests touch exploration and registers this object as the
 * controller callback after a short delay. onMotionEvent then feeds each event to touch(), which
 * follows one gesture from ACTION_DOWN to ACTION_UP using the shared fields and main-looper
 * timers. Short taps are re-injected by replayTap, other input goes through delegate(), and
 * recognized swipes reach execute(). exit() undoes the registration and disables the service.
 */
package me.pocket.capture;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.accessibilityservice.TouchInteractionController;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public class GlobalGestureService extends AccessibilityService implements TouchInteractionController.Callback {
    /**
     * Set only after callback registration succeeds and cleared in exit and onDestroy; volatile so
     * other threads read the current instance.
     */
    static volatile GlobalGestureService active;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TouchInteractionController controller;
    /**
     * Pixels are divided by density so thresholds are in dp; at density 3, 8 dp is 24 px.
     */
    private float density;
    private float downX;
    private float downY;
    private float x0;
    private float y0;
    private float x1;
    private float y1;
    private int id0;
    private int id1;
    private long downAt;
    private float initialDistance;
    private String candidate;
    private boolean multi;
    private boolean three;
    private boolean delegated;
    private boolean replaying;
    private boolean cancelled;

    /**
     * If one finger stays down 100 ms with no second pointer, the stream is delegated, so ordinary
     * presses and long presses keep working.
     */
    private final Runnable delegateTimeout = this::delegate;
    /**
     * Fires 1200 ms after a third finger lands; any ACTION_POINTER_UP removes it first, so all
     * three fingers must stay down.
     */
    private final Runnable escape = () -> {
        if (three && !delegated) exit("三指长按退出");
    };
    /**
     * Two fingers held 1600 ms without a third are delegated, the same limit ACTION_UP applies to
     * swipes.
     */
    private final Runnable multiTimeout = () -> {
        if (!three) delegate();
    };

    @Override
    protected void onServiceConnected() {
        // Refuse to take over touch while another touch-exploration service is running.
        for (AccessibilityServiceInfo info : getSystemService(AccessibilityManager.class)
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            // Compares package names so this service does not count itself; any other enabled
            // service requesting touch exploration stops setup.
            if (!info.getResolveInfo().serviceInfo.packageName.equals(getPackageName()) && (info.flags & AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE) != 0) {
                Ui.event(this, "已有读屏服务，未接管触摸");
                Ui.message(this, "请勿同时运行其他读屏服务；本次已退出");
                disableSelf();
                return;
            }
        }
        density = getResources().getDisplayMetrics().density;
        try {
            AccessibilityServiceInfo info = getServiceInfo();
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
            setServiceInfo(info);
            controller = getTouchInteractionController(Display.DEFAULT_DISPLAY);
            // Registration runs 250 ms later and rechecks controller, because exit may have
            // cleared it in the meantime.
            handler.postDelayed(() -> {
                if (controller == null) return;
                try {
                    controller.registerCallback(getMainExecutor(), this);
                    active = this;
                    Ui.event(this, "全局手势已启用；三指按住 1.2 秒退出");
                } catch (RuntimeException ignored) {
                    exit("触摸回调注册失败，已退出");
                }
            }, 250L);
        } catch (RuntimeException e) {
            exit("设备不支持触摸控制，已退出");
        }
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() { exit("系统中断，已退出手势"); }

    @Override public void onStateChanged(int state) {
        // STATE_CLEAR means no touch is in progress, so timers left from the last gesture are
        // dropped.
        if (state == TouchInteractionController.STATE_CLEAR) cancelTimers();
    }

    private void cancelTimers() {
        handler.removeCallbacks(delegateTimeout);
        handler.removeCallbacks(escape);
        handler.removeCallbacks(multiTimeout);
    }

    // Hands the current touch stream back to the system.
    private void delegate() {
        // Repeated calls in one gesture return here; delegated is set even when the state is not
        // STATE_TOUCH_INTERACTING, so touch() still ignores the rest of the stream.
        if (delegated || controller == null) return;
        cancelTimers();
        delegated = true;
        candidate = null;
        try {
            if (controller.getState() == TouchInteractionController.STATE_TOUCH_INTERACTING) controller.requestDelegating();
        } catch (RuntimeException e) {
            exit("触摸委托失败，已退出");
        }
    }

    @Override
    public void onMotionEvent(MotionEvent e) {
        // Every raw event reads and rewrites this counter in preferences.
        Ui.prefs(this).edit().putInt("raw_touch_count", Ui.prefs(this).getInt("raw_touch_count", 0) + 1).apply();
        try {
            // Any RuntimeException during recognition calls exit, which clears the
            // touch-exploration flag.
            touch(e);
        } catch (RuntimeException ex) {
            Log.e("PocketGesture", "Touch controller failed", ex);
            exit("手势异常，已恢复普通触摸");
        }
    }

    private void touch(MotionEvent e) {
        int action = e.getActionMasked();
        if (Ui.prefs(this).getBoolean("practice_only", false))
            Log.d("PocketGesture", "event=" + MotionEvent.actionToString(e.getAction()) +
                    " pointers=" + e.getPointerCount() + " delegated=" + delegated + " state=" + controller.getState() + " candidate=" + candidate);
        if (action == MotionEvent.ACTION_DOWN) {
            cancelTimers();
            // Per-gesture state is reset here and nowhere else.
            delegated = false; multi = false; three = false; cancelled = false; candidate = null;
            downAt = e.getEventTime(); downX = e.getX(); downY = e.getY(); id0 = e.getPointerId(0);
            // replaying stays true while replayTap's gesture is pending, so a down arriving then
            // is delegated instead of recognized again; a locked keyguard is delegated the same
            // way.
            if (replaying || getSystemService(KeyguardManager.class).isKeyguardLocked()) delegate();
            else handler.postDelayed(delegateTimeout, 100L);
            return;
        }
        // Once delegated, events are ignored until the next ACTION_DOWN.
        if (delegated) return;
        // cancelled keeps the later ACTION_UP from replaying a tap or running an action.
        if (action == MotionEvent.ACTION_CANCEL) { cancelTimers(); cancelled = true; return; }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            handler.removeCallbacks(delegateTimeout);
            if (e.getPointerCount() == 2) {
                multi = true; id0 = e.getPointerId(0); id1 = e.getPointerId(1);
                x0 = e.getX(0); y0 = e.getY(0); x1 = e.getX(1); y1 = e.getY(1);
                // Example: pointers 300 px apart at density 3 give an initialDistance of 100 dp.
                initialDistance = (float) Math.hypot(x1 - x0, y1 - y0) / density;
                handler.postDelayed(multiTimeout, 1600L);
            } else if (e.getPointerCount() == 3) {
                // A third finger clears any swipe and stops multiTimeout, so only escape can end
                // this gesture.
                three = true; candidate = null; handler.removeCallbacks(multiTimeout);
                handler.postDelayed(escape, 1200L);
            } else delegate();
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (three) return;
            if (!multi) {
                // A single finger moving more than 8 dp is a drag or scroll and goes to the
                // system.
                if (Math.hypot(e.getX() - downX, e.getY() - downY) > 8f * density) delegate();
                return;
            }
            // Pointers are looked up by id because indices shift when other fingers lift.
            int i0 = e.findPointerIndex(id0), i1 = e.findPointerIndex(id1);
            if (i0 < 0 || i1 < 0) return;
            float distance = (float) Math.hypot(e.getX(i1) - e.getX(i0), e.getY(i1) - e.getY(i0)) / density;
            // When SwipeClassifier.pinch reports a pinch from the start and current spacing, the
            // gesture is delegated instead of classified.
            if (SwipeClassifier.pinch(initialDistance, distance)) { delegate(); return; }
            // Recomputed on every move from each pointer's dp displacement, so the value at
            // ACTION_UP wins and may be null.
            candidate = SwipeClassifier.direction(
                    (e.getX(i0) - x0) / density, (e.getY(i0) - y0) / density,
                    (e.getX(i1) - x1) / density, (e.getY(i1) - y1) / density);
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            handler.removeCallbacks(escape);
        } else if (action == MotionEvent.ACTION_UP) {
            cancelTimers();
            // Three-finger gestures never run an action, even when escape did not fire.
            if (cancelled || three) return;
            // A single-finger gesture reaching this point moved under 8 dp within 100 ms, so it is
            // replayed as a tap.
            if (multi) {
                // The swipe must finish within 1600 ms of the first down; execute is posted so it
                // runs after touch() returns.
                if (candidate != null && e.getEventTime() - downAt < 1600L) {
                    String value = candidate;
                    handler.post(() -> execute(value));
                }
            } else replayTap();
        }
    }

    // Re-injects a single tap at the original down position.
    private void replayTap() {
        // A one-point path lasting 35 ms acts as a tap at the original down position.
        Path p = new Path(); p.moveTo(downX, downY); replaying = true;
        boolean accepted = dispatchGesture(new GestureDescription.Builder().addStroke(new GestureDescription.StrokeDescription(p, 0, 35)).build(), new GestureResultCallback() {
            @Override public void onCompleted(GestureDescription g) { replaying = false; }
            @Override public void onCancelled(GestureDescription g) { replaying = false; }
        }, handler);
        // If the system refuses the gesture, replaying is cleared and the service exits.
        if (!accepted) { replaying = false; exit("点击转交失败，已退出手势"); }
    }

    void execute(String direction) {
        // Default mapping when no preference is stored: up 0, down 1, left 2, anything else 3;
        // "right" with no stored value gives 3, Back.
        int fallback = "up".equals(direction) ? 0 : "down".equals(direction) ? 1 : "left".equals(direction) ? 2 : 3;
        int action = Ui.prefs(this).getInt("global_" + direction, fallback);
        // The index is clamped only for the label; the switch uses the raw value, so out-of-range
        // values reach default and just vibrate.
        Ui.event(this, "双指" + direction + " → " + Ui.ACTIONS[Math.max(0, Math.min(action, Ui.ACTIONS.length - 1))]);
        Ui.prefs(this).edit().putInt("gesture_count", Ui.prefs(this).getInt("gesture_count", 0) + 1).apply();
        Log.i("PocketGesture", "recognized=" + direction + " action=" + action);
        // In practice mode a recognized swipe only vibrates.
        if (Ui.prefs(this).getBoolean("practice_only", false)) { buzz(); return; }
        switch (action) {
            // Action 0 toggles: it stops an active recording, otherwise it launches recording.
            case 0 -> { if (CaptureService.isRecording()) startService(new Intent(this, CaptureService.class).setAction("stop")); else Ui.launch(this, "record"); }
            case 1 -> Ui.launch(this, "text");
            case 2 -> Ui.launch(this, "panel");
            case 3 -> systemAction(AccessibilityService.GLOBAL_ACTION_BACK);
            case 4 -> systemAction(AccessibilityService.GLOBAL_ACTION_HOME);
            case 5 -> systemAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
            default -> buzz();
        }
    }

    private void systemAction(int action) {
        // Vibration confirms only a global action the system accepted.
        if (performGlobalAction(action)) buzz(); else Ui.event(this, "系统动作未执行");
    }

    private void buzz() {
        // One 90 ms pulse at amplitude 180 of 255, tagged as accessibility feedback.
        getSystemService(Vibrator.class).vibrate(VibrationEffect.createOneShot(90, 180),
                new VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_ACCESSIBILITY).build());
    }

    void exit(String reason) {
        // Clears every pending runnable, including a posted execute.
        handler.removeCallbacksAndMessages(null);
        Ui.event(this, reason);
        if (controller != null) { controller.unregisterAllCallbacks(); controller = null; }
        if (active == this) active = null;
        AccessibilityServiceInfo info = getServiceInfo();
        // Clears the touch-exploration flag before disabling, so normal touch handling resumes.
        if (info != null) { info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE; setServiceInfo(info); }
        disableSelf();
        buzz();
    }

    /**
     * Same cleanup as exit, without the message, the vibration or disableSelf.
     */
    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (controller != null) { controller.unregisterAllCallbacks(); controller = null; }
        if (active == this) active = null;
        super.onDestroy();
    }
}
