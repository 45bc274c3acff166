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
    static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return found;
    }

    static List<String> strings(Activity activity) {
        List<String> found = new ArrayList<>();
        for (TextView view : texts(activity.getWindow().getDecorView())) found.add(view.getText().toString());
        return found;
    }

    static TextView find(Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView()))
            if (text.contentEquals(view.getText())) return view;
        throw new AssertionError("no view shows " + text + " in " + strings(activity));
    }

    static void tap(Activity activity, String text) {
        find(activity, text).performClick();
        ShadowLooper.idleMainLooper();
    }
}
