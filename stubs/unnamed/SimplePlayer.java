// Stands in for a media player library's player (which plays media through renderers): one seekable window of a
// given duration and no media. It keeps play-when-ready, position and state, and tells its listeners of each change.
package unnamed;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;

public class SimplePlayer implements ExoPlayer {

  private final ArrayList<EventListener> listeners = new ArrayList<>();
  private final long durationMs;
  private final Timeline timeline = new Timeline() {
    @Override
    public Window getWindow(int index, Window window) {
      window.isSeekable = true;
      window.isDynamic = false;
      return window;
    }

    @Override
    public int getWindowCount() {
      return 1;
    }
  };
  private boolean playWhenReady;
  private long positionMs;
  private int state = 3;

  public SimplePlayer(long durationMs) {
    this.durationMs = durationMs;
  }

  @Override
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  @Override
  public int getPlaybackState() {
    return state;
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void seekToDefaultPosition() {
    seekTo(0L);
  }

  @Override
  public Timeline getCurrentTimeline() {
    return timeline;
  }

  @Override
  public int getCurrentWindowIndex() {
    return 0;
  }

  @Override
  public long getDuration() {
    return durationMs;
  }

  @Override
  public long getCurrentPosition() {
    return positionMs;
  }

  /** Nothing is loaded ahead: there is no media. */
  @Override
  public long getBufferedPosition() {
    return positionMs;
  }

  /** There is one window: going to it starts it over. */
  @Override
  public void seekToDefaultPosition(int windowIndex) {
    seekTo(0L);
  }

  /** Reaching the end ends playback (state 4); seeking back makes it ready again (3). */
  @Override
  public void seekTo(long positionMs) {
    this.positionMs = positionMs;
    for (EventListener listener : listeners) {
      listener.onPositionDiscontinuity();
    }
    int newState = positionMs >= durationMs ? 4 : 3;
    if (newState != state) {
      state = newState;
      tellState();
    }
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
    tellState();
  }

  private void tellState() {
    for (EventListener listener : listeners) {
      listener.onPlayerStateChanged(playWhenReady, state);
    }
  }
}
