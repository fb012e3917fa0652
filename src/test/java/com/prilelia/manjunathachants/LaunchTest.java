/*
 * Drives the launch in wall-clock time: each test sleeps and then idles the main looper instead of
 * advancing the looper clock, so the Splash delay really passes. The first test builds
 * MainActivity from the very intent Splash started; the second pauses Splash at once and expects
 * nothing to be started.
 */
package com.prilelia.manjunathachants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The start: Splash loops the bell, opens MainActivity after about 2.25 s, and MainActivity shows its screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashLoopsTheBellThenOpensMainActivity() throws InterruptedException {
        // Taken before setup, so waited counts the launch of Splash as well as its delay.
        long start = System.currentTimeMillis();
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        assertTrue(splash.get().welcome.isLooping());
        assertTrue(splash.get().welcome.isPlaying());

        Intent opened = null;
        // Polls every 50 ms; the 6000 ms cap makes a Splash that never opens anything fail here
        // instead of looping forever.
        while (opened == null && System.currentTimeMillis() - start < 6000) {
            Thread.sleep(50);
            // Runs whatever was posted to the main thread before the started intents are read.
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(splash.get()).getNextStartedActivity();
        }
        long waited = System.currentTimeMillis() - start;
        assertNotNull("Splash opened nothing", opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue("opened after " + waited + " ms", waited >= 2250);
        System.out.println("Splash opened " + opened.getComponent().getClassName() + " after " + waited + " ms");

        // Pausing must release the bell (END state) and leave Splash finishing.
        splash.pause();
        assertEquals(State.END, shadowOf(splash.get().welcome).getState());
        assertTrue(splash.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        String[] lyrics = main.getResources().getStringArray(R.array.lyrics_array);
        assertEquals("0", ((TextView) main.findViewById(R.id.count_tv)).getText().toString());
        assertEquals(lyrics[0].trim(), ((TextView) main.findViewById(R.id.lyrics_tv)).getText().toString());
        System.out.println("MainActivity shows count 0 and the lyrics of " + main.items[0]);
    }

    @Test
    public void leavingTheSplashBeforeTheDelayOpensNothing() throws InterruptedException {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
        // Paused right after setup; 2750 ms is 500 ms past the 2250 ms delay, so a start that
        // survived the pause would show up.
        splash.pause();
        Thread.sleep(2750);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
