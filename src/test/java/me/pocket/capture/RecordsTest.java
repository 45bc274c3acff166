/*
 * Tests the record list on MainActivity, using files written straight into the app's record
 * folder. They are listed by kind, newest first, with an empty state when there are none. Text
 * opens in a dialog, and audio plays and stops through a MediaPlayer held in the activity's player
 * field. Export writes a chosen record into the document the picker returns, across a recreation,
 * and shows a failure toast when the document cannot be opened.
 */
package me.pocket.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private File record(String name, String content) throws Exception {
        File file = new File(Ui.folder(app), name);
        // Content is written as UTF-8, so a one-character Chinese note is three bytes.
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private ActivityController<MainActivity> records() {
        // The show_records extra opens the main screen on its record list.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("show_records", true)).setup();
    }

    @Test
    public void listShowsNewestFirstAndEmptyState() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The same extra arriving by newIntent on an open activity also switches to the list,
        // which is empty at first.
        main.newIntent(new Intent(app, MainActivity.class).putExtra("show_records", true));
        assertTrue(Views.strings(main.get()).contains("你的第一条记录，从这里开始"));

        record("20260101-090000-000.txt", "早");
        record("20260102-090000-000.m4a", "声");
        // The .partial file is not listed; only the finished text and audio records show.
        record("20260101-080000-000.partial", "未完");
        List<String> texts = Views.strings(records().get());
        assertFalse(texts.contains("你的第一条记录，从这里开始"));
        // The audio record's name sorts after the text record's, and it is listed first.
        assertEquals(List.of("声音记录", "文字记录"), texts.stream().filter(List.of("声音记录", "文字记录")::contains).toList());
        assertEquals(List.of("播放 / 停止", "查看内容"), texts.stream().filter(t -> t.startsWith("播放") || t.startsWith("查看")).toList());
        // A file of a few bytes shows its size as 1 KB.
        assertTrue(texts.stream().anyMatch(t -> t.endsWith("·  1 KB")));
    }

    @Test
    public void textIsShownAndAudioPlaysAndStops() throws Exception {
        record("20260101-090000-000.txt", "一段文字");
        File audio = record("20260102-090000-000.m4a", "声");
        // Registers a 5000 ms duration for this file with the shadow player, so it can prepare and
        // play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Activity main = records().get();
        Views.tap(main, "查看内容");
        assertEquals("一段文字", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Views.tap(main, "播放 / 停止");
        // Read by reflection, since the test reaches the activity's player only through its field.
        MediaPlayer player = ReflectionHelpers.getField(main, "player");
        assertTrue(player.isPlaying());
        Views.tap(main, "播放 / 停止");
        // Stopping releases the player, leaving it in END, and clears the field.
        assertNull(ReflectionHelpers.getField(main, "player"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void unreadableAudioSaysReadFailed() throws Exception {
        // No media info is registered for this file, so the player cannot read it and playback
        // reports a read failure.
        record("20260102-090000-000.m4a", "坏");
        Activity main = records().get();
        Views.tap(main, "播放 / 停止");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("读取失败"));
        assertNull(ReflectionHelpers.getField(main, "player"));
    }

    @Test
    public void exportCopiesToChosenDocumentAcrossRecreation() throws Exception {
        record("20260101-090000-000.txt", "导出我");
        ActivityController<MainActivity> main = records();
        Views.tap(main.get(), "导出");
        Intent picker = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/plain", picker.getType());
        // The picker asks for a text/plain document titled with the record's own name.
        assertEquals("20260101-090000-000.txt", picker.getStringExtra(Intent.EXTRA_TITLE));

        // The chosen record must survive recreation, because the picker's result arrives at the
        // new instance.
        main.recreate();
        File target = new File(app.getCacheDir(), "out.txt");
        // Request code 10; a cancelled result writes nothing.
        main.get().onActivityResult(10, Activity.RESULT_CANCELED, null);
        assertFalse(target.exists());
        // An OK result with a file Uri in the cache directory receives the record's bytes.
        main.get().onActivityResult(10, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("已导出", ShadowToast.getTextOfLatestToast());
        assertEquals("导出我", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
    }

    @Test
    public void exportToUnopenableDocumentFails() throws Exception {
        record("20260101-090000-000.txt", "x");
        ActivityController<MainActivity> main = records();
        Views.tap(main.get(), "导出");
        // A content Uri with no provider behind it cannot be opened, so export reports failure.
        main.get().onActivityResult(10, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/doc")));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导出失败"));
    }
}
