/*
 * A serializable record of a title, content and date whose natural order sorts by date. compareTo
 * casts its argument, so both items must be DatedItems with non-null dates.
 */
package unnamed;

import java.io.Serializable;
import java.util.Date;

public final class DatedItem implements Serializable, Comparable {

	private static final long serialVersionUID = 1L;

	public String title;
	public String content;
	public Date date;

	// newest first
	@Override
	public final int compareTo(Object other) {
		DatedItem another = (DatedItem) other;
		return another.date.compareTo(this.date);
	}
}
