/*
 * Runs an on-device instrumentation smoke test of the global gesture accessibility service and
 * reports the result through instrumentation status and finish. onCreate reads the mode and
 * onStart does the whole run: it checks the phone is unlocked, enables the service through secure
 * settings, launches the demo app and the practice page, then either calls checkActions, which
 * invokes the service's dispatcher directly, or injects synthetic touches through gesture and send
 * and compares counters stored in Ui.prefs. Every assertion goes through check, which counts
 * passes in the shared field passed, and any Throwable ends the run as a failure. The finally
 * block always restores practice_only, stops a running recording, makes the service exit on
 * failure and calls finish.
 */
package me.pocket.capture;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.UiAutomation;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GestureSmoke extends Instrumentation {
  private Context context;
  private UiAutomation automation;
  /**
   * Down time shared by every event of one stroke; gesture sets it before its first send, so all
   * MotionEvents of that stroke carry the same down time.
   */
  private long down;
  /**
   * Count of passed checks, reported in the final stream text on both success and failure.
   */
  private int passed;
  /**
   * practice_only as it was before the run, read first in onStart so the finally block can put it
   * back in gesture mode.
   */
  private boolean oldPractice;
  private boolean actionsOnly;

  @Override public void onCreate(Bundle args) {
    super.onCreate(args);
    // Null arguments or any mode other than "actions" select the full synthetic-gesture run.
    actionsOnly = args != null && "actions".equals(args.getString("mode"));
    start();
  }

  /**
   * A failed condition throws AssertionError carrying the name, which the catch in onStart turns
   * into the failure report; a pass increments passed and streams a PASS line with status code 0.
   */
  private void check(boolean condition, String name) {
    if (!condition) throw new AssertionError(name);
    passed++;
    Bundle output = new Bundle();
    output.putString("stream", "PASS " + name + "\n");
    sendStatus(0, output);
  }

  /**
   * Builds one finger touchscreen event whose pointer ids equal the array indices, so index i of x
   * and y is pointer i; y must be at least as long as x.
   */
  private void send(int type, float[] x, float[] y) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[x.length];
    MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[x.length];
    for (int i = 0; i < x.length; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coordinates[i] = new MotionEvent.PointerCoords();
      coordinates[i].x = x[i];
      coordinates[i].y = y[i];
      coordinates[i].pressure = 1;
      coordinates[i].size = .1f;
    }
    MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), type,
        x.length, properties, coordinates, 0, 0, 1, 1, 0, 0,
        InputDevice.SOURCE_TOUCHSCREEN, 0);
    // Injected without waiting for dispatch, so gesture relies on its own sleeps for timing; a
    // false return becomes an AssertionError.
    boolean accepted = automation.injectInputEvent(event, false);
    event.recycle();
    if (!accepted) throw new AssertionError("Injection rejected");
  }

  /**
   * Plays one named stroke starting at (x, y): "tap", "long" and "scroll" use one finger, every
   * other name adds a second finger 180 px to the right.
   */
  private void gesture(String name, float x, float y) {
    down = SystemClock.uptimeMillis();
    send(MotionEvent.ACTION_DOWN, new float[] {x}, new float[] {y});
    SystemClock.sleep(25);
    if (name.equals("tap") || name.equals("long") || name.equals("scroll")) {
      // A long press is the 25 ms after down plus 800 ms held before lifting.
      if (name.equals("long")) SystemClock.sleep(800);
      if (name.equals("scroll")) {
        for (int i = 1; i <= 20; i++) {
          send(MotionEvent.ACTION_MOVE, new float[] {x}, new float[] {y - i * 20});
          SystemClock.sleep(20);
        }
      }
      // Scroll moves 20 steps of 20 px upward, so the last move is at y - 400 and the finger lifts
      // at that same point.
      send(MotionEvent.ACTION_UP, new float[] {x}, new float[] {name.equals("scroll") ? y - 400 : y});
      // The 700 ms pause gives the page time to update its stored counters before the caller reads
      // them.
      SystemClock.sleep(700);
      return;
    }
    // Second finger (pointer index 1) goes down
    send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
        new float[] {x, x + 180}, new float[] {y, y});
    SystemClock.sleep(25);
    // Three fingers 180 px apart are held for 1400 ms and the third is lifted; the first two then
    // lift at their starting points because x and y are not shifted.
    if (name.equals("escape")) {
      // Third finger (pointer index 2) goes down, is held, then lifted
      send(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
          new float[] {x, x + 180, x + 360}, new float[] {y, y, y});
      SystemClock.sleep(1400);
      send(MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
          new float[] {x, x + 180, x + 360}, new float[] {y, y, y});
    } else {
      for (int i = 1; i <= 20; i++) {
        // Each step moves both fingers 16 px in the named direction; at step 20 "left" gives dx =
        // -320, so the fingers end 320 px left of where they started.
        float dx = name.equals("left") ? -i * 16f : name.equals("right") ? i * 16f : 0;
        float dy = name.equals("up") ? -i * 16f : name.equals("down") ? i * 16f : 0;
        // Pinch spreads the fingers 8 px per step on each side without moving their midpoint, so
        // at step 20 the 180 px gap has grown to 500 px.
        float scale = name.equals("pinch") ? i * 8f : 0;
        send(MotionEvent.ACTION_MOVE,
            new float[] {x + dx - scale, x + 180 + dx + scale},
            new float[] {y + dy, y + dy});
        SystemClock.sleep(20);
      }
      // Shifts x and y to where the moves stopped (320 px = 20 × 16) so the lift events match the
      // last move position.
      x += name.equals("left") ? -320 : name.equals("right") ? 320 : 0;
      y += name.equals("up") ? -320 : name.equals("down") ? 320 : 0;
    }
    // Second finger (pointer index 1) lifts
    send(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
        new float[] {x, x + 180}, new float[] {y, y});
    SystemClock.sleep(20);
    send(MotionEvent.ACTION_UP, new float[] {x}, new float[] {y});
    SystemClock.sleep(700);
  }

  /**
   * Depth-first pre-order search that returns the first view of the given type, also requiring,
   * when text is not null, a TextView whose text equals it exactly; returns null when nothing
   * matches.
   */
  private View find(View view, Class<?> type, String text) {
    if (type.isInstance(view) && (text == null
        || view instanceof TextView && text.contentEquals(((TextView) view).getText())))
      return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View child = find(((ViewGroup) view).getChildAt(i), type, text);
        if (child != null) return child;
      }
    return null;
  }

  @Override public void onStart() {
    Bundle output = new Bundle();
    int code = Activity.RESULT_CANCELED;
    context = getTargetContext();
    oldPractice = Ui.prefs(context).getBoolean("practice_only", false);
    try {
      KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
      check(!keyguard.isKeyguardLocked(), "phone unlocked");
      // This flag keeps accessibility services running while UiAutomation is connected, which the
      // service under test needs.
      automation = getUiAutomation(UiAutomation.FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES);
      // The shell permission is held only for the settings writes and is dropped once the service
      // is listed again.
      automation.adoptShellPermissionIdentity("android.permission.WRITE_SECURE_SETTINGS");
      String existing = Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      String self = context.getPackageName() + "/" + GlobalGestureService.class.getName();
      List<String> services = new ArrayList<>();
      // Keeps every other non-empty entry of the colon-separated list and removes this package's
      // own entry.
      if (existing != null) for (String value : existing.split(":")) if (!value.isEmpty() && !value.equals(self)) services.add(value);
      // The list is first written without this service and, after 250 ms, with it appended, so the
      // setting passes through a value without it; for example "a/b:pkg/Svc" becomes "a/b" and
      // then "a/b:pkg/Svc".
      Settings.Secure.putString(context.getContentResolver(),
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, String.join(":", services));
      SystemClock.sleep(250);
      services.add(self);
      Settings.Secure.putString(context.getContentResolver(),
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, String.join(":", services));
      Settings.Secure.putInt(context.getContentResolver(),
          Settings.Secure.ACCESSIBILITY_ENABLED, 1);
      automation.dropShellPermissionIdentity();
      // Polls for up to 8 s (80 × 100 ms) for the service to publish itself in active.
      for (int i = 0; i < 80 && GlobalGestureService.active == null; i++) SystemClock.sleep(100);
      check(GlobalGestureService.active != null, "service connected");
      // practice_only stays true for the practice-page gestures and is set to false only before
      // the stroke that must open CaptureActivity.
      Ui.prefs(context).edit().putBoolean("practice_only", true).commit();
      // am start -W waits for the launch, and reading its output to end of stream blocks until the
      // command has finished.
      try (ParcelFileDescriptor descriptor = automation.executeShellCommand(
          "am start -W -n me.pocket.capture.demo/me.pocket.capture.MainActivity");
           FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
        byte[] buffer = new byte[1024];
        while (input.read(buffer) != -1) {}
      }
      Activity practice = startActivitySync(new Intent(context, PracticeActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      SystemClock.sleep(600);
      // Returning here still runs the finally block, which writes practice_only as false in this
      // mode.
      if (actionsOnly) {
        checkActions();
        output.putString("stream", passed + " action checks passed "
            + "(dispatcher invoked directly; not synthetic gesture proof)\n");
        code = Activity.RESULT_OK;
        return;
      }
      int[] center = new int[2];
      // The button is looked up on the main thread; its screen top-left plus half its size gives
      // the tap point.
      runOnMainSync(() -> {
        View target = find(practice.getWindow().getDecorView(), Button.class, "普通单指点击测试");
        target.getLocationOnScreen(center);
        center[0] += target.getWidth() / 2;
        center[1] += target.getHeight() / 2;
      });
      // Counters are read before the strokes because the checks look for an increase rather than
      // absolute values.
      int taps = Ui.prefs(context).getInt("practice_taps", 0);
      int raw = Ui.prefs(context).getInt("raw_touch_count", 0);
      gesture("tap", center[0], center[1]);
      check(Ui.prefs(context).getInt("practice_taps", 0) > taps, "page accepts injected single tap");
      gesture("long", center[0], center[1]);
      check(Ui.prefs(context).getInt("practice_long", 0) > 0, "page accepts injected long press");
      gesture("scroll", 450, 1700);
      check(Ui.prefs(context).getInt("practice_scroll", 0) > 0, "page accepts injected scroll");
      // If none of the three strokes changed raw_touch_count, the run stops with an inconclusive
      // message, which the catch reports as a failure.
      if (Ui.prefs(context).getInt("raw_touch_count", 0) == raw)
        throw new UnsupportedOperationException("INCONCLUSIVE: injected input did not reach the touch controller; physical finger testing required");
      for (String name : new String[] {"up", "down", "left", "right"}) {
        int count = Ui.prefs(context).getInt("gesture_count", 0);
        gesture(name, 450, 1200);
        // Each direction must raise gesture_count by exactly one.
        check(Ui.prefs(context).getInt("gesture_count", 0) == count + 1, "two finger " + name);
      }
      int before = Ui.prefs(context).getInt("gesture_count", 0);
      gesture("pinch", 450, 1200);
      check(Ui.prefs(context).getInt("gesture_count", 0) == before, "pinch does not trigger command");
      Ui.prefs(context).edit().putBoolean("practice_only", false).commit();
      // The monitor is registered before the stroke so the launch cannot be missed, and it does
      // not block the activity.
      Instrumentation.ActivityMonitor monitor = addMonitor(CaptureActivity.class.getName(), null, false);
      gesture("down", 450, 1200);
      Activity capture = waitForMonitorWithTimeout(monitor, 2500);
      check(capture != null, "gesture opens text input");
      removeMonitor(monitor);
      String message = "DEMO global gesture verification " + System.currentTimeMillis();
      runOnMainSync(() -> {
        ((EditText) find(capture.getWindow().getDecorView(), EditText.class, null)).setText(message);
        find(capture.getWindow().getDecorView(), Button.class, "保存").performClick();
      });
      SystemClock.sleep(400);
      boolean saved = false;
      // The timestamp makes the message unique per run, so only a .txt file written by this save
      // can match it exactly.
      for (File file : Ui.folder(context).listFiles()) if (file.getName().endsWith(".txt") && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).equals(message)) saved = true;
      check(saved, "text saved locally");
      gesture("escape", 350, 1200);
      // The three-finger stroke is expected to clear active, which shows the service stopped.
      check(GlobalGestureService.active == null, "three finger emergency exit");
      code = Activity.RESULT_OK;
      output.putString("stream", passed + " device checks passed\n");
    } catch (Throwable error) {
      output.putString("stream", "FAILED after " + passed + " checks: " + error + "\n"
          + Log.getStackTraceString(error));
    } finally {
      // Actions mode writes false; gesture mode restores the value read at the start.
      Ui.prefs(context).edit().putBoolean("practice_only", actionsOnly ? false : oldPractice).commit();
      runOnMainSync(() -> { if (CaptureService.isRecording()) context.startService(
          new Intent(context, CaptureService.class).setAction("stop")); });
      // Only a failed run tells the service to exit, showing its message.
      if (code != Activity.RESULT_OK) runOnMainSync(() -> {
        if (GlobalGestureService.active != null) GlobalGestureService.active.exit("自动测试失败，已安全退出");
      });
      finish(code, output);
    }
  }

  /**
   * Calls the service's dispatcher on the main thread without any touch injection, then waits 500
   * ms for the action to take effect; active must be set.
   */
  private void command(String name) {
    runOnMainSync(() -> GlobalGestureService.active.execute(name));
    SystemClock.sleep(500);
  }

  /**
   * Drives the dispatcher in order: "down" must open text input and save text, "up" starts and
   * then stops recording, and "right" must leave the service running.
   */
  private void checkActions() throws Exception {
    Ui.prefs(context).edit().putBoolean("practice_only", false).commit();
    Instrumentation.ActivityMonitor monitor = addMonitor(CaptureActivity.class.getName(), null, false);
    command("down");
    Activity capture = waitForMonitorWithTimeout(monitor, 2500);
    check(capture != null, "dispatcher opens text input");
    removeMonitor(monitor);
    String message = "DEMO global gesture action verification " + System.currentTimeMillis();
    runOnMainSync(() -> {
      ((EditText) find(capture.getWindow().getDecorView(), EditText.class, null)).setText(message);
      find(capture.getWindow().getDecorView(), Button.class, "保存").performClick();
    });
    SystemClock.sleep(400);
    boolean saved = false;
    for (File file : Ui.folder(context).listFiles()) if (file.getName().endsWith(".txt") && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).equals(message)) saved = true;
    check(saved, "text persisted");
    // File names taken before recording let the new .m4a be found by difference.
    Set<String> existing = new HashSet<>();
    for (File file : Ui.folder(context).listFiles()) existing.add(file.getName());
    command("up");
    // Waits up to 3 s (30 × 100 ms) for recording to begin.
    for (int i = 0; i < 30 && !CaptureService.isRecording(); i++) SystemClock.sleep(100);
    check(CaptureService.isRecording(), "recording started");
    // Records about 2.3 s so the duration check of at least 1000 ms has margin.
    SystemClock.sleep(2300);
    command("up");
    check(!CaptureService.isRecording(), "recording stopped");
    File recording = null;
    for (File file : Ui.folder(context).listFiles()) {
      // If more than one new .m4a appears, the last one listed is kept.
      if (file.getName().endsWith(".m4a") && !existing.contains(file.getName())) recording = file;
    }
    check(recording != null && recording.length() > 0, "new audio file saved");
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(recording.getAbsolutePath());
      // The duration metadata is a string of milliseconds, parsed to a long.
      long duration = Long.parseLong(retriever.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_DURATION));
      check(duration >= 1000, "audio container readable, duration=" + duration + "ms");
    } finally {
      retriever.release();
    }
    command("right");
    check(GlobalGestureService.active != null, "system back action does not stop service");
  }
}
