package me.pocket.capture;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Practice screen that counts taps, long presses and scroll events, mirroring the three counters
 * to preferences.
 */
public class PracticeActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;
    private int taps;
    private int longPresses;
    private int moves;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Resets all three practice preferences on every creation, including recreation.
        Ui.prefs(this).edit().putInt("practice_taps", 0)
                .putInt("practice_long", 0).putInt("practice_scroll", 0).apply();
        LinearLayout root = Ui.column(this);
        root.setPadding(30, 100, 30, 60);
        setContentView(root);
        Ui.text(root, "全局手势练习", 25);
        Ui.text(root, "双指同时落下，上划录音，下划文字，左划面板，右划返回。三指长按退出。", 17);
        status = Ui.text(root, "等待触摸", 16);
        Button target = Ui.button(root, "普通单指点击测试", () -> {
            taps++;
            Ui.prefs(this).edit().putInt("practice_taps", taps).apply();
        });
        // Returning true consumes the long press, so no click is counted after it.
        target.setOnLongClickListener(view -> {
            longPresses++;
            Ui.prefs(this).edit().putInt("practice_long", longPresses).apply();
            return true;
        });
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = Ui.column(this);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        for (int index = 1; index <= 30; index++) Ui.text(content, "第 " + index + " 行 · 单指滑动测试", 18);
        scroll.setOnScrollChangeListener((view, x, y, ox, oy) -> {
            moves++;
            Ui.prefs(this).edit().putInt("practice_scroll", moves).apply();
        });
        Ui.button(root, "返回设置", this::finish);
    }

    /**
     * Redraws every 350 ms while resumed, alongside the shared "last" event preference.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (status != null) status.setText("单击 " + taps + " · 长按 " + longPresses
                    + " · 滑动事件 " + moves + "\n" + Ui.prefs(PracticeActivity.this).getString("last", "暂无事件"));
            handler.postDelayed(this, 350);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }
}
