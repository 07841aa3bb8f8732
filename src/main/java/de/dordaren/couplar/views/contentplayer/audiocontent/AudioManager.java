package de.dordaren.couplar.views.contentplayer.audiocontent;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Wraps one MediaPlayer; init must run before any other method, since all of them use mediaPlayer.
 */
public class AudioManager {
    private Context context;
    /**
     * Tracked here rather than read from the player; only the methods below change it.
     */
    private boolean isPlaying;
    private MediaPlayer mediaPlayer;

    public AudioManager(Context context) {
        this.context = context;
        this.isPlaying = false;
    }

    /*
     * initialize media player with a given filename
     */
    public void init(String filename) {
        // A second init replaces the player, so the one before is released first.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        Uri uri = Uri.parse(filename);
        mediaPlayer = MediaPlayer.create(context, uri);
        // Every completed seek starts playback, so seeking resumes sound even while paused.
        mediaPlayer.setOnSeekCompleteListener(MediaPlayer::start);
    }

    /*
     * start audio playback
     */
    public void startSound() {
        mediaPlayer.start();
        isPlaying = true;
    }

    /*
     * pause audio playback
     */
    public void pauseSound() {
        mediaPlayer.pause();
        isPlaying = false;
    }

    /*
     * stop audio playback
     */
    public void stopSound() {
        mediaPlayer.stop();
        isPlaying = false;
    }

    /*
     * stops and releases playback, call on Activity destruction
     */
    public void release() {
        stopSound();
        mediaPlayer.release();
    }

    /*
     * jumps back specified seconds from given current position
     */
    public void jumpBackwardsForSeconds(int seconds, int currentPosition) {
        // Seconds to milliseconds, floored at 0: position 4000 minus 10 seconds gives -6000, which
        // is seeked as 0.
        int position = currentPosition - (1000 * seconds);

        if (position < 0) {
            position = 0;
        }

        mediaPlayer.seekTo(position);
    }

    /*
     * jumps forward specified seconds from given current position
     */
    public void jumpForwardForSeconds(int seconds, int currentPosition) {
        int position = currentPosition + (1000 * seconds);

        // don't jump further than the file duration
        if (position > mediaPlayer.getDuration()) {
            position = mediaPlayer.getDuration();
        }

        mediaPlayer.seekTo(position);
    }

    /*
     * jumps to specified position
     */
    public void jumpToPosition(int milliSeconds) {
        mediaPlayer.seekTo(milliSeconds);
        // Set to true because the seek-complete listener starts playback.
        isPlaying = true;
    }

    /*
     * returns duration of currently set media source
     */
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public boolean isPlaying() {
        return isPlaying;
    }
}
