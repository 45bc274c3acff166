/*
 * Maps each panel gesture direction to one of four actions and carries the chosen action out for a
 * calling Activity. mapping picks the action index for a direction, and execute runs it and then
 * closes the activity. dispatchExternal lets an optional ExternalAction claim an action string, so
 * the caller can fall back to the built-in actions when it returns false.
 */
package me.pocket.capture;

import android.app.Activity;
import android.content.Intent;

final class ActionRouter {
    static final String[] LABELS = {"录音／停止保存", "文字记录", "记录列表", "收起面板"};

    interface ExternalAction {
        boolean supports(String action);
        void execute(Activity activity, String action);
    }

    static boolean dispatchExternal(Activity activity, String action, ExternalAction external) {
        if (external == null || !external.supports(action)) return false;
        external.execute(activity, action);
        return true;
    }

    /**
     * Defaults are up 0, down 1, left 2, and 3 for any other direction. A stored index outside
     * 0..3 falls back, so a stored 7 under panel_left yields 2.
     */
    static int mapping(Activity activity, String direction) {
        int fallback = "up".equals(direction) ? 0 : "down".equals(direction) ? 1 : "left".equals(direction) ? 2 : 3;
        int value = Ui.prefs(activity).getInt("panel_" + direction, fallback);
        return value >= 0 && value < LABELS.length ? value : fallback;
    }

    /**
     * action must lie in 0..3 because it indexes LABELS. Index 3 falls through every branch and
     * only finishes the activity.
     */
    static void execute(Activity activity, int action) {
        Ui.event(activity, "面板 → " + LABELS[action]);
        if (action == 0) {
            // Index 0 toggles recording: it sends stop to CaptureService while a recording runs,
            // and otherwise launches record through Ui.
            if (CaptureService.isRecording()) activity.startService(new Intent(activity, CaptureService.class).setAction("stop"));
            else Ui.launch(activity, "record");
        } else if (action == 1) {
            Ui.launch(activity, "text");
        } else if (action == 2) {
            activity.startActivity(new Intent(activity, MainActivity.class).putExtra("show_records", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        activity.finish();
    }
}
