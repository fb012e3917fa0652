/*
 * Runs the chant screen: one looping MediaPlayer for the chosen track, bell and conch effect
 * players, a repeat-count spinner, a lyrics panel, wallpaper, share and rate actions. playsound
 * starts looping and posts two Handler timers: counterz raises the shown count once per track
 * length through a counterback task, and loop_stopper, due shortly before the chosen number of
 * passes ends, turns looping off so the completion listener can reset everything. selecttrack, the
 * call listener, ReplayListener and the teardown methods each cancel both timers when they act on
 * the chant. chkplay tells them whether a chant is running, and appactive decides whether onStop
 * releases the players and ends the process.
 */
package com.prilelia.manjunathachants;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity {
    Handler handler;
    PhoneStateListener stateListener;
    /**
     * ver is appended to the app name in the About dialog; autooff_text holds the toast text
     * chosen by ReplayListener before applyAutoOff shows it.
     */
    CharSequence autooff_text, ver = " v9.0";
    MediaPlayer mp = null, mpbell, conchm;
    NotificationManager mNotificationManager;
    /**
     * The same id posts the status notification in onPause and cancels it in onCreate and onStop,
     * so at most one such notification is shown at a time.
     */
    int notifyid = 12; //Unique for each notification that you create
    TextView tv;
    AppCompatImageView bv, be, sc, st;
    int currentselection = 0; // array item count starts from Zero
    /**
     * appactive becomes 1 on the first play and is set back to 0 only by the exit buttons in
     * onBackPressed; chkplay is 1 while a chant runs and gates the counter's rescheduling;
     * sound_length is the current track's duration in milliseconds; was_playing only carries state
     * inside applyAutoOff.
     */
    int appactive = 0, times_played = 0, sound_length, was_playing = 0, chkplay = 0;
    Spinner replay;
    /**
     * Number of passes before the auto stop; it stays 0 until the spinner reports a selection, and
     * position 0 sets it to 9999.
     */
    double play_times = 0;
    /**
     * Lets counterback raise the count; playsound sets it and the auto stop completion clears it.
     */
    boolean sound_playing = true;
    private Vibrator myVib;

    /**
     * The index of each label is the currentselection value that selecttrack maps to a raw track
     * and to a lyrics entry.
     */
    CharSequence[] items = {"1. Ganapathi Moola Mantra", "2.Aum Ganeshaya Namah", "3. Aum Gam ganapataye namaha", "Om Chanting"};

    private AdView mAdView;
    private ScrollView mLyricsParent;

    TextView mLyricsTv;
    private String[] mLyricsArray;
    private Toolbar toolbar;
    /**
     * Remembers whether the lyrics panel is visible so the Lyrics menu item can toggle it.
     */
    private boolean mIsLyricsShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_constrain);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // initLyrics has to run before selecttrack, which writes into mLyricsTv and indexes
        // mLyricsArray.
        initLyrics();
        // Load an ad into the AdMob banner view.
        Bundle extras = new Bundle();
        // Asks AdMob to serve only ads rated G.
        extras.putString("max_ad_content_rating", "G");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(adRequest);

        // Every timer is posted to this Handler, which is bound to the main thread, so their
        // callbacks can touch views directly.
        handler = new Handler();
        tv = findViewById(R.id.count_tv);
        bv = findViewById(R.id.play_btn);
        // Loads the track for currentselection, which is 0 at start, and sets sound_length before
        // anything can play.
        selecttrack();
        // The bell and conch players are created once and reused for every tap. onStop releases
        // them, or onDestroy when the screen is recreated.
        mpbell = MediaPlayer.create(this, R.raw.tbfp1);
        conchm = MediaPlayer.create(this, R.raw.conch1);
        myVib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        be = findViewById(R.id.bell_btn);
        sc = findViewById(R.id.conch_btn);
        st = findViewById(R.id.track_selection_btn);
        replay = findViewById(R.id.timer_spinner);

        // A long press on the background sets the same image as the Set as Wallpaper menu item.
        findViewById(R.id.background).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WallpaperManager myWallpaperManager = WallpaperManager.getInstance(v.getContext());
                // isWallpaperSupported exists only from API 23, so older versions set the
                // wallpaper without the check.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    //below Android 6 you can directly set wall paper
                    setAsWallpaper(MainActivity.this, R.drawable.god2b);
                } else{//on Android 6 and above check that wallpapers are supported
                    if (myWallpaperManager.isWallpaperSupported()) {
                        setAsWallpaper(MainActivity.this, R.drawable.god2b);
                    } else {
                        Toast.makeText(MainActivity.this, "Feature not supported", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        // Spinner positions 0 to 5 are mapped to play_times in ReplayListener, so the order of
        // this array resource has to match that switch.
        ArrayAdapter<CharSequence> replayAdapter = ArrayAdapter.createFromResource
                (this, R.array.Replay_arrays, android.R.layout.simple_spinner_item);
        replayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        replay.setAdapter(replayAdapter);
        replay.setOnItemSelectedListener(new ReplayListener());
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears a status notification left by an earlier onPause.
        mNotificationManager.cancel(notifyid);

        //
        //--------------- Stop playback when your phone is ringing or being busy -----------
        //
        stateListener = new PhoneStateListener() {

            // A ringing or active call rewinds the chant, stops both timers and resets the count
            // to 0. Returning to IDLE does not resume playback, so chkplay is set to 0 as well.
            public void onCallStateChanged(int state, String incomingNumber) {

                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // The player may already be paused or idle when the call arrives; the
                        // rewind runs either way so the next play starts at the top.
                        if (mp.isPlaying()) mp.pause();
                        mp.seekTo(0);
                        handler.removeCallbacks(counterz);
                        handler.removeCallbacks(loop_stopper);
                        tv.setText("0");
                        bv.setImageResource(R.drawable.playzz);
                        chkplay = 0;
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:

                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (mp.isPlaying()) mp.pause();
                        mp.seekTo(0);
                        handler.removeCallbacks(counterz);
                        handler.removeCallbacks(loop_stopper);
                        tv.setText("0");
                        bv.setImageResource(R.drawable.playzz);
                        chkplay = 0;
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // The same listener is unregistered in onDestroy.
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // The builder is made once, and its checked item is fixed to currentselection's value at
        // this point, 0; the track button's handler therefore re-checks the current item every
        // time the dialog opens.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Track");
        builder.setIcon(R.drawable.ic_launcher);
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Each case acts only when the choice differs from the current track: it switches
        // currentselection, reloads the player and, if a chant was running, starts the new one at
        // once. selecttrack has already stopped the old player and timers without touching
        // chkplay, so playsound finds the new mp idle and takes its start branch.
        builder.setSingleChoiceItems(items, currentselection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (currentselection != 0) {
                            currentselection = 0;
                            Toast.makeText(getApplicationContext(), items[which], Toast.LENGTH_SHORT).show();
                            selecttrack();
                            if (chkplay > 0) {
                                playsound();
                            }
                        }
                        break;
                    case 1:
                        if (currentselection != 1) {
                            currentselection = 1;
                            Toast.makeText(getApplicationContext(), items[which], Toast.LENGTH_SHORT).show();
                            selecttrack();
                            if (chkplay > 0) {
                                playsound();
                            }
                        }
                        break;
                    case 2:
                        if (currentselection != 2) {
                            currentselection = 2;
                            Toast.makeText(getApplicationContext(), items[which], Toast.LENGTH_SHORT).show();
                            selecttrack();
                            if (chkplay > 0) {
                                playsound();
                            }
                        }
                        break;
                    case 3:
                        if (currentselection != 3) {
                            currentselection = 3;
                            Toast.makeText(getApplicationContext(), items[which], Toast.LENGTH_SHORT).show();
                            selecttrack();
                            if (chkplay > 0) {
                                playsound();
                            }
                        }
                        break;
                    case 4:
                        if (currentselection != 4) {
                            currentselection = 4;
                            Toast.makeText(getApplicationContext(), items[which], Toast.LENGTH_SHORT).show();
                            selecttrack();
                            if (chkplay > 0) {
                                playsound();
                            }
                        }
                        break;
                    default:
                }
                dialog.dismiss();
            }
        });

        st.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog dialog = builder.create();
                dialog.show();
                // Needed because the builder's checked index was set to 0 when it was created.
                dialog.getListView().setItemChecked(currentselection, true);
            }
        });
        bv.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                playsound();
            }
        });

        be.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                playbell();
            }
        });

        sc.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                playconch();
            }
        });

    }

    /**
     * Runs on the thread pool, so the wallpaper task does not queue behind counterback tasks,
     * which use the default serial executor of execute.
     */
    private void setAsWallpaper(Context ctx, int wallpaperRes) {
        new SetWallpaper(ctx)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wallpaperRes);
    }

    private void initLyrics() {
        mLyricsTv = findViewById(R.id.lyrics_tv);
        mLyricsParent = findViewById(R.id.lyrics_parent);
        // Entries are read by currentselection in selecttrack, one per track in the same order.
        mLyricsArray = getResources().getStringArray(R.array.lyrics_array);

    }

    private ShareActionProvider shareActionProvider;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Setting the share intent as soon as the menu is built makes the share button usable
        // right away.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.menu_item_share);
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        setShareIntent(createShareIntent());
        return true;
    }


    private void setShareIntent(Intent shareIntent) {
        if (shareActionProvider != null) {
            shareActionProvider.setShareIntent(shareIntent);
        }
    }

    private Intent createShareIntent() {
        // Points to the store page for this app's own package name.
        String url = "https://play.google.com/store/apps/details?id="
                + this.getPackageName();
        String text = "Love this app please try " + url;
        Intent intent = ShareCompat.IntentBuilder.from(this).setType("text/plain")
                .setText(text)
                .getIntent();
        shareActionProvider.setShareIntent(intent);
        return intent;
    }


    /**
     * Releases any current player, cancels both timers and zeroes the count, then creates the
     * player for currentselection and shows its lyrics. chkplay and the play button image are left
     * unchanged, so the caller decides whether to start the new track.
     */
    protected void selecttrack() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
            handler.removeCallbacks(counterz);
            handler.removeCallbacks(loop_stopper);
            tv.setText("0");
        }
        // Only currentselection values 0 to 3 are mapped to a track here.
        if (currentselection == 0) {
            mp = MediaPlayer.create(this, R.raw.track1);
            // Duration in milliseconds; it sets both the counter period and the auto stop delay in
            // playsound.
            sound_length = mp.getDuration();
        } else if (currentselection == 1) {
            mp = MediaPlayer.create(this, R.raw.track2);
            sound_length = mp.getDuration();
        } else if (currentselection == 2) {
            mp = MediaPlayer.create(this, R.raw.track3);
            sound_length = mp.getDuration();
        } else if (currentselection == 3) {
            mp = MediaPlayer.create(this, R.raw.om);
            sound_length = mp.getDuration();
        }

        Log.d("mLyricsArray", "String.valueOf(mLyricsArray)");
        mLyricsTv.setText(mLyricsArray[currentselection].trim());
    }

    public void playconch() {
        // A short vibration confirms each tap.
        myVib.vibrate(150);
        // A tap while the conch is still sounding rewinds it, so it restarts from the top instead
        // of being ignored.
        if (conchm.isPlaying()) {
            conchm.seekTo(0);
            conchm.start();
        } else {
            conchm.start();
        }

    }

    public void playbell() {
        myVib.vibrate(150);
        // Same rewind-and-restart rule as playconch.
        if (mpbell.isPlaying()) {
            mpbell.seekTo(0);
            mpbell.start();

        } else {
            mpbell.start();
        }

    }

    /**
     * Toggles the chant on the current player. Stopping rewinds it, cancels both timers and shows
     * 0; starting sets the count to 1, loops the track and schedules both timers.
     */
    public void playsound() {
        // Marks the app as in use, so onStop keeps the players alive while the screen is in the
        // background.
        appactive = 1;
        if (mp.isPlaying()) {
            mp.pause();
            mp.seekTo(0);
            handler.removeCallbacks(counterz);
            handler.removeCallbacks(loop_stopper);
            tv.setText("0");
            bv.setImageResource(R.drawable.playzz);
            chkplay = 0;
        } else {
            sound_playing = true;
            times_played = 1;
            tv.setText("" + times_played);
            bv.setImageResource(R.drawable.stopzz);
            mp.seekTo(0);
            mp.start();
            mp.setLooping(true);
            // The first count increase falls one track length after start, when the second pass
            // begins.
            handler.postDelayed(counterz, sound_length);
            // Fires 0.2 of a pass before the last pass ends, so looping is off in time for that
            // pass to finish. With sound_length 10000 and play_times 11, the delay is 10000 × 10.8
            // = 108000 ms, inside the 11th pass; the count shows 11 and the track ends at 110000
            // ms. A product above int range casts to Integer.MAX_VALUE.
            handler.postDelayed(loop_stopper, (int) (sound_length * (play_times - .2)));
            // Keeps counterback rescheduling and tells the track dialog to start the new track
            // after a switch.
            chkplay = 1;
        }
    }

    /**
     * Turning looping off lets the current pass play to its end. The completion listener then
     * resets the count, the button, both timers and chkplay, and shows the toast. mp must be
     * non-null when this runs.
     */
    public Runnable loop_stopper = new Runnable() {

        @Override
        public void run() {
            // The completion listener is attached here; while a player loops it is not called, so
            // a listener left on mp from an earlier run stays idle until looping is turned off
            // again.
            mp.setLooping(false);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer player) {
                    // The player is kept, not released, so the next tap on play can start it again
                    // from 0.
                    player.pause();
                    player.seekTo(0);
                    player.setLooping(false);
                    sound_playing = false;
                    tv.setText("0");
                    times_played = 1;
                    bv.setImageResource(R.drawable.playzz);
                    handler.removeCallbacks(counterz);
                    handler.removeCallbacks(loop_stopper);
                    chkplay = 0;
                    Toast toast = Toast.makeText(getApplicationContext(), "Repeat completed & Audio stopped", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    };

    /**
     * Maps the spinner position to play_times. Position 0 (9999) shows no toast and does not
     * restart playback; it only cancels a pending stop.
     */
    public class ReplayListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long l) {

            // Reads the spinner's current position, which is the same value as pos in this
            // callback.
            switch (replay.getSelectedItemPosition()) {
                case 0:
                    // 9999 passes works as playing without an auto stop; a stop timer already
                    // pending for the running chant is dropped.
                    play_times = 9999;
                    handler.removeCallbacks(loop_stopper);
                    break;
                case 1:
                    play_times = 11;
                    autooff_text = "Auto off music after 11 counts";
                    applyAutoOff();
                    break;
                case 2:
                    play_times = 21;
                    autooff_text = "Auto off music after 21 counts";
                    applyAutoOff();
                    break;
                case 3:
                    play_times = 28;
                    autooff_text = "Auto off music after 28 counts";
                    applyAutoOff();
                    break;
                case 4:
                    play_times = 51;
                    autooff_text = "Auto off music after 51 counts";
                    applyAutoOff();
                    break;
                case 5:
                    play_times = 108;
                    autooff_text = "Auto off music after 108 counts";
                    applyAutoOff();
                    break;
                default:
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

        /**
         * If the chant is playing, restarts it from the top so the stop timer uses the new
         * play_times. If idle, only the toast shows. was_playing just passes the playing state
         * between the two blocks and is always 0 on return.
         */
        public void applyAutoOff() {
            Toast toast = Toast.makeText(getApplicationContext(), autooff_text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();


            // Looping goes off here and playsound turns it back on when it restarts the track.
            if (mp.isPlaying()) {
                mp.setLooping(false);
                handler.removeCallbacks(counterz);
                handler.removeCallbacks(loop_stopper);
                times_played = 1;
                tv.setText("0");
                was_playing = 1;
            }

            // A paused player reports not playing, so playsound takes its start branch and
            // schedules both timers again using the new play_times.
            if (was_playing >= 1) {
                mp.pause();
                mp.seekTo(0);
                playsound();
                was_playing = 0;
            }

        }
    }


    /**
     * Adds to the count on a worker thread, then updates the view and reschedules on the main
     * thread. The chain repeats until counterz is removed or the chant stops.
     */
    public class counterback extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... arg0) {
            // Runs on a worker thread; the count changes here but is shown only in onPostExecute
            // on the main thread.
            if (sound_playing) {
                times_played++;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Once chkplay is 0 the chain ends, because counterz is not posted again.
            if (chkplay > 0) {
                tv.setText("" + times_played);
                // The next count is due one track length after this task finishes, so the task's
                // own run time is added to each interval.
                handler.postDelayed(counterz, sound_length);
            }
            super.onPostExecute(result);
        }
    }

    public Runnable counterz = new Runnable() {

        @Override
        public void run() {
            // The argument is not read; doInBackground works on the times_played field.
            new counterback().execute(times_played);
        }
    };

    @Override
    public void onBackPressed() {
        // Both buttons end the app: appactive is set to 0 first, so the direct onStop call
        // releases the players and ends the process. Dismissing the dialog keeps the app running.
        new AlertDialog.Builder(this)
                .setMessage("Do you like to rate this app?")
                .setCancelable(true)
                .setPositiveButton("RATE NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        // A market: link opens this package's page in the store app.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        appactive = 0;
                        onStop();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        appactive = 0;
                        onStop();
                    }
                }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, since the method returns true in all cases.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {

            case R.id.Lyrics:
                if (mIsLyricsShown) {
                    mIsLyricsShown = false;
                    mLyricsParent.setVisibility(View.GONE);
                } else {
                    mIsLyricsShown = true;
                    mLyricsParent.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.Moreapps:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=pub:\"Example Publisher\"")));
                break;
            case R.id.changetrack:
                // Reuses the track button's handler, so the dialog opens with the current track
                // checked.
                st.performClick();
                break;
            case R.id.SetasWallpaper:
                WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    //below Android 6 you can directly set wall paper
                    setAsWallpaper(MainActivity.this, R.drawable.god2b);
                } else{//on Android 6 and above check that wallpapers are supported
                    if (myWallpaperManager.isWallpaperSupported()) {
                        setAsWallpaper(MainActivity.this, R.drawable.god2b);
                    } else {
                        Toast.makeText(MainActivity.this, "Feature not supported", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.menu_about:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(getString(R.string.app_name) + ver);
                builder.setTitle("About");
                builder.setPositiveButton("Close", null); // do nothing

                builder.setCancelable(true);

                // Create the Alert dialog
                AlertDialog dialog = builder.create();
                // Show the Alert Dialog box
                dialog.show();
                break;
        }

        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Posts the running notification each time the screen is paused, giving a way back to the
        // screen from the status bar.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText("is running")
                .setSmallIcon(R.drawable.ic_launcher);
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP with SINGLE_TOP brings back the existing MainActivity instead of stacking a
        // new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0, resultIntent, 0);
        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(notifyid, mBuilder.build());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only when appactive is 0, meaning nothing has played yet or an exit button was chosen,
        // does stopping release all three players, cancel the notification and end the process.
        // After a play, leaving the screen lets the chant keep running.
        if (appactive <= 0) {
            handler.removeCallbacks(counterz);
            handler.removeCallbacks(loop_stopper);
            mp.release();
            mp = null;
            mpbell.release();
            mpbell = null;
            conchm.release();
            conchm = null;
            if (mNotificationManager != null) {
                mNotificationManager.cancel(notifyid);
            }

            System.exit(0);
        }
    }

    /**
     * Runs when the screen is destroyed while the process lives on, as when it is recreated. It
     * frees what onCreate set up, so that the old players and call listener don't outlive it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            // LISTEN_NONE unregisters the call listener that onCreate registered.
            mgr.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        }
        handler.removeCallbacks(counterz);
        handler.removeCallbacks(loop_stopper);
        mp.release();
        mpbell.release();
        conchm.release();
    }

    /**
     * Static and holding the context through a WeakReference, so a pending wallpaper change does
     * not keep a finished screen alive; the UI steps check the reference before use.
     */
    private static class SetWallpaper extends AsyncTask<Integer, Void, Boolean> {

        WallpaperManager myWallpaperManager;
        ProgressDialog pg;

        private final WeakReference<Context> weakActivity;

        public SetWallpaper(Context activity) {
            this.weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Context activity = this.weakActivity.get();
            if(activity != null) {
                // The manager and progress dialog are set up on the main thread before the
                // background step runs.
                myWallpaperManager = WallpaperManager.getInstance(activity);
                pg = new ProgressDialog(activity);
                pg.setMessage("Please wait...");
                pg.setCancelable(false);
                pg.show();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... wallpapers) {
            try {
                // The image is decoded and applied off the main thread; an IOException is reported
                // to onPostExecute as false.
                myWallpaperManager.setResource(wallpapers[0]);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            Context activity = this.weakActivity.get();
            if(activity != null) {
                if (aBoolean)
                    Toast.makeText(activity, "Wallpaper changed successfully", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(activity, "Fail to set wallpaper", Toast.LENGTH_SHORT).show();
                // The progress dialog exists only if onPreExecute found the context, so it is
                // checked before cancelling.
                if(pg != null)
                pg.cancel();
            }
        }
    }

}
