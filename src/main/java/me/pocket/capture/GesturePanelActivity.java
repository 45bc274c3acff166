/*
 * Shows a small dimmed floating panel where the user starts capture actions, either by swiping on
 * a gesture pad or by tapping buttons, and both paths end in ActionRouter.execute. While the panel
 * is resumed, the refresh runnable re-reads CaptureService.isRecording every 500 ms and rewrites
 * the status line and the record button label. onResume and onPause tell BubbleService.active,
 * when it is set, whether the panel is showing. Pad measures a one-finger drag from its down point
 * in dp and asks SwipeClassifier for a direction. It previews the mapped action while the finger
 * moves and runs it on release.
 */
package me.pocket.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class GesturePanelActivity extends Activity {
    /**
     * Runs on the main looper, so refresh may touch views directly; this handler carries nothing
     * but refresh, which is why onPause can clear it wholesale.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView state;
    private Button record;
    /**
     * Re-posts itself every 500 ms; onResume starts it after onCreate has assigned state and
     * record, and onPause stops it.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            boolean recording = CaptureService.isRecording();
            state.setText(recording ? "●  正在录音 · 点下方按钮停止保存" : "随手一划，留住灵感");
            state.setTextColor(recording ? 0xffb4443d : Ui.MUTED);
            record.setText(recording ? "停止并保存" : "开始录音");
            handler.postDelayed(this, 500);
        }
    };

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // A transparent window background with a light dim leaves only the scroll view's rounded
        // shape visible over the screen behind.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setDimAmount(0.12f);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout root = Ui.column(this);
        scroll.setBackground(Ui.shape(this, 0xf7f7faf9, 28));
        // Clipping to the outline keeps child views inside the background's rounded corners.
        scroll.setClipToOutline(true);
        scroll.addView(root);
        setContentView(scroll);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header);
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        header.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Ui.text(text, "随身记录", 24);
        Ui.text(text, "QUICK CAPTURE", 10).setLetterSpacing(.18f);
        Button close = Ui.button(header, "×", this::finish);
        close.setTextSize(26);
        close.setContentDescription("关闭面板");
        close.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));

        // Starts empty; the first refresh run fills it.
        state = Ui.text(root, "", 13);
        Pad pad = new Pad();
        // The pad spans the full width at a fixed height, given as Ui.dp(this, 286), that onDraw's
        // edge offsets are placed against.
        LinearLayout.LayoutParams padParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 286));
        padParams.topMargin = Ui.dp(this, 12);
        padParams.bottomMargin = Ui.dp(this, 12);
        root.addView(pad, padParams);
        Ui.text(root, "从中心向任一方向划动，松手执行", 13).setGravity(Gravity.CENTER);

        LinearLayout shortcuts = new LinearLayout(this);
        root.addView(shortcuts);
        LinearLayout recordSlot = new LinearLayout(this), textSlot = new LinearLayout(this);
        shortcuts.addView(recordSlot, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        gap.leftMargin = Ui.dp(this, 10);
        shortcuts.addView(textSlot, gap);
        // Routes action 0, the same number Pad.name labels as record or stop, and refresh
        // overwrites this label to match the recording state.
        record = Ui.button(recordSlot, "开始录音", () -> ActionRouter.execute(this, 0));
        Ui.primary(record);
        Ui.button(textSlot, "写下想法", () -> ActionRouter.execute(this, 1));
        Ui.button(root, "查看记录", () -> ActionRouter.execute(this, 2));
        // Stops BubbleService before finishing, so the panel closes along with the service.
        Button hide = Ui.button(root, "隐藏悬浮按钮", () -> {
            stopService(new Intent(this, BubbleService.class));
            finish();
        });
        hide.setBackgroundColor(Color.TRANSPARENT);
        hide.setTextColor(Ui.MUTED);
        hide.setTextSize(13);
        setFinishOnTouchOutside(true);
        // Window size is the smaller of a share of the current bounds and a fixed cap in each
        // axis. For example, a 1080-wide bounds gives (int)(1080 * 0.92) = 993, and the width is
        // the lesser of 993 and Ui.dp(this, 440).
        Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
        getWindow().setLayout(Math.min((int) (bounds.width() * 0.92), Ui.dp(this, 440)),
            Math.min((int) (bounds.height() * 0.82), Ui.dp(this, 620)));
    }

    @Override public void onResume() {
        super.onResume();
        // active can be null when the bubble service is not running, hence the guard.
        if (BubbleService.active != null) BubbleService.active.setPanelVisible(true);
        handler.post(refresh);
    }

    @Override public void onPause() {
        // Passing null removes every pending callback, which ends the refresh loop while the panel
        // is paused.
        handler.removeCallbacksAndMessages(null);
        if (BubbleService.active != null) BubbleService.active.setPanelVisible(false);
        super.onPause();
    }

    /**
     * Keeps the gesture's start point, the drawn trail, a flag set once a second finger appears,
     * and the direction whose action onDraw previews.
     */
    private class Pad extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path path = new Path();
        float x, y;
        private boolean invalid;
        String direction;

        Pad() {
            super(GesturePanelActivity.this);
            setContentDescription("手势区域，上下左右划动；也可使用下方动作按钮");
            setBackground(Ui.shape(getContext(), 0xffeaf2ef, 22));
            setClipToOutline(true);
        }

        private float dp(float v) { return Ui.dp(getContext(), v); }
        /**
         * Converts size by scaledDensity and centres the text horizontally on x; y is the
         * baseline. For example, size 14 at scaledDensity 3 gives 42 px.
         */
        private void text(Canvas c, String s, float x, float y, int color, int size) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(color);
            paint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
            paint.setTextAlign(Paint.Align.CENTER);
            c.drawText(s, x, y, paint);
        }
        /**
         * The label follows the mapped action, not the key: 0 depends on recording state, 1 and 2
         * have fixed labels, and any other value falls to the last label.
         */
        private String name(String key) {
            int action = ActionRouter.mapping(GesturePanelActivity.this, key);
            return action == 0 ? (CaptureService.isRecording() ? "停止录音" : "录音")
                : action == 1 ? "文字" : action == 2 ? "记录" : "收起";
        }

        /**
         * The shared paint is restyled before each group, because the previous group leaves its
         * style, colour and stroke width behind.
         */
        @Override protected void onDraw(Canvas c) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xffd3e3dc); paint.setStrokeWidth(dp(1));
            c.drawCircle(cx, cy, dp(54), paint); c.drawCircle(cx, cy, dp(66), paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
            c.drawCircle(cx, cy, dp(42), paint);
            Drawable icon = getDrawable(R.drawable.ic_wave);
            icon.setBounds((int)(cx - dp(29)),(int)(cy - dp(29)),(int)(cx + dp(29)),(int)(cy + dp(29)));
            icon.draw(c);
            text(c, "↑", cx, dp(31), Ui.ACCENT, 22); text(c, name("up"), cx, dp(55), Ui.INK, 14);
            text(c, "↓", cx, getHeight() - dp(37), Ui.ACCENT, 22); text(c, name("down"), cx, getHeight() - dp(14), Ui.INK, 14);
            text(c, "←", dp(32), cy - dp(3), Ui.ACCENT, 22); text(c, name("left"), dp(32), cy + dp(22), Ui.INK, 13);
            text(c, "→", getWidth() - dp(32), cy - dp(3), Ui.ACCENT, 22); text(c, name("right"), getWidth() - dp(32), cy + dp(22), Ui.INK, 13);
            // The trail is drawn after the labels so it lies on top of them.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(4)); paint.setColor(0xb021695e); c.drawPath(path, paint);
            if (direction != null) text(c, "松手 · " + name(direction), cx, cy + dp(91), Ui.ACCENT, 13);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Keeps the enclosing ScrollView from taking a vertical swipe as a scroll; this is
                // released on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                x = e.getX(); y = e.getY(); invalid = false; direction = null;
                path.reset(); path.moveTo(x, y); invalidate(); return true;
            }
            // Once set, the flag holds until the next down, so a gesture that ever had two
            // pointers runs no action.
            if (e.getPointerCount() > 1) invalid = true;
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                path.lineTo(e.getX(), e.getY());
                float density = getResources().getDisplayMetrics().density;
                // Dividing by density turns pixels into dp, keeping SwipeClassifier's result
                // independent of screen density. For example, 300 px at density 3 gives 100 dp.
                float dx = (e.getX()-x)/density, dy = (e.getY()-y)/density;
                direction = invalid ? null : SwipeClassifier.direction(dx, dy, dx, dy);
                invalidate(); return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                direction = null; path.reset(); getParent().requestDisallowInterceptTouchEvent(false); invalidate(); return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                getParent().requestDisallowInterceptTouchEvent(false);
                float density = getResources().getDisplayMetrics().density;
                float dx = (e.getX()-x)/density, dy = (e.getY()-y)/density;
                // The direction is re-derived from the release point rather than taken from the
                // last move.
                String dir = SwipeClassifier.direction(dx, dy, dx, dy);
                // On a valid swipe the trail and hint stay drawn while the action runs; otherwise
                // the pad clears and reports a click.
                if (!invalid && dir != null) {
                    performHapticFeedback(HapticFeedbackConstants.CONFIRM);
                    ActionRouter.execute(GesturePanelActivity.this, ActionRouter.mapping(GesturePanelActivity.this, dir));
                } else { direction = null; path.reset(); invalidate(); performClick(); }
                return true;
            }
            // Any other event, such as a second pointer going down, is consumed so the gesture
            // stays with the pad.
            return true;
        }

        /**
         * Returns true so a release without a direction counts as a handled click.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
