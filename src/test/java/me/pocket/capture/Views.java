/*
 * Test helpers that walk an activity's view tree depth-first from the decor view. They collect
 * every TextView's text, find a view by its exact text, click it, and build multi-pointer touch
 * events. tap relies on find, and find relies on the same walk as strings, so a failed lookup can
 * report everything the screen shows.
 */
package me.pocket.capture;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Test helper: reads and taps a screen by its visible texts. */
final class Views {
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The view itself is checked before its children, so results come in pre-order, matching
        // the on-screen tree order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    static <T extends View> List<T> all(Activity activity, Class<T> type) {
        return all(activity.getWindow().getDecorView(), type);
    }

    static List<String> strings(Activity activity) {
        List<String> found = new ArrayList<>();
        for (TextView view : all(activity, TextView.class)) found.add(view.getText().toString());
        return found;
    }

    static TextView find(Activity activity, String text) {
        // contentEquals compares characters only, so styled or spanned text still matches. The
        // first match in tree order wins.
        for (TextView view : all(activity, TextView.class)) if (text.contentEquals(view.getText())) return view;
        // Listing every text on screen in the failure message shows what was there instead.
        throw new AssertionError("no view shows " + text + " in " + strings(activity));
    }

    /** A touch event at time ms with one pointer, ids from 0, at each (x, y) pair. */
    static MotionEvent event(long time, int action, float... xy) {
        // An odd trailing value is dropped. For example, {10, 20, 30, 40} gives pointer 0 at (10,
        // 20) and pointer 1 at (30, 40).
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down time, meta and button state, device, edge flags, source and flags are all zero, and
        // the precisions are 1.
        return MotionEvent.obtain(0, time, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void tap(Activity activity, String text) {
        find(activity, text).performClick();
        // Running the queued main-looper work makes the click's effects visible before the next
        // lookup.
        ShadowLooper.idleMainLooper();
    }
}
