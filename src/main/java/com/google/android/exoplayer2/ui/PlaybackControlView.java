/*
 * Draws a bar of transport controls over an ExoPlayer and keeps it in step with the player. One
 * ComponentListener receives player events, seek bar drags and button clicks, turns them into
 * seeks or play/pause changes, and redraws through updateNavigation, updatePlayPauseButton and
 * updateProgress. Two posted runnables carry the timing: updateProgressAction lets updateProgress
 * reschedule itself about once a second while playback runs, and hideAction hides the view
 * showTimeoutMs after the last interaction. setPlayer must be called before any button click,
 * since the click and seek handlers use player without a null check.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dralatro.downloadaccelerator.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;

import java.util.Formatter;
import java.util.Locale;

/**
 * A view for controlling player playback.
 */
public class PlaybackControlView extends FrameLayout {

  public interface VisibilityListener {
  }

  private final ComponentListener componentListener;
  private final View previousButton;
  private final View nextButton;
  private final View rewindButton;
  private final View fastForwardButton;
  private final ImageButton playPauseButton;
  private final TextView durationView;
  private final TextView currentTimeView;
  private final SeekBar progressBar;
  private final StringBuilder formatBuilder;
  private final Formatter formatter;
  private final Timeline.Window window;
  /**
   * Posted by updateProgress to call itself again; removed on hide, on detach and before each
   * repost, so at most one is queued.
   */
  private final Runnable updateProgressAction;
  private final Runnable hideAction;

  private ExoPlayer player;
  private VisibilityListener visibilityListener;

  /**
   * True from the start to the end of a seek bar drag; while set, updateProgress leaves the thumb
   * and the time text alone so the drag is not overwritten.
   */
  private boolean scrubbing;
  private int rewindMs;
  private int fastForwardMs;
  private int showTimeoutMs;
  /**
   * Absolute SystemClock.uptimeMillis() deadline for hiding, kept even while detached so
   * onAttachedToWindow can post the time left.
   */
  private long hideAtMs;

  public PlaybackControlView(Context context) {
    this(context, null);
  }

  public PlaybackControlView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    updateProgressAction = new Runnable() {
      @Override
      public final void run() {
        updateProgress();
      }
    };
    hideAction = new Runnable() {
      @Override
      public final void run() {
        hide();
      }
    };

