package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.dralatro.downloadaccelerator.service.srv_downloader;

/**
 * Binds a screen to srv_downloader, creating the service when needed. Binding starts no downloads.
 */
public final class DownloadServiceHelper {

	public static final class BindToken {
		private final Context context;
		private final ServiceConnection connection;

		private BindToken(Context context, ServiceConnection connection) {
			this.context = context;
			this.connection = connection;
		}
	}

	/**
	 * @return the token that unbind takes, or null when binding fails
	 */
	public static BindToken bind(Context context, ServiceConnection connection) {
		if (!context.bindService(new Intent(context, srv_downloader.class), connection, Context.BIND_AUTO_CREATE))
			return null;
		return new BindToken(context, connection);
	}

	public static void unbind(BindToken token) {
		if (token != null)
			token.context.unbindService(token.connection);
	}
}
