// Stands in for a media player library's timeline: what PlaybackControlView calls.
package com.google.android.exoplayer2;

public abstract class Timeline {

  /** A window of the timeline. */
  public static final class Window {
    /** Seekable. */
    public boolean isSeekable;
    /** Dynamic: it may still grow. */
    public boolean isDynamic;
  }

  /** Fills window with the window at index and returns it. */
  public abstract Window getWindow(int windowIndex, Window window);

  /** The number of windows. */
  public abstract int getWindowCount();
}
