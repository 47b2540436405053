/*
 * Checks how the app starts under Robolectric. The manifest's MainApplication must register itself
 * with SumUpState and with the terminal library. MainActivity, once set up and with the main
 * looper idled, must share the application's React host. The React context's native modules must
 * be exactly the six named, in that order, and its current activity must be the activity just
 * built.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.fenvevo.reader.sdk.api.SumUpState;
import com.velneria.timapi.TerminalAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsReactWithTheSixModulesAndTheTerminal() {
        // the manifest's application, created by Robolectric as Android would
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame("SumUpState initialised by this application", app, SumUpState.context());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the React start-up work posted to the main looper finish before the context
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("IxvaTro", activity.getReactActivityDelegate().getMainComponentName());
        assertSame(app.getReactHost(), activity.getReactHost());
        ReactContext react = app.getReactHost().getCurrentReactContext();
        List<String> modules = new ArrayList<>();
        for (NativeModule module : react.getNativeModules()) modules.add(module.getName());
        assertEquals(Arrays.asList("SumUpModule", "SoundModule", "USBPrinterModule", "SunmiPrinterModule",
                "AcrCcidModule", "TseUsbModule"), modules);
        assertSame(activity, react.getCurrentActivity());
        assertSame(app, TerminalAndroid.getAppContextOrThrow());
    }
}
