// Stands in for a media player library's resource ids (obfuscated name by), pointing at the app's playback resources.
package unnamed;

import com.dralatro.downloadaccelerator.R;

public final class by {

  public static final class a {
    public static final int a = R.drawable.playback_pause;
    public static final int b = R.drawable.playback_play;
  }

  public static final class b {
    public static final int a = R.id.playback_fast_forward;
    public static final int b = R.id.playback_progress;
    public static final int c = R.id.playback_next;
    public static final int d = R.id.playback_play_pause;
    public static final int e = R.id.playback_previous;
    public static final int f = R.id.playback_rewind;
    public static final int g = R.id.playback_duration;
    public static final int h = R.id.playback_position;
  }

  public static final class c {
    public static final int a = R.layout.playback_control;
  }

  public static final class d {
    public static final int a = R.string.playback_pause;
    public static final int b = R.string.playback_play;
  }

  public static final class e {
    public static final int[] c = R.styleable.PlaybackControlView;
    public static final int d = R.styleable.PlaybackControlView_fastforward_increment;
    public static final int e = R.styleable.PlaybackControlView_rewind_increment;
    public static final int f = R.styleable.PlaybackControlView_show_timeout;
  }
}
