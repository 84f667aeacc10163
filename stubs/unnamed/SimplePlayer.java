// Stands in for a media player library's player (which plays media through renderers): one seekable window of a
// given duration and no media. It keeps play-when-ready, position and state, and tells its listeners of each change.
package unnamed;

import java.util.ArrayList;

public class SimplePlayer implements bs {

  private final ArrayList<a> listeners = new ArrayList<>();
  private final long durationMs;
  private final cc timeline = new cc() {
    @Override
    public b a(int index, b window) {
      window.d = true;
      window.e = false;
      return window;
    }

    @Override
    public int b() {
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
  public void a(a listener) {
    listeners.add(listener);
  }

  @Override
  public int a() {
    return state;
  }

  @Override
  public boolean b() {
    return playWhenReady;
  }

  @Override
  public void c() {
    a(0L);
  }

  @Override
  public cc f() {
    return timeline;
  }

  @Override
  public int g() {
    return 0;
  }

  @Override
  public long h() {
    return durationMs;
  }

  @Override
  public long i() {
    return positionMs;
  }

  /** Nothing is loaded ahead: there is no media. */
  @Override
  public long j() {
    return positionMs;
  }

  /** There is one window: going to it starts it over. */
  @Override
  public void a(int windowIndex) {
    a(0L);
  }

  /** Reaching the end ends playback (state 4); seeking back makes it ready again (3). */
  @Override
  public void a(long positionMs) {
    this.positionMs = positionMs;
    for (a listener : listeners) {
      listener.onPositionDiscontinuity();
    }
    int newState = positionMs >= durationMs ? 4 : 3;
    if (newState != state) {
      state = newState;
      tellState();
    }
  }

  @Override
  public void a(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
    tellState();
  }

  private void tellState() {
    for (a listener : listeners) {
      listener.onPlayerStateChanged(playWhenReady, state);
    }
  }
}
