/*
 * Drives GlobalGestureService as the accessibility system would, without a device. connect()
 * builds the service's info from its own manifest entry and answers its calls through a proxy
 * connection that logs each method name into system. touch() feeds motion events 20 ms apart and
 * marks the touch controller as interacting at each first finger. From the logged calls, started
 * activities, dispatched gestures and the gesture_count preference, the tests check two-finger
 * swipe actions and the handing back of pinches, single-finger moves and locked-screen input. They
 * also cover tap replay, the three-finger exit and practice mode.
 */
package me.pocket.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.accessibilityservice.TouchInteractionController;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Vibrator;
import android.view.Display;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The system's calls on its connection to the service, by method name. */
    private final List<String> system = new ArrayList<>();
    /**
     * The service info the proxy returns; setServiceInfo replaces it, so tests can read the flags
     * the service last set.
     */
    private AccessibilityServiceInfo info;
    private GlobalGestureService service;
    /**
     * Event time in ms, shared by every touch() call, so successive streams keep increasing times.
     */
    private long time;

    /** Stands in for the system: binds the service with the info its manifest entry declares, then connects it. */
    private GlobalGestureService connect() throws Exception {
        ResolveInfo resolved = app.getPackageManager().resolveService(new Intent(AccessibilityService.SERVICE_INTERFACE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        // Building the info from the resolved manifest entry with its meta-data gives the service
        // the flags its declaration carries.
        info = new AccessibilityServiceInfo(resolved, app);
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IAccessibilityServiceConnection.class}, (proxy, method, args) -> {
                    system.add(method.getName());
                    if (method.getName().equals("getServiceInfo")) return info;
                    if (method.getName().equals("setServiceInfo")) info = (AccessibilityServiceInfo) args[0];
                    if (method.getName().equals("asBinder")) return new Binder();
                    // Any other boolean method answers true, so requests such as delegating or
                    // dispatching succeed; other methods get null.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        // Registers the proxy under id 7; writing the same id into the service's connection field
        // routes every call it makes to the proxy.
        AccessibilityInteractionClient.addConnection(7, connection, false);
        service = Robolectric.buildService(GlobalGestureService.class).create().get();
        ReflectionHelpers.setField(AccessibilityService.class, service, "mConnectionId", 7);
        service.onServiceConnected();
        // Advances 250 ms so work posted from onServiceConnected runs before the test touches
        // anything.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        return service;
    }

    @After
    public void unbind() {
        // Destroying the service after each test keeps its static active reference from carrying
        // into the next test.
        if (service != null) service.onDestroy();
    }

    /** Delivers a touch event as the system would, 20 ms after the previous one. */
    private void touch(int action, float... xy) {
        if (action == MotionEvent.ACTION_DOWN)
            ReflectionHelpers.callInstanceMethod(service.getTouchInteractionController(Display.DEFAULT_DISPLAY), "onStateChanged",
                    ClassParameter.from(int.class, TouchInteractionController.STATE_TOUCH_INTERACTING));
        service.onMotionEvent(Views.event(time += 20, action, xy));
    }

    /**
     * Pointer index 1 in the action's index bits: the second finger going down, and in POINTER_UP
     * the same finger lifting.
     */
    private static final int POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int POINTER_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private void twoFingers(float dx, float dy, float spread) {
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(POINTER_DOWN, 100, 200, 200, 200);
        // Both fingers move by (dx, dy) while spread pushes them apart: their distance grows from
        // 100 to 100 + 2 * spread, so spread 40 gives 180.
        touch(MotionEvent.ACTION_MOVE, 100 + dx - spread, 200 + dy, 200 + dx + spread, 200 + dy);
        touch(POINTER_UP, 100 + dx - spread, 200 + dy, 200 + dx + spread, 200 + dy);
        touch(MotionEvent.ACTION_UP, 100 + dx - spread, 200 + dy);
        // Runs posted work, such as the action a finished swipe starts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void twoFingerSwipesRunTheirActions() throws Exception {
        assertSame(connect(), GlobalGestureService.active);
        assertTrue((info.flags & AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE) != 0);
        assertTrue(system.contains("setServiceDetectsGesturesEnabled"));
        // An 80 px upward swipe opens capture in record mode; down gives text, left the panel
        // menu, right the system back action.
        twoFingers(0, -80, 0);
        assertEquals("record", shadowOf(app).getNextStartedActivity().getAction());
        twoFingers(0, 80, 0);
        assertEquals("text", shadowOf(app).getNextStartedActivity().getAction());
        twoFingers(-80, 0, 0);
        assertEquals("panel", shadowOf(app).getNextStartedActivity().getAction());
        twoFingers(80, 0, 0);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        // Each of the four swipes adds one to gesture_count.
        assertEquals(4, Ui.prefs(app).getInt("gesture_count", 0));
    }

    @Test
    public void anotherTouchExplorationServiceMakesItRefuse() throws Exception {
        AccessibilityServiceInfo reader = new AccessibilityServiceInfo();
        reader.flags = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        ResolveInfo other = new ResolveInfo();
        other.serviceInfo = new ServiceInfo();
        other.serviceInfo.packageName = "org.example.reader";
        reader.setResolveInfo(other);
        // Another enabled service that requests touch exploration from a different package makes
        // this one disable itself on connect, without turning gesture detection on.
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(List.of(reader));
        connect();
        assertTrue(system.contains("disableSelf"));
        assertNull(GlobalGestureService.active);
        assertFalse(system.contains("setServiceDetectsGesturesEnabled"));
    }

    @Test
    public void pinchSingleFingerMoveAndLockedScreenAreHandedBack() throws Exception {
        connect();
        // Spread 40 turns the upward swipe into a pinch, which is handed back, like the
        // single-finger move and the locked-screen swipe after it.
        twoFingers(0, -80, 40);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 150);
        touch(MotionEvent.ACTION_UP, 100, 150);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        twoFingers(0, -80, 0);
        // One requestDelegating per stream: the pinch, the single-finger move and the
        // locked-screen swipe.
        assertEquals(3, system.stream().filter("requestDelegating"::equals).count());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, Ui.prefs(app).getInt("gesture_count", 0));
        assertTrue(shadowOf(service).getGesturesDispatched().isEmpty());
    }

    @Test
    public void singleTapIsReplayedAndNextStreamPassesWhileInFlight() throws Exception {
        connect();
        touch(MotionEvent.ACTION_DOWN, 120, 300);
        // A 1 px tap is replayed to the screen as one dispatched gesture.
        touch(MotionEvent.ACTION_UP, 121, 301);
        assertEquals(1, shadowOf(service).getGesturesDispatched().size());
        touch(MotionEvent.ACTION_DOWN, 120, 300);
        // While that gesture is still in flight, the next stream is delegated rather than held.
        assertEquals(List.of("requestDelegating"), system.stream().filter("requestDelegating"::equals).toList());
        // Completing the gesture's callback lets the next tap be replayed again.
        shadowOf(service).getGesturesDispatched().get(0).callback().onCompleted(null);
        touch(MotionEvent.ACTION_DOWN, 120, 300);
        touch(MotionEvent.ACTION_UP, 120, 300);
        assertEquals(2, shadowOf(service).getGesturesDispatched().size());
    }

    @Test
    public void threeFingerHoldExits() throws Exception {
        connect();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(POINTER_DOWN, 100, 200, 200, 200);
        // Pointer index 2 brings a third finger down; holding it for 1200 ms makes the service
        // exit.
        touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200, 300, 200);
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertNull(GlobalGestureService.active);
        assertTrue(system.contains("disableSelf"));
        // Exiting also clears the touch exploration flag through setServiceInfo.
        assertEquals(0, info.flags & AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE);
    }

    @Test
    public void practiceModeOnlyCounts() throws Exception {
        Ui.prefs(app).edit().putBoolean("practice_only", true).commit();
        connect();
        // In practice mode a swipe is counted and vibrates but starts no activity.
        twoFingers(0, 80, 0);
        assertEquals(1, Ui.prefs(app).getInt("gesture_count", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }
}
