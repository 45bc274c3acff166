/*
 * Runs a foreground service that shows a small draggable overlay button above other apps. A tap
 * opens GesturePanelActivity. A drag moves the button, and on release it snaps to the nearer side
 * edge and its position is stored under bubble_x and bubble_y. A main-thread Runnable polls
 * CaptureService.isRecording every 500 ms to recolor the button. The static active field lets
 * other classes reach the running instance, for example to call setPanelVisible.
 */
package me.pocket.capture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

public class BubbleService extends Service {
    /**
     * Set only after the overlay view has been added. onDestroy clears it only if it still points
     * at this instance.
     */
    static volatile BubbleService active;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself only while bubble is non-null. onDestroy nulls bubble and removes pending
     * callbacks, which ends the loop.
     */
    private final Runnable status = new Runnable() { public void run() {
        if (bubble != null) {
            boolean now = CaptureService.isRecording();
            bubble.setImageTintList(ColorStateList.valueOf(now ? 0xffb4443d : Ui.ACCENT));
            bubble.setContentDescription(now ? "正在录音，点击打开面板" : "随身记录，点击展开，拖动吸边");
            handler.postDelayed(this, 500);
        }
    }};

    private WindowManager windows;
    private WindowManager.LayoutParams params;
    private ImageView bubble;
    /**
     * Raw pointer position and window position captured at ACTION_DOWN; each drag step is measured
     * from them.
     */
    private float touchX, touchY;
    private int originX, originY;
    private boolean dragged;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The close action comes from the notification button built below.
        if (intent != null && "close".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        // Without the overlay permission the window cannot be added, so the service stops instead.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return START_NOT_STICKY; }
        // Later start commands while the button exists do nothing, so only one button is ever
        // added per instance.
        if (bubble != null) return START_NOT_STICKY;
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("bubble", "悬浮按钮", NotificationManager.IMPORTANCE_LOW));
            PendingIntent close = PendingIntent.getService(this, 20,
                    new Intent(this, BubbleService.class).setAction("close"), PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new Notification.Builder(this, "bubble")
                    .setSmallIcon(R.drawable.ic_wave).setContentTitle("随身记录悬浮按钮")
                    .setContentText("点击按钮展开面板，拖动可吸边")
                    .addAction(new Notification.Action.Builder(null, "关闭悬浮按钮", close).build()).build();
            // The special-use foreground type is passed only on API 34 and above; older versions
            // get 0.
            int fgs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
            // Notification id 2 is distinct from the id 1 that CaptureService uses, so the two
            // notifications do not replace each other.
            startForeground(2, notification, fgs);
        windows = getSystemService(WindowManager.class);
        int size = Ui.dp(this, 44);
        // FLAG_NOT_FOCUSABLE leaves key input to the window underneath. FLAG_LAYOUT_NO_LIMITS lets
        // the button hang partly off screen as clamp allows.
        params = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = Ui.prefs(this).getInt("bubble_x", 0);
        params.y = Ui.prefs(this).getInt("bubble_y", Ui.dp(this, 220));
        bubble = new ImageView(this);
        bubble.setImageResource(R.drawable.ic_edge_signal);
        bubble.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bubble.setImageAlpha(0xa6);
        bubble.setContentDescription("随身记录，点击展开，拖动吸边");
        bubble.setOnClickListener(view -> openPanel());
        // The listener returns true for every event, so a tap reaches openPanel only through the
        // explicit performClick on ACTION_UP.
        bubble.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchX = event.getRawX(); touchY = event.getRawY();
                    originX = params.x; originY = params.y; dragged = false; return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - touchX, dy = event.getRawY() - touchY;
                    // A drag starts once the total movement exceeds the touch slop. It then stays
                    // a drag until the next ACTION_DOWN, and smaller movements still count as a
                    // tap.
                    if (Math.hypot(dx, dy) > ViewConfiguration.get(this).getScaledTouchSlop()) dragged = true;
                    // The position is origin plus total delta rather than a sum of small steps, so
                    // truncation does not build up. There is no snapping during the drag.
                    if (dragged) { params.x = originX + (int) dx; params.y = originY + (int) dy; clamp(false); update(); }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragged) { clamp(true); update(); save(); } else view.performClick(); return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture still snaps and saves, even if nothing was dragged.
                    clamp(true); update(); save(); return true;
            }
            return true;
        });
        // Clamped before adding, so a position saved on a different screen size still lands on
        // screen.
        clamp(true);
        windows.addView(bubble, params);
        active = this;
        handler.post(status);
        Ui.event(this, "悬浮按钮已开启");
        } catch (RuntimeException exception) {
            Ui.message(this, "悬浮按钮启动失败：" + exception.getMessage());
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    void setPanelVisible(boolean visible) {
        // The button is hidden (GONE) while the panel is visible and shown again otherwise.
        if (bubble != null) bubble.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void openPanel() {
        try {
            // NEW_TASK is needed because the start comes from a Service context. SINGLE_TOP reuses
            // a panel already on top.
            startActivity(new Intent(this, GesturePanelActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION));
        } catch (RuntimeException exception) {
            Ui.message(this, "面板未能打开，请从随身记录打开");
        }
    }

    // Keeps the bubble on screen; half of it may hang past the left or right edge, and snapping pushes it to the nearer side.
    private void clamp(boolean snap) {
        // Example with params.width 132 and a screen 1080 wide: peek is 66, minX is -66 and maxX
        // is 1014, so the snap midpoint is 474. An x of 500 snaps to 1014 and an x of 400 snaps to
        // -66. The Math.max(0, …) guards keep the ranges valid on very small windows.
        Rect bounds = windows.getCurrentWindowMetrics().getBounds();
        int peek = params.width / 2, minX = -peek;
        int maxX = Math.max(0, bounds.width() - params.width + peek);
        // A strip of Ui.dp(this, 48) is kept free at the bottom.
        int maxY = Math.max(0, bounds.height() - params.height - Ui.dp(this, 48));
        params.x = Math.max(minX, Math.min(maxX, params.x));
        params.y = Math.max(0, Math.min(maxY, params.y));
        if (snap) params.x = params.x < (minX + maxX) / 2 ? minX : maxX;
    }

    private void update() {
        // If the window can no longer be updated, the service stops rather than keep a detached
        // button.
        try { windows.updateViewLayout(bubble, params); } catch (RuntimeException exception) { stopSelf(); }
    }

    private void save() { Ui.prefs(this).edit().putInt("bubble_x", params.x).putInt("bubble_y", params.y).apply(); }

    /**
     * After rotation or a size change the old position may be out of bounds, so the button is
     * re-clamped and snapped.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bubble != null) { clamp(true); update(); }
    }

    @Override public void onDestroy() {
        // Dropping all callbacks stops the status polling loop.
        handler.removeCallbacksAndMessages(null);
        if (bubble != null) {
            try { windows.removeViewImmediate(bubble); } catch (RuntimeException ignored) {}
            bubble = null;
        }
        if (active == this) active = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
