// Stands in for a media player library's playback error (obfuscated name br).
package unnamed;

public final class br extends Exception {
}
