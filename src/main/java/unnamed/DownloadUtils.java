package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Static helpers for size formatting, file naming, timestamps, schedules, URL checks and
 * preferences.
 */
public final class DownloadUtils {
	
	/**
	 * Convierte de Bytes a la medida estándar (KB,MB,GB...)
	 * 
	 * @param size tamaño en bytes
	 * @return String
	 */
	public static String formatSize(double size) {

		String strSize = "0 B";

		// Zero, negative and NaN sizes all print "0 B".
		if (size <= 0) {

			strSize = "0 B";
		}
		else {
			final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			Short power = 1024;
			// Unit index = floor(log base 1024 of size), capped at 4 so huge values stay in TB.
			// E.g. 1572864 gives index 2, "1.50 MB"; 512 gives index 0, "512 B" with no decimals.
			// Grouping and decimal marks follow the default locale.
			int digitGroups = (int) (Math.log10(size) / Math.log10(power));
			digitGroups = digitGroups >= 5 ? 4 : digitGroups;
			strSize = String.format(String.format("%s %%s", digitGroups == 0 ? "%,.0f" : "%,.2f"), size / Math.pow(power, digitGroups), units[digitGroups]);
		}

		return strSize;

	}

	/**
	 * Devuelve una ruta válida sin que exista el archivo (ej: video.flv -> video(1).flv -> video(2).flv)
	 *
	 * @param folder carpeta
	 * @param filename nombre del archivo sin extensión
	 * @param extension extensión
	 */
	public static String getAvailableFilePath(String folder, String filename, String extension) {

		// NFD splits accented letters and the non-ASCII marks are then dropped, e.g. "canción"
		// becomes "cancion". Other non-ASCII characters vanish entirely, including those in the
		// folder.
		String file_path = Normalizer.normalize(folder + filename + extension, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		File file = new File(file_path);

		int counter = 1;
		// Counting starts at 1: "video.flv" taken gives "video(1).flv". The file is not created,
		// so two calls before either is written return the same path.
		while (file.exists()) {

			file_path = Normalizer.normalize(folder + filename + "(" + counter + ")" + extension, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
			file = new File(file_path);
			counter++;

		}

		return file_path;

	}

	/**
	 * Devuelve la marca de tiempo actual
	 */
	public static String getCurrentTimestamp() {

		// Formatted in the default time zone, as month/day/year.
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(Calendar.getInstance().getTime());

	}

	/**
	 * Comprueba si un descarga ha alcanzado su tiempo de inicio
	 * programado
	 * 
	 * @param download
	 * @return boolean true: descarga lista false: descarga debe esperar
	 */
	public static boolean isScheduleReached(final DownloadTask download) {

		boolean RES = false;

		Calendar now = Calendar.getInstance();
		Calendar schedule = Calendar.getInstance();

		// Seconds and milliseconds keep the current values, so only the minute decides. A time
		// equal to or before now counts as reached.
		schedule.set(download.scheduleYear, download.scheduleMonth, download.scheduleDay, download.scheduleHours, download.scheduleMinute);
		if (schedule.compareTo(now) <= 0) {
			RES = true;
		}

		return RES;

	}

	/**
	 * comprueba una url correcta
	 * 
	 * @param url
	 * @return true(la url es correcta), false (la url tiene fallos)
	 */
	public static boolean isValidUrl(String url) {

		boolean RES = false;

		try {

			// Only the syntax and protocol are checked; no connection is opened.
			new URL(url);
			RES = true;

		}
		catch (final MalformedURLException e) {
			RES = false;
		}

		return RES;

	}

	/**
	 * Carga las preferencias de usuario
	 */ 
	public static void loadSettings(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		AppSettings.firstLaunchChecked = prefs.getBoolean("chkFirstLaunch", false);
		AppSettings.maxThreadDownloadUser = prefs.getInt("maxThreadDownloadUser", 0);
		AppSettings.onlyWifiDownload = prefs.getBoolean("onlyWifiDownload", false);
		AppSettings.launchAutomatically = prefs.getBoolean("launchAutomatically", false);

		AppSettings.outputDirectory = prefs.getString("FOLDER_APP_USER", AppSettings.defaultDirectory); // Ruta por defecto

		// Stored as strings; a non-numeric value makes Long.valueOf throw.
		AppSettings.retryMax = Long.valueOf(prefs.getString("retrymax", "10"));
		AppSettings.maxSimultaneous = Long.valueOf(prefs.getString("simultDownload", "3"));

		AppSettings.bootAuto = prefs.getBoolean("isBootAuto", true);
		AppSettings.notificationsEnabled = prefs.getBoolean("isNotifEnabled", true);

	}

	/**
	 * Guarda las preferencias de usuario
	 */
	public static void saveSettings(Context context) {

		// Writes only five of the keys that loadSettings reads. commit() writes synchronously.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("chkFirstLaunch", AppSettings.firstLaunchChecked);
		editor.putInt("maxThreadDownloadUser", AppSettings.maxThreadDownloadUser);
		editor.putBoolean("onlyWifiDownload", AppSettings.onlyWifiDownload);
		editor.putBoolean("launchAutomatically", AppSettings.launchAutomatically);
		editor.putString("FOLDER_APP_USER", AppSettings.outputDirectory);
		editor.commit();

	}

}
