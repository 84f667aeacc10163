/*
 * Tests PlaybackControlView under Robolectric, with a SimplePlayer attached in setUp. Button
 * clicks are checked through the shown position text and the toggle's content description. A
 * player subclass with a two-window timeline records which window next seeks to. Key handling and
 * the hide timer are driven through dispatchKeyEvent and the main looper's idle time.
 */
package com.google.android.exoplayer2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dralatro.downloadaccelerator.R;
import com.google.android.exoplayer2.Timeline;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.SimplePlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControlViewTest {

  private PlaybackControlView view;
  private SimplePlayer player;

  @Before
  public void setUp() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    view = new PlaybackControlView(activity);
    // Set as an activity's content so the view is attached and its buttons can be found.
    activity.setContentView(view);
    player = new SimplePlayer(60000);
    view.setPlayer(player);
  }

  @Test
  public void buttonsPlayAndSeek() {
    // Play, then fast-forward, moves the shown position from 0 to 00:15, and rewind brings it to
    // 00:10: a 15 s step forward and a 5 s step back.
    view.findViewById(R.id.playback_play_pause).performClick();
    view.findViewById(R.id.playback_fast_forward).performClick();
    assertEquals("00:15", position());
    view.findViewById(R.id.playback_rewind).performClick();
    assertEquals("00:10", position());
    // Once playing, the toggle offers Pause.
    assertEquals("Pause", view.findViewById(R.id.playback_play_pause).getContentDescription());
  }

  @Test
  public void nextGoesToTheFollowingWindow() {
    // A one-slot array lets the anonymous player change the window index that the test reads.
    int[] current = {0};
    view.setPlayer(new SimplePlayer(60000) {
      private final Timeline twoWindows = new Timeline() {
        @Override
        public Window getWindow(int index, Window window) {
          // Both windows are seekable and not dynamic; with window 0 of 2 current, next is
          // expected to be enabled.
          window.isSeekable = true;
          window.isDynamic = false;
          return window;
        }

        @Override
        public int getWindowCount() {
          return 2;
        }
      };

      @Override
      public Timeline getCurrentTimeline() {
        return twoWindows;
      }

      @Override
      public int getCurrentWindowIndex() {
        return current[0];
      }

      @Override
      public void seekToDefaultPosition(int windowIndex) {
        current[0] = windowIndex;
      }
    });
    assertTrue(view.findViewById(R.id.playback_next).isEnabled());
    view.findViewById(R.id.playback_next).performClick();
    // Next asked for the default position of the following window, 1.
    assertEquals(1, current[0]);
  }

  @Test
  public void unhandledKeyLeavesViewAsItWas() {
    view.hide();
    // An unhandled key returns false, leaves the hidden view gone and leaves the player at 0.
    assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    assertEquals(View.GONE, view.getVisibility());
    assertEquals(0, player.getCurrentPosition());
  }

  @Test
  public void timeoutHides() {
    // A handled media key shows the controls.
    assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
    // After 4999 ms the view is still shown; one more ms reaches 5000 ms and hides it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
    assertEquals(View.VISIBLE, view.getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(View.GONE, view.getVisibility());
  }

  private String position() {
    return ((TextView) view.findViewById(R.id.playback_position)).getText().toString();
  }
}
