package me.pocket.capture;

final class SwipeClassifier {
    /**
     * Both vectors need length at least 50 and must agree on one axis. For example, (10,-80) then
     * (5,-120) gives "up".
     */
    static String direction(float startX, float startY, float endX, float endY) {
        if (Math.hypot(startX, startY) < 50 || Math.hypot(endX, endY) < 50) return null;
        String first = axis(startX, startY);
        String second = axis(endX, endY);
        return first != null && first.equals(second) ? first : null;
    }

    private static String axis(float x, float y) {
        if (Math.abs(y) > Math.abs(x) * 1.5f) return y < 0 ? "up" : "down";
        if (Math.abs(x) > Math.abs(y) * 1.5f) return x < 0 ? "left" : "right";
        return null;
    }

    /**
     * Threshold is 22 or 22% of start, whichever is larger. A start of 200 needs a change above
     * 44; a start of 50 needs one above 22.
     */
    static boolean pinch(float start, float end) {
        return Math.abs(end - start) > Math.max(22f, start * 0.22f);
    }
}
