/*
 * Drives MainActivity under Robolectric and checks that key presses reach JavaScript as onKeyUp
 * device events only once React has a context, with each press giving one event whose JSON payload
 * carries key, keyCode and timestamp.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.facebook.react.bridge.ReactContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyInputTest {

    /**
     * Sends a full press, down then up; the assertions below expect only the up half to make a JS
     * call, so one press means one event.
     */
    private static void press(MainActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void keyUpsReachJsAsOnKeyUpOnceReactHasAContext() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        // Only create() has run, so React has no context yet, and the press below must be dropped
        // without throwing.
        assertNull(activity.getReactHost().getCurrentReactContext());
        press(activity, KeyEvent.KEYCODE_9); // no context yet: not sent, and no failure

        controller.start().resume();
        // Drains queued main-thread work so the React context is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ReactContext react = activity.getReactHost().getCurrentReactContext();
        List<String> calls = new ArrayList<>();
        // Records each JS call as module, method and its two arguments; the text of the second
        // argument holds the event payload from its first brace on.
        react.setJSCallHandler((module, method, args) ->
                calls.add(module + "." + method + " " + args[0] + " " + args[1]));

        press(activity, KeyEvent.KEYCODE_4);
        press(activity, KeyEvent.KEYCODE_ENTER);

        assertEquals(2, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("RCTDeviceEventEmitter.emit onKeyUp {"));
        JSONObject digit = new JSONObject(calls.get(0).substring(calls.get(0).indexOf('{')));
        assertEquals("4", digit.getString("key"));
        assertEquals(KeyEvent.KEYCODE_4, digit.getInt("keyCode"));
        assertTrue(digit.getDouble("timestamp") > 0);
        JSONObject enter = new JSONObject(calls.get(1).substring(calls.get(1).indexOf('{')));
        assertEquals("Enter", enter.getString("key"));
        assertEquals(KeyEvent.KEYCODE_ENTER, enter.getInt("keyCode"));
    }
}
