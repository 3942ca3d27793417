/*
 * Launches the app through DartSide and checks what the launcher activity answers for: the Radio
 * module takes calls on its engine, a method it does not offer fails with CallFailed, and
 * restartApp relaunches MainActivity as a fresh task and kills the process.
 */
package com.nornefen.kdh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The launcher activity joins the Radio module; restarting starts it anew. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityRegistersTheRadioPluginOnItsEngine() {
        DartSide dart = new DartSide();
        assertEquals("1.0.8", dart.call("getVersion"));
    }

    @Test(expected = DartSide.CallFailed.class)
    public void aNameTheModuleDoesNotOfferIsNotImplemented() {
        new DartSide().call("usbEncryption");
    }

    @Test
    public void restartAppStartsTheLaunchActivityAsANewTaskAndEndsTheProcess() {
        DartSide dart = new DartSide();
        dart.call("restartApp");
        // Robolectric records started activities instead of running them, so the relaunch is read
        // back from the activity's shadow.
        Intent started = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masking with the two flags lets the intent carry other flags too; only these two must be
        // set.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, started.getFlags() & flags);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
