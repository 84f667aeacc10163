package unnamed;

/**
 * One line of a download's log. level is 0 for progress and 3 for errors; threadId is 0 for the
 * task itself.
 */
public final class LogEntry {
	public String timestamp;
	public String message;
	public int level;
	public int threadId;
}
