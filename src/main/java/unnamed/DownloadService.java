package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * What the screens ask of srv_downloader through its binder. The service runs in the app's own
 * process, so the binder it hands out is its own Stub.
 */
public interface DownloadService {

	void start() throws RemoteException;
	void stop() throws RemoteException;
	boolean isRunning() throws RemoteException;
	boolean isPaused() throws RemoteException;
	int getErrorCount() throws RemoteException;
	void resetErrorCount() throws RemoteException;
	void setPriority(int level) throws RemoteException;
	void setSpeedLimit(int speed) throws RemoteException;
	void addUrl(String url) throws RemoteException;
	boolean isWifiConnected() throws RemoteException;
	boolean isMobileConnected() throws RemoteException;
	float getSpeed() throws RemoteException;
	float getSpeedHistory(int index) throws RemoteException;
	void addTask(String url, String filename, String outputdirectory, int requestedThreads, boolean onlyWifi,
			boolean autolaunch, boolean schedule, int scheduleyear, int schedulemonth, int scheduleday,
			int schedulehours, int scheduleminute) throws RemoteException;
	void reset() throws RemoteException;
	boolean isStopped() throws RemoteException;
	void updateNetworkState() throws RemoteException;
	void showServiceNotification() throws RemoteException;

	public static abstract class Stub extends Binder implements DownloadService {

		/**
		 * @return the service behind the binder, or null when there is none
		 */
		public static DownloadService asInterface(IBinder binder) {
			return binder instanceof DownloadService ? (DownloadService) binder : null;
		}
	}
}
