package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Shows a text to the user on the main thread, from any thread; the context may be the service.
 */
public final class MessageTask extends AsyncTask<String, Void, String> {

	private final Context context;

	public MessageTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(String... text) {
		return text[0];
	}

	@Override
	protected void onPostExecute(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
