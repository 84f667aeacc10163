// Stands in for a media player library's playback error.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
