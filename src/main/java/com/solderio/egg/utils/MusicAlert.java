/*
 * Process-wide singleton owning at most one looping alarm MediaPlayer. playSound and stopMusic are
 * synchronized on the instance, so a start and a stop from different threads cannot interleave and
 * leave a player unreleased.
 */
package com.solderio.egg.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.util.Log;

/**
 * Plays the system alarm tone in a loop until stopMusic.
 */
public class MusicAlert {

    private static MusicAlert musicAlert = new MusicAlert();
    private MediaPlayer mediaPlayer = null;

    private MusicAlert() {

    }

    public static MusicAlert getInstance() {
        return musicAlert;
    }

    public synchronized void playSound(Context context) {
        // A sound still playing is stopped first, so only one player ever runs.
        stopMusic();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
            player.prepare();
            player.start();
            // The field is set only after start succeeds, so a failed player is released locally
            // and stopMusic never sees it.
            mediaPlayer = player;
        } catch (Exception e) {
            Log.e("MusicAlert", "play alarm sound failed", e);
            player.release();
        }
    }

    public synchronized void stopMusic() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Clearing the field makes a second stopMusic call a no-op.
            mediaPlayer = null;
        }
    }
}
