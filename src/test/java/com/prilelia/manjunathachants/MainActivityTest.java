/*
 * Exercises MainActivity through its views, menu, dialogs and system services, each test starting
 * from a freshly set-up activity. Tests take pass lengths from mp.getDuration() and advance the
 * main looper by multiples of it to cross pass ends. Results are read back through the count text,
 * the play icon, toasts and the shadows of the system services. AsyncTask work runs inline, and
 * the wallpaper shadow is reset before every test, so its static state does not carry over.
 */
package com.prilelia.manjunathachants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.prilelia.manjunathachants.shadows.WallpaperManagerShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;

/** Each job of MainActivity, as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set fresh by setUp for every test; controller is kept to drive pause and recreate on the
     * same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Makes AsyncTask work run on the calling thread, so background work completes on the
        // test's own thread before its results are asserted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Undoes the supported and failure values set by wallpaperMenuReportsUnsupportedAndFailure
        // and clears the recorded resource that the long-press test checks.
        WallpaperManagerShadow.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Lets ms pass on the main looper in steps, so that what a task posts for a later step runs in time. */
    private void idle(long ms) {
        // The do-while runs at least one step, so idle(0) still runs what is due now; idle(120)
        // runs steps of 50, 50 and 20 ms.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 50)));
            ms -= 50;
        } while (ms > 0);
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.count_tv)).getText().toString();
    }

    private int playImage() {
        // Compares by the resource id the drawable was created from, which is what the play/stop
        // image swap changes.
        return shadowOf(((ImageView) activity.findViewById(R.id.play_btn)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /**
     * A full stop: the player is not playing and is rewound to 0, the count is back to 0 and the
     * play icon is restored.
     */
    private void assertStopped() {
        assertFalse(activity.mp.isPlaying());
        assertEquals(0, activity.mp.getCurrentPosition());
        assertEquals("0", count());
        assertEquals(R.drawable.playzz, playImage());
    }

    private void pickTrack(int which) {
        tap(R.id.track_selection_btn);
        // Clicks list entry which of the track dialog just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle(0);
    }

    @Test
    public void playTapLoopsTheTrackAndSecondTapStopsIt() {
        tap(R.id.play_btn);
        assertTrue(activity.mp.isPlaying());
        assertTrue(activity.mp.isLooping());
        assertEquals("1", count());
        assertEquals(R.drawable.stopzz, playImage());

        // Lets the position move past 0, so the zero position checked by assertStopped shows a
        // rewind rather than an untouched player.
        idle(300);
        tap(R.id.play_btn);
        assertStopped();
    }

    @Test
    public void recreatingTheScreenReleasesThePlayersAndCallListenerOfTheOldOne() {
        tap(R.id.play_btn);
        MediaPlayer[] old = {activity.mp, activity.mpbell, activity.conchm};
        // Recreating destroys the old activity, which must release all three of its players.
        controller.recreate();
        for (MediaPlayer player : old) {
            assertEquals(State.END, shadowOf(player).getState());
        }
        // The old listener, if still there, would reach its released player, which throws.
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Passes if dispatching the ringing state throws nothing.
        idle(0);
    }

    @Test
    public void countGoesUpAtTheEndOfEachPass() {
        tap(R.id.play_btn);
        // The pass length comes from the track's media info; with a 1000 ms pass, the count still
        // shows 1 at 990 ms, 2 at 1010 ms and 3 at 2010 ms.
        int pass = activity.mp.getDuration();
        idle(pass - 10);
        assertEquals("1", count());
        idle(20);
        assertEquals("2", count());
        idle(pass);
        assertEquals("3", count());
        // Counting passes does not stop the loop.
        assertTrue(activity.mp.isPlaying());
    }

    @Test
    public void autoOffRestartsThePassesAndStopsAfterTheChosenCount() {
        // Entry 0 of the replay spinner is no auto off; choosing it gives no toast.
        activity.replay.setSelection(0);
        idle(0);
        assertNull(ShadowToast.getLatestToast());

        tap(R.id.play_btn);
        int pass = activity.mp.getDuration();
        // Three pass ends plus 10 ms put the count at 4.
        idle(pass * 3 + 10);
        assertEquals("4", count());
        // Entry 1 is 11 counts; choosing it while the track plays restarts at count 1 from
        // position 0.
        activity.replay.setSelection(1);
        idle(0);
        assertEquals("Auto off music after 11 counts", ShadowToast.getTextOfLatestToast());
        assertEquals("1", count());
        assertTrue(activity.mp.isPlaying());
        assertEquals(0, activity.mp.getCurrentPosition());

        // Ten more pass ends bring the count to 11; the stop comes only at the end of the 11th
        // pass.
        idle(pass * 10 + 10);
        assertEquals("11", count());
        assertTrue(activity.mp.isPlaying());
        idle(pass);
        assertStopped();
        assertEquals("Repeat completed & Audio stopped", ShadowToast.getTextOfLatestToast());
        // After the auto stop, choosing another track swaps it without starting it.
        pickTrack(1);
        assertFalse(activity.mp.isPlaying());

        // Choosing no auto off while the chant plays cancels the stop after 11.
        tap(R.id.play_btn);
        activity.replay.setSelection(0);
        // Twelve passes would reach the 11-count stop if it were still set.
        idle(activity.mp.getDuration() * 12);
        assertTrue(activity.mp.isPlaying());
    }

    @Test
    public void trackDialogSwapsTheTrackAndItsLyrics() {
        String[] lyrics = activity.getResources().getStringArray(R.array.lyrics_array);
        tap(R.id.play_btn);
        MediaPlayer first = activity.mp;
        tap(R.id.track_selection_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Track", shadowOf(dialog).getTitle().toString());
        // Four tracks are listed, with the one playing (the first, at start) checked.
        assertEquals(4, dialog.getListView().getCount());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());

        // Picking a different track closes the dialog, shows its name in a toast and swaps the
        // lyrics. It also starts a new player at count 1 whose duration is stored in sound_length.
        shadowOf(dialog).clickOnItem(2);
        idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(activity.items[2], ShadowToast.getTextOfLatestToast());
        assertEquals(lyrics[2].trim(), ((TextView) activity.findViewById(R.id.lyrics_tv)).getText().toString());
        assertNotSame(first, activity.mp);
        assertTrue(activity.mp.isPlaying());
        assertEquals("1", count());
        assertEquals(activity.mp.getDuration(), activity.sound_length);

        // The menu opens it too, now with the third track checked; the current one and Cancel only close it.
        MediaPlayer third = activity.mp;
        shadowOf(activity).clickMenuItem(R.id.changetrack);
        idle(0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(2);
        idle(0);
        assertFalse(dialog.isShowing());
        tap(R.id.track_selection_btn);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        // Neither re-picking the current track nor Cancel replaced or stopped the player.
        assertSame(third, activity.mp);
        assertTrue(activity.mp.isPlaying());
    }

    @Test
    public void lyricsMenuShowsAndHidesTheLyrics() {
        View lyrics = activity.findViewById(R.id.lyrics_parent);
        // The lyrics start hidden; each menu click flips their visibility.
        assertEquals(View.GONE, lyrics.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.Lyrics);
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.Lyrics);
        assertEquals(View.GONE, lyrics.getVisibility());
    }

    @Test
    public void bellAndConchVibrateAndPlayFromTheTop() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        int[] buttons = {R.id.bell_btn, R.id.conch_btn};
        MediaPlayer[] players = {activity.mpbell, activity.conchm};
        for (int i = 0; i < 2; i++) {
            tap(buttons[i]);
            // Each tap vibrates for 150 ms.
            assertEquals(150, shadowOf(vibrator).getMilliseconds());
            assertTrue(players[i].isPlaying());
            // Lets the sound advance at least 200 ms, so the second tap's position of 0 shows it
            // restarts from the top while still playing.
            idle(200);
            assertTrue(players[i].getCurrentPosition() >= 200);
            tap(buttons[i]);
            assertTrue(players[i].isPlaying());
            assertEquals(0, players[i].getCurrentPosition());
        }
    }

    private void assertWallpaperToast(String text) {
        // Idles first, so a toast posted back to the main thread by the wallpaper work is shown
        // before it is read.
        idle(0);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOnTheBackgroundSetsTheWallpaper() {
        activity.findViewById(R.id.background).performLongClick();
        assertWallpaperToast("Wallpaper changed successfully");
        // The resource the wallpaper shadow recorded through setResource.
        assertEquals(R.drawable.god2b, WallpaperManagerShadow.wallpaperResource);
        // A Please wait progress dialog was shown and is dismissed once the work is done.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please wait...", shadowOf(wait).getMessage().toString());
        assertFalse(wait.isShowing());
    }

    @Test
    public void wallpaperMenuReportsUnsupportedAndFailure() {
        WallpaperManagerShadow.supported = false;
        shadowOf(activity).clickMenuItem(R.id.SetasWallpaper);
        // An unsupported device gets the same toast from the menu and from a long press.
        assertWallpaperToast("Feature not supported");
        activity.findViewById(R.id.background).performLongClick();
        assertWallpaperToast("Feature not supported");

        WallpaperManagerShadow.supported = true;
        // The shadow's setResource now throws this before recording anything, so the resource
        // stays 0.
        WallpaperManagerShadow.failure = new IOException("disk full");
        shadowOf(activity).clickMenuItem(R.id.SetasWallpaper);
        assertWallpaperToast("Fail to set wallpaper");
        assertEquals(0, WallpaperManagerShadow.wallpaperResource);
    }

    @Test
    public void shareActionHoldsTheStoreLink() throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(MenuItemCompat.getActionProvider(toolbar.getMenu().findItem(R.id.menu_item_share))
                instanceof ShareActionProvider);
        // The provider hands its intent to its history model, which the support library keeps package-private.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        Method getIntent = model.getMethod("getIntent");
        // get is static, hence the null receiver; with the default history file name it returns
        // the model for the share provider, and getIntent returns the intent set on it.
        Intent share = (Intent) getIntent.invoke(get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals("text/plain", share.getType());
        assertEquals("Love this app please try https://play.google.com/store/apps/details?id=com.prilelia.ganapathimoolamantra",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreAppsOpensThePublisherSearch() {
        shadowOf(activity).clickMenuItem(R.id.Moreapps);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:\"Example Publisher\"", store.getDataString());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("About", shadowOf(about).getTitle().toString());
        assertEquals("Ganapathi Moola Mantra v9.0", shadowOf(about).getMessage().toString());
        assertEquals("Close", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void leavingTheScreenPostsTheRunningNotificationAndComingBackClearsIt() {
        tap(R.id.play_btn);
        // Pausing while the chant plays posts notification 12, whose content intent returns to
        // MainActivity.
        controller.pause();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification running = shadowOf(manager).getNotification(12);
        assertEquals("Ganapathi Moola Mantra", shadowOf(running).getContentTitle().toString());
        assertEquals("is running", shadowOf(running).getContentText().toString());
        assertEquals(R.drawable.ic_launcher, running.getSmallIcon().getResId());
        Intent back = shadowOf(running.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        // A new MainActivity that is set up cancels notification 12.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(manager).getNotification(12));
    }

    @Test
    public void ringingOrOffHookStopsTheChantAndIdleDoesNothing() {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        int[] calls = {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK};
        // A call before the chant was ever started must leave the player able to play.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        for (int call : calls) {
            tap(R.id.play_btn);
            idle(300);
            // An idle call state must leave the chant playing.
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
            idle(0);
            assertTrue(activity.mp.isPlaying());
            // A ringing or off-hook state stops and rewinds the chant, as assertStopped checks.
            shadowOf(phone).setCallState(call);
            idle(0);
            assertStopped();
            // Two more pass lengths keep the count at 0, so no pass-end counting goes on after the
            // call stop.
            idle(activity.mp.getDuration() * 2);
            assertEquals("0", count());
        }
        // Choosing a track after a call stop does not start playback.
        pickTrack(1);
        assertFalse(activity.mp.isPlaying());
    }

    /** Clicks a button of the back dialog, whose listener ends the process: the exit is caught. */
    private void exitThrough(int button) {
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you like to rate this app?", shadowOf(dialog).getMessage().toString());
        // Paused as on leaving the screen, so the check on notification 12 at the end covers
        // anything a pause could have posted.
        controller.pause();
        SecurityManager before = System.getSecurityManager();
        // Allows every permission except exit, and turns System.exit into a SecurityException that
        // names its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        boolean exited = false;
        try {
            dialog.getButton(button).performClick();
            idle(0);
        } catch (SecurityException e) {
            // Only exit status 0 counts; any other SecurityException leaves exited false.
            exited = e.getMessage().equals("exit 0");
        } finally {
            // Restored in all cases, so later tests do not run under this manager.
            System.setSecurityManager(before);
        }
        assertTrue("the process did not end", exited);
        // The exit path drops all three players and cancels notification 12.
        assertNull(activity.mp);
        assertNull(activity.mpbell);
        assertNull(activity.conchm);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(12));
    }

    @Test
    public void backRateNowOpensTheStoreThenExits() {
        tap(R.id.play_btn);
        // Rate now starts the market details page before the process exits.
        exitThrough(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.prilelia.ganapathimoolamantra", store.getDataString());
    }

    @Test
    public void backExitEndsWithoutTheStore() {
        exitThrough(DialogInterface.BUTTON_NEGATIVE);
        // Exit starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void adBannerAsksForGeneralAudienceAds() {
        AdView ad = activity.findViewById(R.id.adView);
        // The AdView here keeps the last AdRequest it loaded; the AdMob extras of that request
        // must ask for the G content rating.
        Bundle extras = ad.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("G", extras.getString("max_ad_content_rating"));
    }
}
