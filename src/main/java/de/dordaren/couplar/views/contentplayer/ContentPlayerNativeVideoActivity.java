/*
 * Plays a local video file, given as a filesystem path in the "file_uri" extra, in a VideoView
 * with on-screen MediaController controls. Playback starts once the player is prepared. The
 * position is saved in onPause and restored in onResume, so the video resumes where it left off
 * after the activity returns.
 */
package de.dordaren.couplar.views.contentplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import de.dordaren.couplar.R;

import java.io.File;

public class ContentPlayerNativeVideoActivity extends Activity implements MediaPlayer.OnPreparedListener {
    private VideoView     videoView;
    /**
     * Playback position in milliseconds, as returned by VideoView.getCurrentPosition.
     */
    private int           videoPosition = 0;
    private MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        String videoUri = (String) bundle.get("file_uri");
        setContentView(R.layout.activity_content_video);
        videoView = (VideoView) findViewById(R.id.video);
        videoView.setVideoURI(Uri.fromFile(new File(videoUri)));
        playVideo(videoUri);
    }

    @Override
    protected void onDestroy() {
        videoView.suspend();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Captured before pausing, because once the activity is back in the foreground onResume
        // seeks to this value.
        videoPosition = videoView.getCurrentPosition();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, when the position is 0. VideoView records a
        // start request made before preparation and begins once prepared, and onPrepared starts it
        // as well.
        videoView.seekTo(videoPosition);
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        // Playback is stopped and the view suspended before the default back handling closes the
        // activity.
        videoView.stopPlayback();
        videoView.suspend();
        super.onBackPressed();
        finish();
    }


    private void playVideo(final String videoUri) {
        try {
            mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            Uri video = Uri.fromFile(new File(videoUri));
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(video);
            videoView.requestFocus();
            // This activity's onPrepared starts playback as soon as the media is ready.
            videoView.setOnPreparedListener(this);

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        videoView.start();
    }
}
