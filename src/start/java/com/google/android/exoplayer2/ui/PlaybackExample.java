/*
 * Puts a PlaybackControlView on a bare activity, connects a SimplePlayer built with 60000, and
 * prints what the view shows at the start and after pressing play, fast-forward and rewind. print
 * reads the position and duration texts and the play button's content description, and press
 * clicks the control with the given id before printing.
 */
package com.google.android.exoplayer2.ui;

import android.app.Activity;
import android.widget.TextView;

import com.dralatro.downloadaccelerator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.SimplePlayer;

/** Shows the playback controls driving a one-minute stand-in player, and prints what they show after each press. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {

  @Test
  public void run() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    PlaybackControlView view = new PlaybackControlView(activity);
    activity.setContentView(view);
    view.setPlayer(new SimplePlayer(60000));
    print(view, "start");
    press(view, R.id.playback_play_pause, "play");
    press(view, R.id.playback_fast_forward, "fast-forward");
    press(view, R.id.playback_rewind, "rewind");
  }

  private static void press(PlaybackControlView view, int id, String name) {
    view.findViewById(id).performClick();
    print(view, name);
  }

  private static void print(PlaybackControlView view, String name) {
    // %-13s pads the step name to 13 characters so the columns line up.
    System.out.printf("%-13s position %s of %s, play button says %s%n", name,
        ((TextView) view.findViewById(R.id.playback_position)).getText(),
        ((TextView) view.findViewById(R.id.playback_duration)).getText(),
        view.findViewById(R.id.playback_play_pause).getContentDescription());
  }
}
