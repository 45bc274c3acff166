/*
 * Shows a narrow dialog-style screen whose content depends on the intent action. The text action
 * collects a note, keeps an unsaved draft across pauses, and writes it as UTF-8 to a Ui.file(this,
 * ".txt") file. The record action shows a short status and, once the window gains focus, checks
 * the microphone permission. It then sends record to CaptureService with a ResultReceiver that
 * closes this activity when the service replies. Any other action shows a menu of buttons.
 */
package me.pocket.capture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CaptureActivity extends Activity {
    private EditText input;
    /**
     * Keeps the record toggle from firing again on later focus changes. Only a granted permission
     * result resets it.
     */
    private boolean dispatched;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = Ui.column(this);
        setContentView(root);
        String action = getIntent().getAction();
        if ("text".equals(action)) {
            Ui.text(root, "记下这个想法", 22);
            input = new EditText(this);
            input.setHint("输入文字…");
            input.setMinLines(3);
            input.setGravity(Gravity.TOP);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            root.addView(input);
            // Restores the saved draft and puts the cursor at its end.
            input.setText(Ui.prefs(this).getString("draft", ""));
            input.setSelection(input.length());
            Ui.button(root, "保存", () -> {
                String value = input.getText().toString();
                // Whitespace-only input is rejected and nothing is written.
                if (value.trim().isEmpty()) { input.setError("请先输入内容"); return; }
                try {
                    Files.write(Ui.file(this, ".txt").toPath(), value.getBytes(StandardCharsets.UTF_8));
                    // The field must be cleared because finish leads to onPause, which saves the
                    // field as the draft. Otherwise the saved text would come back as a draft next
                    // time.
                    input.setText("");
                    Ui.prefs(this).edit().remove("draft").apply();
                    Ui.event(this, "文字已保存");
                    Ui.message(this, "已保存");
                    finish();
                } catch (Exception e) { Ui.message(this, "保存失败：" + e.getMessage()); }
            });
            // Closing here keeps the draft because onPause stores the field.
            Ui.button(root, "收起（保留草稿）", this::finish);
            input.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else if ("record".equals(action)) {
            Ui.text(root, "正在切换录音…", 22);
            Ui.text(root, "启动后自动收起；再次使用同一手势停止并保存。", 16);
        } else {
            Ui.text(root, "立即记录", 22);
            Ui.button(root, "录音／停止保存", () -> { Ui.launch(this, "record"); finish(); });
            Ui.button(root, "文字记录", () -> { Ui.launch(this, "text"); finish(); });
            Ui.button(root, "返回设置与记录列表", () -> { startActivity(new Intent(this, MainActivity.class)); finish(); });
            Ui.button(root, "收起", this::finish);
        }
        // The width is 92 percent of the display, so 1080 px gives 993 after truncation.
        getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only on the first focus gain of a record intent.
        if (hasFocus && !dispatched && "record".equals(getIntent().getAction())) {
            dispatched = true;
            // The reply arrives in onRequestPermissionsResult, which does not check the request
            // code.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            else toggle();
        }
    }

    private void toggle() {
        Intent intent = new Intent(this, CaptureService.class).setAction("record");
        // CaptureService answers in a finally block, so this activity closes after both success
        // and failure.
        intent.putExtra("result", new ResultReceiver(new Handler(getMainLooper())) {
            @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (!isFinishing()) finish();
            }
        });
        try { startForegroundService(intent); }
        catch (Exception e) { Ui.message(this, "无法启动录音：" + e.getMessage()); finish(); }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When permission is granted but the window lacks focus, the reset flag lets the next
        // focus gain start the toggle. An empty result, as from a cancelled dialog, counts as
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { dispatched = false; if (hasWindowFocus()) { dispatched = true; toggle(); } }
        else { Ui.message(this, "未授权麦克风，未开始录音"); finish(); }
    }

    @Override public void onPause() {
        // Only the text mode has an input field, so only it saves a draft.
        if (input != null) Ui.prefs(this).edit().putString("draft", input.getText().toString()).apply();
        super.onPause();
    }
}