    // Defaults, replaced below by any rewind_increment, fastforward_increment or show_timeout set
    // in the layout XML.
    rewindMs = 5000;
    fastForwardMs = 15000;
    showTimeoutMs = 5000;
    // Nothing is due until a timeout starts: 0 would read as a time already passed at the first attach.
    hideAtMs = -9223372036854775807L;
    if (attrs != null) {
      TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlaybackControlView, 0, 0);
      try {
        rewindMs = a.getInt(R.styleable.PlaybackControlView_rewind_increment, rewindMs);
        fastForwardMs = a.getInt(R.styleable.PlaybackControlView_fastforward_increment, fastForwardMs);
        showTimeoutMs = a.getInt(R.styleable.PlaybackControlView_show_timeout, showTimeoutMs);
      } finally {
        // Recycled in finally so the TypedArray is returned even if a read throws.
        a.recycle();
      }
    }
    window = new Timeline.Window();
    formatBuilder = new StringBuilder();
    // The formatter appends into formatBuilder, which stringForTime empties before each use, so
    // one pair serves every call.
    formatter = new Formatter(formatBuilder, Locale.getDefault());
    componentListener = new ComponentListener();

    LayoutInflater.from(context).inflate(R.layout.playback_control, this);
    durationView = (TextView) findViewById(R.id.playback_duration);
    currentTimeView = (TextView) findViewById(R.id.playback_position);
    progressBar = (SeekBar) findViewById(R.id.playback_progress);
    progressBar.setOnSeekBarChangeListener(componentListener);
    // Scale of 0..1000 that timeToProgress and the seek bar listener convert to and from.
    progressBar.setMax(1000);
    playPauseButton = (ImageButton) findViewById(R.id.playback_play_pause);
    playPauseButton.setOnClickListener(componentListener);
    previousButton = findViewById(R.id.playback_previous);
    previousButton.setOnClickListener(componentListener);
    nextButton = findViewById(R.id.playback_next);
    nextButton.setOnClickListener(componentListener);
    rewindButton = findViewById(R.id.playback_rewind);
    rewindButton.setOnClickListener(componentListener);
    fastForwardButton = findViewById(R.id.playback_fast_forward);
    fastForwardButton.setOnClickListener(componentListener);
  }

  /**
   * Sets the player the control drives and listens to, then shows its state.
   */
  public void setPlayer(ExoPlayer player) {
    this.player = player;
    // player must not be null: addListener is called on it directly.
    player.addListener(componentListener);
    updateAll();
  }

  public final void hide() {
    // Does nothing when already hidden; otherwise it stops both runnables and clears the deadline
    // so a later attach posts no hide.
    if (isVisible()) {
      setVisibility(View.GONE);
      if (visibilityListener != null) {
        getVisibility();
      }
      removeCallbacks(updateProgressAction);
      removeCallbacks(hideAction);
      // -9223372036854775807L marks an unset time
      hideAtMs = -9223372036854775807L;
    }
  }

  private boolean isVisible() {
    return getVisibility() == View.VISIBLE;
  }

  /**
   * Restarts the hide countdown: with a 5,000 ms timeout at uptime 10,000, hideAtMs becomes
   * 15,000. The deadline is stored even when detached, and a timeout of 0 or less turns auto hide
   * off.
   */
  private void resetHideCallbacks() {
    removeCallbacks(hideAction);
    if (showTimeoutMs > 0) {
      hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs;
      if (isAttachedToWindow()) {
        postDelayed(hideAction, showTimeoutMs);
      }
    } else {
      hideAtMs = -9223372036854775807L;
    }
  }

  private void updateAll() {
    updatePlayPauseButton();
    updateNavigation();
    updateProgress();
  }

  private void updatePlayPauseButton() {
    // Hidden or detached views skip the redraw; updateAll on attach and when a key shows the view
    // brings them up to date.
    if (!isVisible() || !isAttachedToWindow()) {
      return;
    }
    boolean playing = player != null && player.getPlayWhenReady();
    String contentDescription = getResources().getString(
            playing ? R.string.playback_pause : R.string.playback_play);
    playPauseButton.setContentDescription(contentDescription);
    playPauseButton.setImageResource(playing ? R.drawable.playback_pause : R.drawable.playback_play);
  }

  private void updateNavigation() {
    if (!isVisible() || !isAttachedToWindow()) {
      return;
    }
    Timeline currentTimeline = player != null ? player.getCurrentTimeline() : null;
    boolean haveNonEmptyTimeline = currentTimeline != null;
    boolean isSeekable = false;
    boolean enablePrevious = false;
    boolean enableNext = false;
    if (haveNonEmptyTimeline) {
      int windowIndex = player.getCurrentWindowIndex();
      currentTimeline.getWindow(windowIndex, window);
      isSeekable = window.isSeekable;
      // A single window at index 0 that is not dynamic still enables previous, where a click seeks
      // back to 0.
      enablePrevious = windowIndex > 0 || isSeekable || !window.isDynamic;
      // On the last window, next is enabled only when it is dynamic, where seekToNextWindow seeks
      // to the default position.
      enableNext = windowIndex < currentTimeline.getWindowCount() - 1 || window.isDynamic;
    }
    setButtonEnabled(enablePrevious, previousButton);
    setButtonEnabled(enableNext, nextButton);
    setButtonEnabled(fastForwardMs > 0 && isSeekable, fastForwardButton);
    setButtonEnabled(rewindMs > 0 && isSeekable, rewindButton);
    progressBar.setEnabled(isSeekable);
  }

  private void updateProgress() {
    if (!isVisible() || !isAttachedToWindow()) {
      return;
    }
    // Without a player both times are 0 and show as "00:00".
    long duration = player == null ? 0 : player.getDuration();
    long position = player == null ? 0 : player.getCurrentPosition();
    durationView.setText(stringForTime(duration));
    if (!scrubbing) {
      currentTimeView.setText(stringForTime(position));
    }
    if (!scrubbing) {
      progressBar.setProgress(timeToProgress(position));
    }
    long bufferedPosition = player == null ? 0 : player.getBufferedPosition();
    progressBar.setSecondaryProgress(timeToProgress(bufferedPosition));
    removeCallbacks(updateProgressAction);
    int playbackState = player == null ? 1 : player.getPlaybackState();
    // States 1 and 4 post no further update, and a missing player counts as 1, so refreshing stops
    // until a player event or updateAll runs this again.
    if (playbackState != 1 && playbackState != 4) {
      long delayMs = 1000;
      if (player.getPlayWhenReady() && playbackState == 3) {
        // While playing in state 3 the next tick lands on the next whole second: at 12,300 ms the
        // delay is 700; at 12,900 it would be 100, below 200, so 1,100 is used instead.
        delayMs = 1000 - (position % 1000);
        if (delayMs < 200) {
          delayMs += 1000;
        }
      }
      postDelayed(updateProgressAction, delayMs);
    }
  }

  /**
   * When Build.VERSION.SDK_INT is at least 11, disabled buttons stay visible at 30% alpha.
   * Otherwise they turn invisible but keep their layout space.
   */
  private static void setButtonEnabled(boolean enabled, View view) {
    view.setEnabled(enabled);
    if (Build.VERSION.SDK_INT >= 11) {
      view.setAlpha(enabled ? 1f : 0.3f);
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private String stringForTime(long timeMs) {
    // The unset marker shows as 0.
    if (timeMs == -9223372036854775807L) {
      timeMs = 0;
    }
    // Adding 500 rounds to the nearest second: 59,500 ms gives 60 s and "01:00", and 3,725,000 ms
    // gives 1 h 2 min 5 s and "1:02:05".
    long totalSeconds = (timeMs + 500) / 1000;
    long seconds = totalSeconds % 60;
    long minutes = (totalSeconds / 60) % 60;
    long hours = totalSeconds / 3600;
    formatBuilder.setLength(0);
    return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        : formatter.format("%02d:%02d", minutes, seconds).toString();
  }

  /**
   * Maps a time onto the 0..1000 bar, so 30,000 against a duration of 120,000 gives 250. Returns
   * 0 when the duration is unset or zero, which avoids dividing by zero.
   */
  private int timeToProgress(long time) {
    long duration = player == null ? -9223372036854775807L : player.getDuration();
    return duration == -9223372036854775807L || duration == 0 ? 0
        : (int) ((time * 1000) / duration);
  }

  private void seekToPreviousWindow() {
    Timeline currentTimeline = player.getCurrentTimeline();
    if (currentTimeline != null) {
      int currentWindowIndex = player.getCurrentWindowIndex();
      currentTimeline.getWindow(currentWindowIndex, window);
      // Goes to the previous window only within its first 3,000 ms, or when window.isDynamic is set
      // and window.isSeekable is not. Otherwise it restarts the current window at 0.
      if (currentWindowIndex > 0
          && (player.getCurrentPosition() <= 3000
          || (window.isDynamic && !window.isSeekable))) {
        player.seekToDefaultPosition(currentWindowIndex - 1);
      } else {
        player.seekTo(0L);
      }
    }
  }

  private void seekToNextWindow() {
    Timeline currentTimeline = player.getCurrentTimeline();
    if (currentTimeline != null) {
      int currentWindowIndex = player.getCurrentWindowIndex();
      if (currentWindowIndex < currentTimeline.getWindowCount() - 1) {
        player.seekToDefaultPosition(currentWindowIndex + 1);
      } else if (currentTimeline.getWindow(currentWindowIndex, window).isDynamic) {
        player.seekToDefaultPosition();
      }
    }
  }

  private void rewind() {
    if (rewindMs > 0) {
      // Clamped at 0: at 3,000 ms with the 5,000 ms default the seek goes to 0.
      player.seekTo(Math.max(player.getCurrentPosition() - rewindMs, 0L));
    }
  }

  private void fastForward() {
    if (fastForwardMs > 0) {
      // Clamped to the duration so fast forward never goes past it.
      player.seekTo(Math.min(player.getCurrentPosition() + fastForwardMs, player.getDuration()));
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Resumes a countdown left from before the detach: with hideAtMs 15,000 and reattach at uptime
    // 13,000 the hide is posted in 2,000 ms, and a deadline already passed hides at once.
    if (hideAtMs != -9223372036854775807L) {
      long delayMs = hideAtMs - SystemClock.uptimeMillis();
      if (delayMs <= 0) {
        hide();
      } else {
        postDelayed(hideAction, delayMs);
      }
    }
    updateAll();
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // hideAtMs is left as it is so onAttachedToWindow can resume the countdown.
    removeCallbacks(updateProgressAction);
    removeCallbacks(hideAction);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Only key-down events are acted on, and only once a player is set; everything else goes to
    // the default handling.
    if (player == null || event.getAction() != KeyEvent.ACTION_DOWN) {
      return super.dispatchKeyEvent(event);
    }
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        fastForward();
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_MEDIA_REWIND:
        rewind();
        break;
      case KeyEvent.KEYCODE_MEDIA_NEXT:
        seekToNextWindow();
        break;
      case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        seekToPreviousWindow();
        break;
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        player.setPlayWhenReady(!player.getPlayWhenReady());
        break;
      case KeyEvent.KEYCODE_MEDIA_PLAY:
        player.setPlayWhenReady(true);
        break;
      case KeyEvent.KEYCODE_MEDIA_PAUSE:
        player.setPlayWhenReady(false);
        break;
      default:
        // Unlisted keys return false without calling super, so the event is not passed on from
        // here to the child views.
        return false;
    }
    // A handled key shows the view when hidden and redraws it, then restarts the hide countdown.
    if (!isVisible()) {
      setVisibility(VISIBLE);
      if (visibilityListener != null) {
        getVisibility();
      }
      updateAll();
    }
    resetHideCallbacks();
    return true;
  }

  final class ComponentListener implements ExoPlayer.EventListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    @Override
    public final void onTimelineChanged(Timeline timeline, Object manifest) {
      updateNavigation();
      updateProgress();
    }

    @Override
    public final void onPositionDiscontinuity() {
      updateNavigation();
      updateProgress();
    }

    @Override
    public final void onLoadingChanged(boolean isLoading) {
      // Do nothing.
    }

    @Override
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      updatePlayPauseButton();
      updateProgress();
    }

    @Override
    public final void onPlayerError(ExoPlaybackException error) {
      // Do nothing.
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
      // Auto hide is held off during the drag; onStopTrackingTouch restarts it.
      removeCallbacks(hideAction);
      scrubbing = true;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (fromUser) {
        long duration = player == null ? -9223372036854775807L : player.getDuration();
        // Converts the bar back to a time, so 250 against a duration of 120,000 gives 30,000.
        long newPosition = duration == -9223372036854775807L ? 0 : (duration * progress) / 1000L;
        currentTimeView.setText(stringForTime(newPosition));
      }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
      scrubbing = false;
      long duration = player == null ? -9223372036854775807L : player.getDuration();
      // On release the bar value becomes a seek target: 500 against a duration of 200,000 seeks to
      // 100,000.
      long position = duration == -9223372036854775807L ? 0 : (duration * seekBar.getProgress()) / 1000L;
      player.seekTo(position);
      resetHideCallbacks();
    }

    @Override
    public final void onClick(View view) {
      // The timeline only gates rewind; the other buttons act on the player even when it is null.
      Timeline currentTimeline = player.getCurrentTimeline();
      if (nextButton == view) {
        seekToNextWindow();
      } else if (previousButton == view) {
        seekToPreviousWindow();
      } else if (fastForwardButton == view) {
        fastForward();
      } else if (rewindButton == view && currentTimeline != null) {
        rewind();
      } else if (playPauseButton == view) {
        player.setPlayWhenReady(!player.getPlayWhenReady());
      }
      // Every click, including play/pause, restarts the hide countdown.
      resetHideCallbacks();
    }

  }

}
