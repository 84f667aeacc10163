// Stands in for a media player library's player interface (obfuscated name bs): what PlaybackControlView calls.
package unnamed;

public interface bs {

  /** Told of every change of the player. */
  interface a {
    void onTimelineChanged(cc timeline, Object manifest);

    void onPositionDiscontinuity();

    void onLoadingChanged(boolean isLoading);

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onPlayerError(br error);
  }

  /** Adds a listener. */
  void a(a listener);

  /** Playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
  int a();

  /** Play-when-ready. */
  boolean b();

  /** Seeks to the current window's default position. */
  void c();

  /** The timeline, or null. */
  cc f();

  /** The current window's index. */
  int g();

  /** Duration in ms. */
  long h();

  /** Position in ms. */
  long i();

  /** Buffered position in ms. */
  long j();

  /** Goes to the start of a window. */
  void a(int windowIndex);

  /** Seeks in the current window. */
  void a(long positionMs);

  /** Sets play-when-ready. */
  void a(boolean playWhenReady);
}
