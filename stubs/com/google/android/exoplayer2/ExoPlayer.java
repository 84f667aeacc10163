// Stands in for a media player library's player interface: what PlaybackControlView calls.
package com.google.android.exoplayer2;

public interface ExoPlayer {

  /** Told of every change of the player. */
  interface EventListener {
    void onTimelineChanged(Timeline timeline, Object manifest);

    void onPositionDiscontinuity();

    void onLoadingChanged(boolean isLoading);

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onPlayerError(ExoPlaybackException error);
  }

  /** Adds a listener. */
  void addListener(EventListener listener);

  /** Playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
  int getPlaybackState();

  /** Play-when-ready. */
  boolean getPlayWhenReady();

  /** Seeks to the current window's default position. */
  void seekToDefaultPosition();

  /** The timeline, or null. */
  Timeline getCurrentTimeline();

  /** The current window's index. */
  int getCurrentWindowIndex();

  /** Duration in ms. */
  long getDuration();

  /** Position in ms. */
  long getCurrentPosition();

  /** Buffered position in ms. */
  long getBufferedPosition();

  /** Goes to the start of a window. */
  void seekToDefaultPosition(int windowIndex);

  /** Seeks in the current window. */
  void seekTo(long positionMs);

  /** Sets play-when-ready. */
  void setPlayWhenReady(boolean playWhenReady);
}
