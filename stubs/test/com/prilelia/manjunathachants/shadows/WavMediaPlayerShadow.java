// Test-scope stand-in for the device's media decoder: Robolectric's MediaPlayer knows no media, so
// MediaPlayer.create would return null. This shadow first gives each raw resource the duration of
// its WAV file, and then lets a call in a wrong state put the player in its error state, as a
// device does. Registered for every run in robolectric.properties.
package com.prilelia.manjunathachants.shadows;

import android.content.Context;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

@Implements(MediaPlayer.class)
public class WavMediaPlayerShadow extends ShadowMediaPlayer {

    @Implementation
    protected static MediaPlayer create(Context context, int resId) {
        try (AudioInputStream wav = AudioSystem.getAudioInputStream(
                new BufferedInputStream(context.getResources().openRawResource(resId)))) {
            int durationMs = (int) (wav.getFrameLength() * 1000 / wav.getFormat().getFrameRate());
            addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + resId),
                    new MediaInfo(durationMs, 0));
        } catch (IOException | UnsupportedAudioFileException e) {
            return null;
        }
        MediaPlayer player = ShadowMediaPlayer.create(context, resId);
        if (player != null) {
            ((ShadowMediaPlayer) Shadow.extract(player)).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
        }
        return player;
    }
}
