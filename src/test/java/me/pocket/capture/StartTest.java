/*
 * Launches the app the way a home screen would, by resolving this package's launcher main
 * activity, then checks that its first screen shows four expected labels and renders that screen
 * into a PNG. Robolectric builds and sets up the activity, and Views collects the texts from its
 * view tree. The native graphics mode and fixed screen qualifiers on the class give the decor view
 * real pixels and a real size to draw.
 */
package me.pocket.capture;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: opens the app from its launcher entry, prints the screen's texts and writes the
 * screen to target/start.png. Run with `mvn test -Dtest=StartTest`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartTest {
    @Test
    public void launcherOpensStartTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so a launcher activity from another package
        // cannot be chosen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = app.getPackageManager().resolveActivity(launcher, 0);
        // The explicit class makes the intent handed to the activity match the entry that was
        // resolved.
        launcher.setClassName(app, entry.activityInfo.name);
        // The class is loaded by the resolved name, so the test follows whatever the manifest
        // marks as the launcher. setup() drives the activity through create, start and resume, and
        // lays it out.
        Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        List<String> texts = Views.strings(activity);
        System.out.println(entry.activityInfo.name + " shows: " + String.join(" | ", texts));
        // containsAll ignores order and extra texts, but each label must equal some TextView's
        // whole text.
        assertTrue(texts.containsAll(List.of("随身记录", "开始录音", "写下想法", "打开手势面板")));

        View screen = activity.getWindow().getDecorView();
        // The width and height come from the layout that setup() performed.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        File png = new File("target/start.png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
        assertTrue(png.length() > 0);
    }
}
