/*
 * Binds each DownloadTask in the list to a row view showing a type icon, a colored status line, a
 * per-thread progress bar and a pause/resume icon, and attaches click handlers that act on the
 * task. getView reads the task's state code (-1 waiting or scheduled, 0 downloading, 1 paused, 2
 * complete, 3 cancelled, 4 error, 5 waiting, as the status texts show). That code picks the status
 * text and color, the pause icon background and which action menu a row tap opens. The waiting
 * messages get their connectivity from the shared AppSettings.downloadService. The handlers change
 * the task directly through its state field, retry(), cancel(), openFile() and removeRequested
 * flag. Row views are recycled, so each bind sets the icon, background and listeners again for the
 * task the row now shows.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralatro.downloadaccelerator.R;
import com.dralatro.downloadaccelerator.modify_file_dialog;
import com.dralatro.downloadaccelerator.views.cprogressbar;

import java.util.ArrayList;

/**
 * Adapter over the list passed in: the same ArrayList reference goes to ArrayAdapter and into
 * items, so getView reads positions from the list it was built with.
 */
public final class DownloadListAdapter
	
	extends ArrayAdapter<DownloadTask> {
	
	/**
	 * Kept so the click handlers can start activities and get the vibrator and clipboard services.
	 */
	private Context context;
	private ArrayList<DownloadTask> items;
	
	/**
	 * -1 matches no row position, so no row is highlighted while it keeps this value.
	 */
	private int selectedPosition = -1;
	
	public DownloadListAdapter(Context context, ArrayList<DownloadTask> items) {

		// Every row is inflated from listrow_details, the same layout id given to ArrayAdapter
		// here.
		super(context,R.layout.listrow_details,items);
		
		try{
			this.context = context;
			this.items = items;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Counts getView calls over the adapter's life; nothing here resets it.
	 */
	int viewCount = 0;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// View
		View v = convertView;
		// Incremented before anything else, so calls that later throw are counted too.
		viewCount ++;

		try{

			// A recycled row arrives as convertView and is reused as is; only a missing one is
			// inflated, with no parent, so it is not attached to the list here.
			if(v == null){

				LayoutInflater vi;
				vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listrow_details, null);

			}
			
			// Layout principal
			LinearLayout layout = (LinearLayout)v.findViewById(R.id.LLRow);
			
			// Cambia color de fondo si se selecciona la fila
			if(selectedPosition == position)
				layout.setBackgroundColor(0xA0BDD1DD);
			else
				layout.setBackgroundColor(0x00000000);


			// Objeto
			final DownloadTask download = items.get(position);

			// A null entry leaves the row as inflated or as last bound, and its listeners are not
			// replaced.
			if(download != null){

				// Icono y datos generales (nombre, estado, tiempo, etc)
				ImageView iconBrowser = (ImageView)v.findViewById(R.id.iconBrowser);
				// The generic icon is set first so a recycled row never keeps the previous task's
				// icon when no type below matches. mimeType must be non-null, since compareTo on
				// null throws and the outer catch ends the bind early.
				iconBrowser.setImageResource(R.drawable.fileu);

				// Iconos por tipo
				if(download.mimeType.compareTo("audio/mp3") == 0){
					iconBrowser.setImageResource(R.drawable.mp3);
				}
				if(download.mimeType.compareTo("audio/ogg") == 0){
					iconBrowser.setImageResource(R.drawable.ogg);
				}
				if(download.mimeType.compareTo("audio/wma") == 0){
					iconBrowser.setImageResource(R.drawable.wma);
				}
				if(download.mimeType.compareTo("audio/aac") == 0){
					iconBrowser.setImageResource(R.drawable.aac);
				}
				if(download.mimeType.compareTo("audio/wav") == 0){
					iconBrowser.setImageResource(R.drawable.wav);
				}
				if(download.mimeType.compareTo("audio/flac") == 0){
					iconBrowser.setImageResource(R.drawable.flac);
				}
				if(download.mimeType.compareTo("audio/mid") == 0){
					iconBrowser.setImageResource(R.drawable.mid);
				}

				if(download.mimeType.compareTo("video/flv") == 0){
					iconBrowser.setImageResource(R.drawable.flv);
				}
				if(download.mimeType.compareTo("video/mp4") == 0){
					iconBrowser.setImageResource(R.drawable.mp4);
				}
				// m4v shares the mp4 icon.
				if(download.mimeType.compareTo("video/m4v") == 0){
					iconBrowser.setImageResource(R.drawable.mp4);
				}
				if(download.mimeType.compareTo("video/avi") == 0){
					iconBrowser.setImageResource(R.drawable.avi);
				}
				if(download.mimeType.compareTo("video/mov") == 0){
					iconBrowser.setImageResource(R.drawable.mov);
				}
				if(download.mimeType.compareTo("video/mkv") == 0){
					iconBrowser.setImageResource(R.drawable.mkv);
				}
				if(download.mimeType.compareTo("video/wmv") == 0){
					iconBrowser.setImageResource(R.drawable.wmv);
				}
				if(download.mimeType.compareTo("video/3gp") == 0){
					iconBrowser.setImageResource(R.drawable._3gp);
				}
				if(download.mimeType.compareTo("video/mpg") == 0){
					iconBrowser.setImageResource(R.drawable.mpg);
				}
				if(download.mimeType.compareTo("video/mpeg") == 0){
					iconBrowser.setImageResource(R.drawable.mpeg);
				}

				// These are exact string matches, so a standard type such as application/zip falls
				// through to the generic icon.
				if(download.mimeType.compareTo("document/zip") == 0){
					iconBrowser.setImageResource(R.drawable.zip);
				}
				if(download.mimeType.compareTo("document/pdf") == 0){
					iconBrowser.setImageResource(R.drawable.pdf);
				}
				if(download.mimeType.compareTo("document/7z") == 0){
					iconBrowser.setImageResource(R.drawable._7z);
				}
				if(download.mimeType.compareTo("document/tar") == 0){
					iconBrowser.setImageResource(R.drawable.tar);
				}
				if(download.mimeType.compareTo("document/jar") == 0){
					iconBrowser.setImageResource(R.drawable.jar);
				}
				if(download.mimeType.compareTo("document/rar") == 0){
					iconBrowser.setImageResource(R.drawable.rar);
				}
				if(download.mimeType.compareTo("document/doc") == 0){
					iconBrowser.setImageResource(R.drawable.doc);
				}
				if(download.mimeType.compareTo("document/rtf") == 0){
					iconBrowser.setImageResource(R.drawable.rtf);
				}
				if(download.mimeType.compareTo("document/txt") == 0){
					iconBrowser.setImageResource(R.drawable.txt);
				}
				if(download.mimeType.compareTo("document/xls") == 0){
					iconBrowser.setImageResource(R.drawable.xls);
				}
				if(download.mimeType.compareTo("document/ini") == 0){
					iconBrowser.setImageResource(R.drawable.ini);
				}
				if(download.mimeType.compareTo("document/log") == 0){
					iconBrowser.setImageResource(R.drawable.log);
				}
				if(download.mimeType.compareTo("document/iso") == 0){
					iconBrowser.setImageResource(R.drawable.iso);
				}
				if(download.mimeType.compareTo("document/ppt") == 0){
					iconBrowser.setImageResource(R.drawable.ppt);
				}
				if(download.mimeType.compareTo("document/pps") == 0){
					iconBrowser.setImageResource(R.drawable.pps);
				}
				if(download.mimeType.compareTo("document/torrent") == 0){
					iconBrowser.setImageResource(R.drawable.torrent);
				}
				if(download.mimeType.compareTo("document/exe") == 0){
					iconBrowser.setImageResource(R.drawable.exe);
				}
				if(download.mimeType.compareTo("document/apk") == 0){
					iconBrowser.setImageResource(R.drawable.apk);
				}
				if(download.mimeType.compareTo("document/dmg") == 0){
					iconBrowser.setImageResource(R.drawable.dmg);
				}

				// UI
				TextView tvFileName_row = (TextView)v.findViewById(R.id.textView1);
				TextView state = (TextView)v.findViewById(R.id.bottomText);

				// Each view lookup is null-checked before use, so a layout without one of these
				// ids skips that part.
				if(tvFileName_row != null){

					// Nombre del archivo
					tvFileName_row.setText(download.getFileName());
				}

				if(state != null){

					// Estado del archivo
					switch(download.state){
					// State -1 shows either the scheduled start or a waiting message, depending on
					// scheduled and on whether the schedule time has passed.
					case -1:
						if(download.scheduled){

							// isScheduleReached builds a Calendar from the schedule fields and is
							// true once that moment is now or earlier.
							boolean scheduleReached = DownloadUtils.isScheduleReached(download);

							if(!scheduleReached){

								state.setTextColor(Color.parseColor("#000000"));

								// scheduleMonth is zero-based, as Calendar.set reads it, so one is
								// added. For example month 0, day 5, hour 9 and minute 3 become
								// 01, 05, 09 and 03 after the padding below.
								String month = String.valueOf(download.scheduleMonth + 1);
								String day = String.valueOf(download.scheduleDay);
								String minute = String.valueOf(download.scheduleMinute);
								String hour = String.valueOf(download.scheduleHours);

								if(month.length() == 1){
									month = "0" + month;
								}
								if(day.length() == 1){
									day = "0" + day;
								}
								if(minute.length() == 1){
									minute = "0" + minute;
								}
								if(hour.length() == 1){
									hour = "0" + hour;
								}

								state.setText("Scheduled: " + String.valueOf(download.scheduleYear) + "/" + month + "/" + day + " " + hour + ":" + minute);

							}
							else{

								state.setTextColor(Color.parseColor("#000000"));
								// The text starts as Waiting... and is overwritten only when the
								// needed network is missing: wifi-only tasks need wifi, others
								// need wifi or mobile.
								state.setText("Waiting...");

								if(download.onlyWifi){

									// AppSettings.downloadService must be set here; a null throws
									// and the outer catch stops the bind.
									if(!AppSettings.downloadService.isWifiConnected()){
										state.setText("Waiting WIFI...");
									}
								}
								else{

									if(!AppSettings.downloadService.isWifiConnected() && !AppSettings.downloadService.isMobileConnected()){
										state.setText("Waiting internet access...");
									}
								}
							}

						}
						else{

							// Unscheduled tasks get the same connectivity messages as a schedule
							// that has been reached.
							state.setTextColor(Color.parseColor("#000000"));
							state.setText("Waiting...");

							if(download.onlyWifi){

								if(!AppSettings.downloadService.isWifiConnected()){
									state.setText("Waiting WIFI...");
								}
							}
							else{

								if(!AppSettings.downloadService.isWifiConnected() && !AppSettings.downloadService.isMobileConnected()){
									state.setText("Waiting internet access...");
								}
							}
						}
						break;
					case 0:
						state.setTextColor(Color.parseColor("#000000"));
						// The retry prefix appears only when retryCount is above zero. With
						// retryCount 2, downloaded 1572864 and fileSize 3145728, formatSize gives
						// 1.50 MB and 3.00 MB, so the text reads Downloading Retry=2 [1.50 MB/3.00
						// MB].
						state.setText("Downloading " + (download.retryCount>0?("Retry=" + String.valueOf(download.retryCount) + " "):"") +  "[" + DownloadUtils.formatSize(download.downloaded) + "/" + DownloadUtils.formatSize(download.fileSize) + "]");
						break;
					case 1:
						state.setTextColor(Color.parseColor("#FF995C"));
						state.setText("Paused [" + DownloadUtils.formatSize(download.downloaded) + "/" + DownloadUtils.formatSize(download.fileSize) + "]");
						break;
					case 2:
						state.setTextColor(Color.parseColor("#129400"));
						state.setText("Complete!" + "  [" + DownloadUtils.formatSize(download.downloaded) + "/" + DownloadUtils.formatSize(download.fileSize) + "]");
						break;
					case 3:
						state.setTextColor(Color.RED);
						state.setText("Cancelled" + " [" + DownloadUtils.formatSize(download.downloaded) + "/" + DownloadUtils.formatSize(download.fileSize) + "]");
						break;
					case 4:
						state.setTextColor(Color.RED);
						// errorText is shown unless the needed network is missing; then a
						// waiting-to-retry text replaces it with the same size suffix.
						state.setText(download.errorText + " [" + DownloadUtils.formatSize(download.downloaded) + "/" + DownloadUtils.formatSize(download.fileSize) +  "]");
						if(download.onlyWifi){
							if(!AppSettings.downloadService.isWifiConnected()){
								state.setText("Waiting WIFI to retry... [" + DownloadUtils.formatSize(download.downloaded) + "/" + DownloadUtils.formatSize(download.fileSize) +  "]");
							}
						}
						else{
							if(!AppSettings.downloadService.isWifiConnected() && !AppSettings.downloadService.isMobileConnected()){
								state.setText("Waiting INTERNET to retry... [" + DownloadUtils.formatSize(download.downloaded) + "/" + DownloadUtils.formatSize(download.fileSize) +  "]");
							}
						}
						break;
					case 5:
						state.setTextColor(Color.parseColor("#000000"));
						state.setText("Waiting...");
						// Any state code outside -1 to 5 leaves the text and color as the recycled
						// view last had them.
						break;
					}

				}

				// Crea una array de arrays para obtener los datos a representar
				long inicial_temporal = -1;
				long final_temporal = -1;

				// The next loop builds three index-aligned lists with one entry per thread: start
				// offset, current end and range end.
				int threadCount = download.threadCount;

				ArrayList<Long> al_temporal_i = new ArrayList<Long>();
				ArrayList<Long> al_temporal_f = new ArrayList<Long>();
				ArrayList<Long> al_temporal_f_base = new ArrayList<Long>();

				for(int i=0; i<threadCount; i++){
					// Entries are added only for i below both threadCount and threads.size(), so
					// the lists hold the smaller of the two counts.
					if(i<download.threads.size()){

						inicial_temporal = download.threads.get(i).rangeStart;
						// The current end is start plus bytes done. With rangeStart 1000,
						// bytesDone 250 and rangeEnd 1999 the entry is 1000, 1250, 1999.
						final_temporal = download.threads.get(i).rangeStart + download.threads.get(i).bytesDone;
						long final_temporal_base = download.threads.get(i).rangeEnd;

						al_temporal_i.add(inicial_temporal);
						al_temporal_f.add(final_temporal);
						al_temporal_f_base.add(final_temporal_base);
					}
				}

				// Pasa los parametros a la vista de progreso personalizado
				cprogressbar pbarDownload_custom = (cprogressbar)v.findViewById(R.id.progressDownloadCustom);
				// The lists are handed over by reference; a fresh set is built on every bind.
				pbarDownload_custom.threadStarts = al_temporal_i;
				pbarDownload_custom.threadEnds = al_temporal_f;
				pbarDownload_custom.threadBaseEnds = al_temporal_f_base;
				pbarDownload_custom.totalSize = download.fileSize;
				pbarDownload_custom.state = download.state;
				pbarDownload_custom.remainingSeconds = download.remainingSeconds;

				// getProgress() is truncated to int before it reaches the view.
				pbarDownload_custom.progress = (int)download.getProgress();
				// invalidate() makes the custom view redraw with the values just assigned.
				pbarDownload_custom.invalidate();

				// Control de pause
				ImageView pausar = (ImageView)v.findViewById(R.id.imageViewPause);

				// Downloading, paused and every other state each get their own background for the
				// pause icon.
				if(download.state == 0){
					pausar.setBackgroundResource(R.xml.img_pause);
				}
				else if(download.state == 1){
					pausar.setBackgroundResource(R.xml.img_pause_done);
				}
				else{
					pausar.setBackgroundResource(R.xml.img_pause_dis);
				}

				// Listeners are set on every bind so the handler captures this row's task, not the
				// one a recycled view showed before.
				pausar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						// Vibra el dispositivo
						Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
						// Vibrates for 40 ms on each tap, whatever the state.
						vibrator.vibrate(40);

						// Downloading only flips the state field to paused. Paused resumes through
						// retry(), unless the task is wifi-only and AppSettings.wifiConnected is
						// false; then it moves to error state 4 with a waiting message. All other
						// states are ignored.
						if(download.state == 0){
							download.state = 1;
						}
						else if(download.state == 1){

							// With no bound service, a paused task is not resumed from this
							// icon.
							if(AppSettings.downloadService != null){

								if(download.onlyWifi){

									// This reads the AppSettings.wifiConnected field, not the
									// service query that the status text uses.
									if(!AppSettings.wifiConnected){

										// The task is parked in error state 4 with a waiting text
										// instead of being retried while wifi is down.
										download.state = 4;
										download.errorText = "Waiting WIFI connection...";
									}
									else{
										download.retry();
									}
								}
								else{
									download.retry();
								}

							}
						}
					}
				});


				// A row tap opens an action menu chosen by the task's state; menu indices map to
				// entries in the matching string array.
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Any exception while building or showing a menu is swallowed here, so the
						// tap then does nothing.
						try {

							if (download != null) {
								
								// The menu is chosen from the state at tap time; the handlers read
								// download.state again when an item is picked.
								if (download.state == 0){

									// Muestra opciones para descarga en ejecución
									new AlertDialog.Builder(v.getContext())
									.setTitle(R.string.recordActions)
									.setItems(R.array.actionDownloading, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											if(which == 0){
												// The state is checked again because the task may
												// have changed while the dialog was open, so resume
												// is reached only if it was paused meanwhile.
												if (download.state == 0){
													download.state = 1;
												}
												else if (download.state == 1){
													download.retry();
												}
											}
											else if (which == 1){
												download.cancel();
											}
											else if (which == 2){

												// modify_file_dialog receives the task's id under
												// the extra key index.
												Intent iModifyFile = new Intent(context, modify_file_dialog.class);
												iModifyFile.putExtra("index", download.id);
												context.startActivity(iModifyFile);
											}
											else if (which == 3){

												// The same remove step appears in every menu:
												// cancel() runs only for states 0, -1, 1 and 5, and
												// removeRequested is set in every case.
												if (download.state == 0 
														|| download.state == -1 
														|| download.state == 1 
														|| download.state == 5){

													download.cancel();
												}

												download.removeRequested = true;
											}
											else if (which == 4){

												// Sin acción
											}
											else if (which == 5){

												// Muestra la dirección de descarga

												AlertDialog.Builder alert = new AlertDialog.Builder(context);
												alert.setTitle("Download Info");
												alert.setMessage("Download URL:");

												// EditText con la URL seleccionada
												final EditText input = new EditText(context);

												// The whole URL is preselected in an editable field
												// so it can be copied; the only button, Cancel, just
												// closes the dialog.
												final String downloadUrl = download.url.toString();
												input.setText(downloadUrl);
												input.setSelection(0, downloadUrl.length());
												alert.setView(input);

												alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														// Canceled.
													}
												});

												alert.show();

											}
											else if (which == 6){

												// Copia al portapapeles
												@SuppressWarnings("deprecation")
												ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
												// This uses the older ClipboardManager.setText,
												// hence the suppressed deprecation warning; the
												// toast echoes the copied URL on a new line.
												clipboard.setText(download.url.toString());

												Toast.makeText(context, "Clipboard copy:" + String.valueOf("\n "+download.url.toString()), Toast.LENGTH_SHORT).show();
											}
										}
									})
									.create().show();

								}
								else if(download.state == 1){

									// Muestra opciones para descarga pausada
									new AlertDialog.Builder(v.getContext())
									.setTitle(R.string.recordActions)
									.setItems(R.array.actionWhenPaused, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											if(which == 0){
												// From this menu a paused task resumes through
												// retry() with no wifi or service check, unlike the
												// pause icon.
												download.retry();
											}
											else if (which == 1){
												download.cancel();
											}
											else if (which == 2){

												Intent iModifyFile = new Intent(context, modify_file_dialog.class);
												iModifyFile.putExtra("index", download.id);
												context.startActivity(iModifyFile);
											}
											else if (which == 3){

												if (download.state == 0 
														|| download.state == -1 
														|| download.state == 1 
														|| download.state == 5){

													// The state is normally 1 here, so cancel() runs
													// unless the task changed while the dialog was open.
													download.cancel();
												}

												download.removeRequested = true;
											}
											else if (which == 4){

												// Muestra la dirección de descarga

												AlertDialog.Builder alert = new AlertDialog.Builder(context);
												alert.setTitle("Download Info");
												alert.setMessage("Download URL:");

												// EditText con la URL seleccionada
												final EditText input = new EditText(context);

												final String downloadUrl = download.url.toString();
												input.setText(downloadUrl);
												input.setSelection(0, downloadUrl.length());
												alert.setView(input);

												alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														// Canceled.
													}
												});

												alert.show();

											}
											else if (which == 5){

												// Copia al portapapeles
												@SuppressWarnings("deprecation")
												ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
												clipboard.setText(download.url.toString());

												Toast.makeText(context, "Clipboard copy:" + String.valueOf("\n "+download.url.toString()), Toast.LENGTH_SHORT).show();
											}
										}
									})
									.create().show();
									
								}
								else if(download.state == 2){

									// Muestra opciones para descarga completada
									new AlertDialog.Builder(v.getContext())
									.setTitle(R.string.recordActions)
									.setItems(R.array.actionWhenComplete, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											if(which == 0){
												// Item 0 of the completed menu opens the downloaded
												// file through the task.
												download.openFile();
											}
											else if (which == 1){

												if (download.state == 0 
														|| download.state == -1 
														|| download.state == 1 
														|| download.state == 5){

													download.cancel();
												}

												// Unless its state changed while the dialog was
												// open, a completed task skips cancel() and only has
												// the flag set.
												download.removeRequested = true;
											}
											else if (which == 2){

												// Muestra la dirección de descarga

												AlertDialog.Builder alert = new AlertDialog.Builder(context);
												alert.setTitle("Download Info");
												alert.setMessage("Download URL:");

												// EditText con la URL seleccionada
												final EditText input = new EditText(context);

												final String downloadUrl = download.url.toString();
												input.setText(downloadUrl);
												input.setSelection(0, downloadUrl.length());
												alert.setView(input);

												alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														// Canceled.
													}
												});

												alert.show();

											}
											else if (which == 3){

												// Copia al portapapeles
												@SuppressWarnings("deprecation")
												ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
												clipboard.setText(download.url.toString());

												Toast.makeText(context, "Clipboard copy:" + String.valueOf("\n "+download.url.toString()), Toast.LENGTH_SHORT).show();
											}

										}
									})
									.create().show();
									
								}
								else if(download.state == 3){

									// Muestra opciones para descarga cancelada
									new AlertDialog.Builder(v.getContext())
									.setTitle(R.string.recordActions)
									.setItems(R.array.actionWhenCancelled, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											if(which == 0){

												if (download.state == 0 
														|| download.state == -1 
														|| download.state == 1 
														|| download.state == 5){

													download.cancel();
												}

												// A cancelled task is likewise only flagged, since
												// state 3 is not among the states that trigger
												// cancel().
												download.removeRequested = true;
											}
											else if (which == 1){

												// Muestra la dirección de descarga

												AlertDialog.Builder alert = new AlertDialog.Builder(context);
												alert.setTitle("Download Info");
												alert.setMessage("Download URL:");

												// EditText con la URL seleccionada
												final EditText input = new EditText(context);

												final String downloadUrl = download.url.toString();
												input.setText(downloadUrl);
												input.setSelection(0, downloadUrl.length());
												alert.setView(input);

												alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														// Canceled.
													}
												});

												alert.show();

											}
											else if (which == 2){

												// Copia al portapapeles
												@SuppressWarnings("deprecation")
												ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
												clipboard.setText(download.url.toString());

												Toast.makeText(context, "Clipboard copy:" + String.valueOf("\n "+download.url.toString()), Toast.LENGTH_SHORT).show();
											}

										}
									})
									.create().show();

								}
								else{

									// Muestra opciones para los demás estados
									new AlertDialog.Builder(v.getContext())
									.setTitle(R.string.recordActions)
									.setItems(R.array.actionWhenNothing, new DialogInterface.OnClickListener() {
										// Indices here differ from the other menus: 0 is cancel, 1
										// edit, 2 remove, 3 show URL, 4 copy.
										public void onClick(DialogInterface dialog, int which) {
											
											if (which == 0){
												// Here cancel() runs without a state check, for any
												// task that reaches this menu: -1, 4, 5 or an
												// unknown code.
												download.cancel();
											}
											else if (which == 1){

												Intent iModifyFile = new Intent(context, modify_file_dialog.class);
												iModifyFile.putExtra("index", download.id);
												context.startActivity(iModifyFile);
											}
											else if (which == 2){

												if (download.state == 0 
														|| download.state == -1 
														|| download.state == 1 
														|| download.state == 5){

													download.cancel();
												}

												download.removeRequested = true;
											}
											else if (which == 3){

												// Muestra la dirección de descarga

												AlertDialog.Builder alert = new AlertDialog.Builder(context);
												alert.setTitle("Download Info");
												alert.setMessage("Download URL:");

												// EditText con la URL seleccionada
												final EditText input = new EditText(context);

												final String downloadUrl = download.url.toString();
												input.setText(downloadUrl);
												input.setSelection(0, downloadUrl.length());
												alert.setView(input);

												alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														// Canceled.
													}
												});

												alert.show();

											}
											else if (which == 4){

												// Copia al portapapeles
												@SuppressWarnings("deprecation")
												ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
												clipboard.setText(download.url.toString());

												Toast.makeText(context, "Clipboard copy:" + String.valueOf("\n "+download.url.toString()), Toast.LENGTH_SHORT).show();
											}
										}
									})
									.create().show();

								}							

							}
							
						} catch (Exception e) {
						}
					}
				});

			}

		}
		catch(Exception e){
			// The stack trace is printed and v is still returned, possibly only partly bound.
			e.printStackTrace();
		}

		// Return the view
		return v;
		
	}
	
}
