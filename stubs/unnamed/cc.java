// Stands in for a media player library's timeline (obfuscated name cc): what PlaybackControlView calls.
package unnamed;

public abstract class cc {

  /** A window of the timeline. */
  public static final class b {
    /** Seekable. */
    public boolean d;
    /** Dynamic: it may still grow. */
    public boolean e;
  }

  /** Fills window with the window at index and returns it. */
  public abstract b a(int index, b window);

  /** The number of windows. */
  public abstract int b();
}
