package com.ixvatro.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric part of the start: {@link Console#main} runs this class through JUnitCore, so the console runs
 * inside the sandbox with the app's manifest, MainApplication and resources. Not a test (surefire skips it by name).
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleRun {

    @Test
    public void console() throws Exception {
        Console.run();
    }
}
