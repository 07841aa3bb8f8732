/*
 * Plays one audio file named by the intent extras and shows the title, description and cover image
 * from the extras. Play, pause, the jump buttons and the seek bar all go through AudioManager. The
 * shown position is never read back from the player. Instead, setProgressionTo starts an RxJava
 * one-second interval from a base position, and each tick writes currentPosition and updates the
 * counter text and the seek bar on the main thread. Each play, jump or drag restarts that interval
 * from a new base, and pause or destroy disposes it.
 */
package de.dordaren.couplar.views.contentplayer.audiocontent;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import de.dordaren.couplar.R;
import de.dordaren.couplar.utils.DateHelper;
import de.dordaren.couplarsdk.models.BookPageContent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class ContentPlayerNativeAudioActivity extends AppCompatActivity {
    private ImageView toolbarBackButton;
    private TextView title;
    private TextView description;
    private ImageView coverImage;
    private ImageView playButton;
    private ImageView jumpBackWardsButton;
    private ImageView jumpForwardButton;
    private SeekBar seekBar;
    private TextView counterDuration;
    private TextView totalDuration;
    private AudioManager audioManager;
    private BookPageContent content;

    private String fileUri;
    private String iconUri;
    /**
     * Passed to AudioManager for the jump, and used by the progress display in the jump listeners.
     */
    private static final int SECONDS_TO_JUMP = 10;
    /**
     * At most one progress subscription is alive, because setProgressionTo disposes the old one
     * before it stores a new one; stop and pausePlayBack expect this to be set, and onCreate sets
     * it before any button can be used.
     */
    private Disposable timer;
    /**
     * Player duration in milliseconds, used as the seek bar maximum and as the upper bound for
     * tick positions and forward jumps.
     */
    private int duration;
    /**
     * Position in milliseconds as counted by the timer ticks, used as the base for the jumps and
     * for resuming after a pause.
     */
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_content_player);
        getSupportActionBar().hide();
        Intent intent = getIntent();
        content = (BookPageContent) intent.getSerializableExtra("bookPageContent");
        fileUri = (String) getIntent().getExtras().get("file_uri");
        iconUri = (String) getIntent().getExtras().get("icon_uri");

        initializeViews();
        setListeners();
        setTitleAndDescription(content.getTitle(), content.getDescription());

        setPlaybackButtonsEnabled();

        currentPosition = 0;
        audioManager = new AudioManager(this);
        audioManager.init(fileUri);
        duration = audioManager.getDuration();

        // The seek bar maximum is the duration itself, so seek bar progress values are
        // milliseconds and go straight to jumpToPosition.
        setUpSeekBar(duration, DateHelper.convertMillisecondsToPlaytime(duration));
        setPlaybackButtonsEnabled();

        setCoverImage(iconUri);
        setProgressionTo(currentPosition);
        // This second init releases the player created above and builds a new one for the same
        // file, which startPlayback then starts; duration was read from the first player.
        audioManager.init(fileUri);
        startPlayback();
    }

    @Override
    protected void onDestroy() {
        stop();
        super.onDestroy();
    }

    private void stop() {
        // The timer is disposed first so that no tick updates the views after the player is
        // stopped and released.
        timer.dispose();
        audioManager.stopSound();
        audioManager.release();
    }

    private void startPlayback() {
        // Restarts the tick count from currentPosition, so after a pause the counter continues
        // from the last tick.
        setProgressionTo(currentPosition);
        audioManager.startSound();
        setPlayButtonIcon(false);
    }

    private void pausePlayBack() {
        // Disposing freezes currentPosition at the last tick, and startPlayback resumes from that
        // value.
        timer.dispose();
        audioManager.pauseSound();
        setPlayButtonIcon(true);
    }

    private void setTitleAndDescription(String title, String description) {
        this.title.setText(title);
        if (description != null) {
            this.description.setText(description);
        }
    }

    private void setCoverImage(String url) {
        if (iconUri != null && !iconUri.isEmpty()) {
            url = "file://" + iconUri;
        }
        if (!url.isEmpty()) {
            Picasso.get().load(url)
                    .placeholder(R.drawable.a2m_ic_audioplayer_cover_placeholder)
                    .fit()
                    .centerCrop()
                    .into(this.coverImage);
        }
    }

    private void setPlaybackButtonsEnabled() {
        this.playButton.setEnabled(true);
        this.jumpBackWardsButton.setEnabled(true);
        this.jumpForwardButton.setEnabled(true);
    }

    private void setUpSeekBar(int milliseconds, String time) {
        this.seekBar.setProgress(0);
        this.seekBar.setMax(milliseconds);
        this.totalDuration.setText(time);
    }

    private void setPlaybackTimer(String time) {
        counterDuration.setText(time);
    }

    private void setPlayButtonIcon(boolean isPlay) {
        // true shows the play icon for the paused state, and false shows the pause icon while
        // playing.
        playButton.setImageResource(isPlay
                ? R.drawable.a2m_ic_play_thin_outline
                : R.drawable.a2m_ic_pause_thin_outline);
    }

    private void setSeekBarProgress(int progress) {
        seekBar.setProgress(progress);
    }

    private void initializeViews() {
        toolbarBackButton = findViewById(R.id.toolbar_back);
        title = findViewById(R.id.audio_title);
        description = findViewById(R.id.audio_description);
        coverImage = findViewById(R.id.coverImage);
        playButton = findViewById(R.id.audio_play_button);
        jumpBackWardsButton = findViewById(R.id.audio_jump_back_button);
        jumpForwardButton = findViewById(R.id.audio_jump_forward_button);
        counterDuration = findViewById(R.id.durationCounter);
        totalDuration = findViewById(R.id.totalDuration);
        seekBar = findViewById(R.id.audio_progressbar);
    }

    private void setListeners() {
        toolbarBackButton.setOnClickListener(view -> onBackPressed());

        playButton.setOnClickListener(view -> {
            if (audioManager.isPlaying()) {
                pausePlayBack();
            } else {
                startPlayback();
            }
        });
        jumpBackWardsButton.setOnClickListener(view -> {
            if (audioManager.isPlaying()) {
                // Example: currentPosition 4000 gives 4000 - 10000 = -6000, clamped to 0 both here
                // and in the player.
                audioManager.jumpBackwardsForSeconds(SECONDS_TO_JUMP, currentPosition);
                // seconds to milliseconds, clamped like the player position
                setProgressionTo(Math.max(0, currentPosition - (1000 * SECONDS_TO_JUMP)));
            }
        });
        jumpForwardButton.setOnClickListener(view -> {
            if (audioManager.isPlaying()) {
                // Example: currentPosition 55000 with duration 60000 gives 65000, which is shown
                // as 60000.
                audioManager.jumpForwardForSeconds(SECONDS_TO_JUMP, currentPosition);
                // seconds to milliseconds, clamped like the player position
                setProgressionTo(Math.min(duration, currentPosition + (1000 * SECONDS_TO_JUMP)));
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Tick updates also call setProgress and reach this listener with fromUser false;
                // without this check every tick would seek the player.
                if (fromUser) {
                    // jumpToPosition marks the manager as playing, and its seek-complete listener
                    // starts the player, so a drag while paused resumes playback and the icon
                    // switches to pause.
                    audioManager.jumpToPosition(progress);
                    setPlayButtonIcon(false);
                    setProgressionTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setProgressionTo(int milliSeconds) {
        setPlaybackTimer(DateHelper.convertMillisecondsToPlaytime(milliSeconds));

        if (timer != null) {
            timer.dispose();
        }
        // interval first emits t = 0 after one second, so with base 10000 the ticks show 10000,
        // then 11000, then 12000.
        timer = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                    int position = (int) (milliSeconds + (t * 1000));
                    // Ticks beyond duration change nothing, so the counter stays at its last value
                    // while the subscription keeps running until it is disposed.
                    if (position <= duration) {
                        currentPosition = position;
                        final String time = DateHelper.convertMillisecondsToPlaytime(position);
                        setPlaybackTimer(time);
                        setSeekBarProgress(position);
                    }
                });
    }
}
