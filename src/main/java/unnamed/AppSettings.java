package unnamed;

import android.app.NotificationManager;
import android.os.Environment;

import java.util.ArrayList;

/**
 * Settings and state that the screens, the service and the downloads share. Folders end with "/",
 * because the code appends names directly.
 */
public final class AppSettings {

	public static ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
	public static DownloadService downloadService;
	public static NotificationManager notificationManager;

	public static String defaultDirectory = Environment.getExternalStorageDirectory() + "/DownloadAccelerator/";
	public static String tempDirectory = defaultDirectory + ".temp/";
	public static String outputDirectory = defaultDirectory;

	// Defaults for new downloads; maxThreadDownloadUser is a spinner position, 0 = automatic split
	public static boolean onlyWifiDownload = false;
	public static boolean launchAutomatically = false;
	public static int maxThreadDownloadUser = 0;

	public static long retryMax = 10;
	public static long maxSimultaneous = 4;
	public static boolean bootAuto = true;
	public static boolean notificationsEnabled = true;
	public static boolean serviceIcon = false;
	public static boolean firstLaunchChecked = false;

	public static boolean wifiConnected = false;
	public static boolean mobileConnected = false;
	public static boolean networkConnected = false;
}
