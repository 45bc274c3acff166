package me.pocket.capture;

import android.app.Activity;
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
        for (TextView view : all(activity, TextView.class)) if (text.contentEquals(view.getText())) return view;
        throw new AssertionError("no view shows " + text + " in " + strings(activity));
    }

    static void tap(Activity activity, String text) {
        find(activity, text).performClick();
        ShadowLooper.idleMainLooper();
    }
}
