package unnamed;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtils {
	
	/**
	 * Convierte dp a px
	 * 
	 * @param res Resources
	 * @param dp
	 * @return px redondeado con +0.5
	 */
	public static float dpToPx(Resources res, float dp) {

		DisplayMetrics displayMetrics = res.getDisplayMetrics();
		// The +0.5 only rounds once the caller casts to int. E.g. density 1.5 and 3 dp give 5.0.
		return displayMetrics.density * dp + 0.5F;

	}

}
