/*
 * Tests the capture screen and CaptureService: opening from the start tab, saving and refusing
 * text notes, keeping drafts, asking for the microphone, recording through to a saved file, the
 * failure when the recorder cannot start, and the quick menu. A MediaRecorder shadow writes three
 * known bytes to the output path on start, so a finished recording can be compared byte for byte.
 * Its static broken flag makes start throw instead. Every check on stored records goes through
 * records(), which lists the app's record folder.
 */
package me.pocket.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.Microphone.class)
public class CaptureTest {
    /** Stands in for the device's microphone: writes bytes to the file the recorder is given. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static because Robolectric creates the shadow itself; any test that sets it must reset
         * it, as the broken-microphone test does in finally.
         */
        static boolean broken;

        @Implementation @Override
        protected void start() {
            // Throwing before super.start() leaves the recorder unstarted and no file written, so
            // the service's failure path is what runs.
            if (broken) throw new IllegalStateException("no microphone");
            super.start();
            // The output path is the file the service handed to the recorder, so the bytes land
            // under whatever name the service chose.
            try { Files.write(new File(getOutputPath()).toPath(), new byte[] {1, 2, 3}); }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private Activity capture(String action) {
        // The intent's action selects the screen's mode; these tests use record, text and panel.
        return Robolectric.buildActivity(CaptureActivity.class, new Intent(app, CaptureActivity.class).setAction(action)).setup().get();
    }

    private void assertOpens(Activity activity, String button, Class<?> screen, String action) {
        Views.tap(activity, button);
        Intent next = shadowOf(app).getNextStartedActivity();
        // The target screen is matched by class name and the action by equality, so a null
        // expected action means the intent must carry none.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(action, next.getAction());
    }

    private String[] records() {
        String[] names = Ui.folder(app).list();
        // File.list gives no order, so the names are sorted to make index 0 stable when a test
        // reads one file.
        java.util.Arrays.sort(names);
        return names;
    }

    @Test
    public void startTabOpensCaptureAndPanel() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertOpens(main, "开始录音", CaptureActivity.class, "record");
        assertOpens(main, "写下想法", CaptureActivity.class, "text");
        assertOpens(main, "打开手势面板", GesturePanelActivity.class, null);
    }

    @Test
    public void textNoteIsSavedAndEmptyNoteRefused() throws Exception {
        Activity note = capture("text");
        EditText input = Views.all(note, EditText.class).get(0);
        // Whitespace and a newline only: the note is refused with an error on the field, and no
        // file appears.
        input.setText(" \n ");
        Views.tap(note, "保存");
        assertEquals("请先输入内容", input.getError().toString());
        assertEquals(0, records().length);

        input.setText("买牛奶\n明早");
        Views.tap(note, "保存");
        assertTrue(note.isFinishing());
        String[] names = records();
        assertEquals(1, names.length);
        assertTrue(names[0].endsWith(".txt"));
        // The note is written as UTF-8 with its inner newline kept, exactly as typed.
        assertEquals("买牛奶\n明早", new String(Files.readAllBytes(new File(Ui.folder(app), names[0]).toPath()), "UTF-8"));
        assertTrue(Ui.prefs(app).getString("last", "").endsWith("文字已保存"));
        // A successful save also removes the stored draft.
        assertFalse(Ui.prefs(app).contains("draft"));
    }

    @Test
    public void draftIsKeptWhenClosedAndRestored() {
        ActivityController<CaptureActivity> first = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(app, CaptureActivity.class).setAction("text")).setup();
        Views.all(first.get(), EditText.class).get(0).setText("半句话");
        Views.tap(first.get(), "收起（保留草稿）");
        assertTrue(first.get().isFinishing());
        // Running the full teardown shows the draft survives the activity's destruction, not just
        // the finish call.
        first.pause().stop().destroy();
        assertTrue(Views.strings(capture("text")).contains("半句话"));
        // Keeping a draft writes no record file.
        assertEquals(0, records().length);
    }

    @Test
    public void recordAsksForMicrophoneThenTogglesService() throws Exception {
        Activity activity = capture("record");
        // The permission request comes on window focus, not on creation, so focus is given by
        // hand.
        activity.onWindowFocusChanged(true);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Focus is given again after the grant, and only then is the recording service started.
        activity.onWindowFocusChanged(true);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("record", start.getAction());

        ServiceController<CaptureService> service = Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1);
        // Running the main looper lets the capture screen finish once recording has begun.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertTrue(CaptureService.isRecording());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("停止并保存", notification.actions[0].title);
        assertEquals(1, records().length);
        // While recording, the file carries the .partial suffix; stopping renames it to .m4a.
        assertTrue(records()[0].endsWith(".partial"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Views.strings(main).containsAll(java.util.List.of("正在记录声音", "停止并保存录音")));

        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Replays the notification's own action intent, so the stop path reached from the
        // notification is the one tested.
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(CaptureService.isRecording());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(records()[0].endsWith(".m4a"));
        // The file holds exactly the three bytes that the shadow's start wrote.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(Ui.folder(app), records()[0]).toPath()));
    }

    @Test
    public void refusedMicrophoneClosesWithMessage() {
        Activity activity = capture("record");
        activity.onWindowFocusChanged(true);
        // A denial delivered with request code 1 closes the screen with a toast and starts no
        // service.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("未授权麦克风，未开始录音", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void brokenMicrophoneLeavesNoRecordingOrFile() {
        Microphone.broken = true;
        try {
            ServiceController<CaptureService> service = Robolectric.buildService(CaptureService.class,
                    new Intent(app, CaptureService.class).setAction("record")).create().startCommand(0, 1);
            // The failed start leaves no recording flag and no partial file, and the service stops
            // itself.
            assertFalse(CaptureService.isRecording());
            assertEquals(0, records().length);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("操作失败"));
        } finally {
            // Reset here so later tests in the same process see a working microphone.
            Microphone.broken = false;
        }
    }

    @Test
    public void quickMenuOpensEachScreen() {
        // Each call builds a fresh menu, because tapping a button may finish the previous one.
        assertOpens(capture("panel"), "录音／停止保存", CaptureActivity.class, "record");
        assertOpens(capture("panel"), "文字记录", CaptureActivity.class, "text");
        assertOpens(capture("panel"), "返回设置与记录列表", MainActivity.class, null);
        Activity menu = capture("panel");
        // The collapse button only finishes the menu.
        Views.tap(menu, "收起");
        assertTrue(menu.isFinishing());
    }
}
