/*
 * Robolectric test that builds MainActivity through its full lifecycle setup and checks that the
 * first activity it starts is LockActivity.
 */
package com.jl.secret_notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a fresh install does: MainActivity opens LockActivity to set the lock. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartOpensLockActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        // The short class name is printed for the test log only and is not asserted.
        System.out.println("MainActivity opened " + started.getComponent().getShortClassName());
    }
}
