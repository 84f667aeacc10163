/*
 * Runs download tasks in a background loop inside an Android service and lets clients control it
 * through a binder. The binder methods reach the service through a weak reference, read its
 * running, speed and error fields, or add tasks to the shared AppSettings.tasks list.
 * startDownloads starts one worker thread at a time. That thread reads preferences and restores
 * tasks from XML files in the temp directory. Then, about once a second, it refreshes task
 * notifications and network flags, drops tasks marked for removal, starts or retries at most one
 * task, and updates the speed figures. stopDownloads sets the static stopRequested flag, which
 * ends the loop, and sticky broadcasts announce status and network changes.
 */
package com.dralatro.downloadaccelerator.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.dralatro.downloadaccelerator.MainActivity;
import com.dralatro.downloadaccelerator.NotifyActivityNotifHandler;
import com.dralatro.downloadaccelerator.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import unnamed.AppSettings;
import unnamed.DownloadService;
import unnamed.DownloadTask;
import unnamed.DownloadThread;
import unnamed.DownloadUtils;
import unnamed.XmlReader;

public class srv_downloader extends Service {

	/**
	 * A single binder per service instance, handed out by every onBind call.
	 */
	private final IBinder binder = new ServiceBinder(this);
    /**
     * Static nested class that keeps only a weak reference to the service, so a bound client does
     * not hold the service in memory. Each method reads the service back with mService.get(),
     * which returns null once the service has been collected.
     */
    static final class ServiceBinder extends DownloadService.Stub  
    {  
    	WeakReference<srv_downloader> mService;  
       
    
        ServiceBinder(srv_downloader srv)  
            { mService = new WeakReference<srv_downloader>(srv);}  

	/**
	 * Goes through startDownloads, which returns at once if a loop is already running and no stop
	 * was asked for.
	 */
	@Override
	public void start() throws RemoteException {

		mService.get().startDownloads();

	}

	/**
	 * Only raises the flags; the worker thread leaves its loop when it next reaches the
	 * stopRequested check, which can take up to one pass of about a second.
	 */
	@Override
	public void stop() throws RemoteException {
		mService.get().stopDownloads();
	}

	@Override
	public boolean isRunning() throws RemoteException {
	
		// Set by the worker thread itself after it starts and cleared after its loop ends, so
		// right after start() this can still read false for a moment.
		return mService.get().running;
	}

	@Override
	public boolean isPaused() throws RemoteException {

		return mService.get().paused;
	}

	@Override
	public int getErrorCount() throws RemoteException {
		return mService.get().errorCount;
	}

	@Override
	public void resetErrorCount() throws RemoteException {
		mService.get().errorCount = 0;
	}

	@Override
	public void setPriority(int level) throws RemoteException {
	}

	@Override
	public void setSpeedLimit(int speed) throws RemoteException {
	}

	@Override
	public void addUrl(String url) throws RemoteException {
	}

	 @Override
	 public boolean isWifiConnected()
     {
         // Reads the static flags kept by updateNetworkState, so it does not go through the
         // service reference.
         return AppSettings.wifiConnected;
     }
	 
	 @Override
	 public boolean isMobileConnected()
     {
         return AppSettings.mobileConnected;
     }
     
	 @Override
	 public float getSpeed()
     {
         // Mean of the last ten or fewer per-pass speed samples, in bytes per second, as computed
         // at the end of each loop pass.
         return mService.get().averageSpeed;
     }
	 
	 @Override
	 public float getSpeedHistory(int index)
     {
         // Indexes the speed history, which holds 60 entries (0 to 59) once startDownloads has
         // filled it. Before that the list is empty and any index throws IndexOutOfBoundsException.
         return mService.get().speedHistory.get(index);
     }

	/**
	 * Builds a task from the client's values, saves it, and inserts it at index 0. The loop's
	 * start pass walks the list from the front, so a new task is checked before older ones.
	 */
	@Override
	public void addTask(String url, String filename,
			String outputdirectory, int requestedThreads, boolean onlyWifi,
			boolean autolaunch, boolean schedule, int scheduleyear,
			int schedulemonth, int scheduleday, int schedulehours,
			int scheduleminute) throws RemoteException 
			{
				srv_downloader svc = mService.get();
					
				DownloadTask task = new DownloadTask(svc);
				task.setUrl(url);
				task.setFileName(filename);
				task.outputDirectory = outputdirectory;
				task.requestedThreads = requestedThreads;
				task.onlyWifi =onlyWifi;
				task.autoLaunch =autolaunch;
				task.scheduled = schedule;
				task.scheduleMonth=schedulemonth;
				task.scheduleYear = scheduleyear;
				task.scheduleDay =scheduleday;
				task.scheduleHours =schedulehours;
				task.scheduleMinute=scheduleminute;
				task.context = svc;
				// Saved before the task is put in the shared list where the loop thread can see
				// it.
				task.saveState();
				AppSettings.tasks.add(0,task);
			}

	@Override
	public void reset() throws RemoteException {
		// Does nothing beyond stopDownloads: tasks stay in the list and the stop flags stay
		// raised.
		mService.get().stopDownloads();
		
	}

	@Override
	public boolean isStopped() throws RemoteException {
		// Reads the outer class's static flag directly, so unlike the other methods it does not
		// need the weak reference.
		return stopped;
	}

	@Override
	public void updateNetworkState() throws RemoteException {
		
		// Refreshes the shared Wi-Fi and mobile flags and broadcasts a change if there is one.
		mService.get().updateNetworkState();
		
	}

	/**
	 * Builds the same foreground notification as onStartCommand. Any failure, for example a
	 * collected service, is caught and printed.
	 */
	@Override
	public void showServiceNotification() throws RemoteException {
		srv_downloader svc = mService.get();
				
		try{
				Intent notificationIntent = new Intent(svc, MainActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(svc, 0, notificationIntent, 0);
				svc.notification = new NotificationCompat.Builder(svc)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.notif_service_running)
				.setContentTitle("Download Accelerator")
				.setContentText("Service running...").build();
				
				// Minimum priority is set only when the Serviceicon preference is on and the
				// device runs API level 17 or above.
				if(AppSettings.serviceIcon)
				{
					if (android.os.Build.VERSION.SDK_INT > 16) 
					{
						svc.notification.priority = NotificationCompat.PRIORITY_MIN;
					}
				}
				
				// Uses the same id as onStartCommand, so calling both replaces one notification
				// instead of posting two.
				svc.startForeground(654879621, svc.notification);
				
			
		}catch (Exception ex)
		{
			
			ex.printStackTrace();
		}
		
	}
	    
    } 
	
	/**
	 * Static, so it is shared by every instance and by the binder. The worker loop checks it
	 * before each pass, and startDownloads clears it before starting a new thread.
	 */
	public static boolean stopRequested = false;
	public static boolean stopped = false;
	private boolean running = false;
	/**
	 * The worker thread from the latest startDownloads call. It is kept so that a later call can
	 * see whether that thread is still alive, or wait for it to end.
	 */
	private Thread loop;
	private boolean paused = false;
	
	int errorCount = 0;
	int spare = 0;
	/**
	 * Count of tasks in state 0, recomputed after each pass's sleep.
	 */
	private int activeCount = 0 ;
	
	/**
	 * Bytes per second measured over the latest loop pass; zero when no progress was seen.
	 */
	public float speed = 0.0f;
	/**
	 * Ring buffer of at most ten speed values that feeds averageSpeed.
	 */
	private ArrayList<Float> speedSamples = new ArrayList<Float>();
	/**
	 * Rolling per-pass speed history, oldest at index 0 and newest at historySize.
	 */
	private ArrayList<Float> speedHistory = new ArrayList<Float>();
	/**
	 * Next slot of speedSamples to overwrite once it holds ten values; it cycles 0 to 9.
	 */
	private int sampleIndex = 0;
	/**
	 * Index of the last history slot, so the history holds historySize + 1 = 60 values.
	 */
	private int historySize = 59;
	private float averageSpeed = 0;
	Notification notification;
	
    @Override  
    public IBinder onBind(Intent intent) {
    	try
    	{
    		
    		// Refresh the network flags before handing out the binder, so the first isWifiConnected and
    		// isMobileConnected calls reflect the current connection.
    		updateNetworkState();
    		
    		Log.v("TAG", "onBind-> srv_scanner");
    	}catch (Exception ex)
    	{
    		
    		ex.printStackTrace();
    	}
    	return binder;  
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	try{
	        Log.i("LocalService", "Received start id " + startId + ": " + intent);
	        
	        if (!running)
	        	startDownloads();
	        
	        Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification = new NotificationCompat.Builder(this)
			.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.notif_service_running)
			.setContentTitle("Download Accelerator")
			.setContentText("Service running...").build();
			
			// Same rule as in showServiceNotification: minimum priority only with the Serviceicon
			// preference on and API level 17 or above.
			if(AppSettings.serviceIcon)
			{
				if (android.os.Build.VERSION.SDK_INT > 16) 
				{
					notification.priority = NotificationCompat.PRIORITY_MIN;
				}
			}
			
			startForeground(654879621, notification);
	    
    	}catch (Exception ex)
    	{
    		
    		ex.printStackTrace();
    	}
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }
    
    /**
     * Does not interrupt the worker thread: the loop ends after its current pass, and
     * stopForeground(true) also removes the service notification.
     */
    public final void stopDownloads()
    {
    	try{
    		stopRequested = true;
    		stopped = true;
    		stopForeground(true);
    	}catch (Exception ex)
    	{
    		
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Wi-Fi is read first. If the network is available, its connection state is copied and
     * changewifi is broadcast only when the value changes; if it is unavailable, the flag is set
     * to false with no broadcast. Mobile is checked only when Wi-Fi is not connected, so while
     * Wi-Fi is up, mobileConnected keeps whatever it last held. Any exception, such as a null
     * NetworkInfo, is printed and leaves the flags that were not yet set as they were.
     */
    private void updateNetworkState()
	{
		try{
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiNetwork.isAvailable())
			{
				if (AppSettings.wifiConnected!= wifiNetwork.isConnected())
				{
					AppSettings.wifiConnected = wifiNetwork.isConnected();
					broadcastAction("com.dralatro.downloadaccelerator.changewifi");
				}
				else
				{
					AppSettings.wifiConnected = wifiNetwork.isConnected();
				}
			}
			else
			{
				AppSettings.wifiConnected = false;
			}
			
			if (!AppSettings.wifiConnected)
			{
				NetworkInfo mobileNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobileNetwork.isAvailable())
				{
					if (AppSettings.mobileConnected!= mobileNetwork.isConnected())
					{
						AppSettings.mobileConnected = mobileNetwork.isConnected();
						broadcastAction("com.dralatro.downloadaccelerator.changemobile");
					}else
					{
						AppSettings.mobileConnected = mobileNetwork.isConnected();
					}
				}else
				AppSettings.mobileConnected = false;
			}
		}catch (Exception ex)
		{
			
			ex.printStackTrace();
		}
	}
    
    // Number of tasks currently downloading (state 0)
	private static int countActiveDownloads()
	{
		int count = 0;
		for (int i = 0 ; i < AppSettings.tasks.size(); i++)
		{
			if (AppSettings.tasks.get(i).state==0)
				count++;
		}
		return count;
	}
    
	/**
	 * Starts the worker thread that restores saved tasks and then runs the once-a-second
	 * scheduling loop until stopRequested is raised.
	 */
	public final void startDownloads()
	{
		// A loop that was not asked to stop is not started twice, and one that is stopping ends
		// before the next begins, so it is never revived.
		if (loop != null && loop.isAlive())
		{
			if (!stopRequested)
				return;
			try {
				loop.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Cleared before the new thread starts, or a stop left over from an earlier run would end
		// the new loop before its first pass.
		stopRequested = false;
		Thread thread = new Thread(new Runnable() {
			Handler handler = new Handler();
			
			@Override
			public void run() 
			{
				// Runs the loop thread at a high scheduling priority.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
				running = true;
				broadcastAction("com.dralatro.downloadaccelerator.changestatus");
				
				// The retrymax and simultDownload preferences are stored as strings and parsed to
				// long, with defaults 10 and 4.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(srv_downloader.this);
				AppSettings.retryMax = Long.valueOf(pref.getString("retrymax", "10"));
				AppSettings.maxSimultaneous = Long.valueOf(pref.getString("simultDownload", "4"));
				AppSettings.notificationsEnabled = pref.getBoolean("isNotifEnabled", true);
				AppSettings.serviceIcon = pref.getBoolean("Serviceicon", false);
				
				try{
						if (AppSettings.notificationManager == null)
							AppSettings.notificationManager = (NotificationManager) srv_downloader.this.getSystemService(NOTIFICATION_SERVICE);
		
						// Clears notifications left from an earlier run before restored tasks
						// build new ones.
						AppSettings.notificationManager.cancelAll();
				}catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				// Fills the history with 60 zeros (i runs 0 to historySize inclusive), the size
				// the shifting code below and getSpeedHistory expect.
				speedHistory.clear();
				for (int i = 0; i<= historySize ; i++ )
					speedHistory.add(new Float(0));
				
				// Restore the tasks saved as XML files in the download folder
				try{
		            File directory = new File(AppSettings.tempDirectory);
		            if (directory.exists())
		            {
		                if (directory.isDirectory())
		                {
		                    File [] tab = directory.listFiles();
		                    if (tab != null)
		                    {
		                    	for (int i = 0; i< tab.length; i++)
		                    	{
		                    		// Matches ".xml" anywhere in the name, not only as the
		                    		// extension.
		                    		if (tab[i].getName().contains(".xml"))
		                    		{
		                    			String str = tab[i].getPath();
		                    			// A task already listed (the loop started again in this
		                    			// process) is not restored, nor its files touched, a second time.
		                    			boolean listed = false;
		                    			for (int j = 0; j < AppSettings.tasks.size(); j++)
		                    				if (AppSettings.tasks.get(j).id.compareTo(tab[i].getName().replaceFirst("[.][^.]+$", "")) == 0)
		                    					listed = true;
		                    			if (listed)
		                    				continue;
		                    			try{
			                    				XmlReader reader = new XmlReader();
			                    				Document doc = reader.parse(str);
			                    				if (doc!= null)
			                    				{
			                    					// All task fields are read from the first FILE
			                    					// element.
			                    					Element root = (Element)doc.getElementsByTagName("FILE").item(0);
			                    					
			                    					String id = tab[i].getName().replaceFirst("[.][^.]+$", "");
			                    					
			                    					
			                    					String url = reader.getValue(root, "url");
			                    					String filename = reader.getValue(root, "FileName");
			                    					String outputdirectory = reader.getValue(root, "OutputDirectory");
			                    					String threadascked = reader.getValue(root, "ThreadUserAsked");
			                    					String Schedule = reader.getValue(root, "Schedule");
			                    					String onlywifi = reader.getValue(root, "onlywifi");
			                    					String autolaunchstr = reader.getValue(root, "AutomaticLaunch");
			                    					reader.getValue(root, "date");
			                    					String filesize = reader.getValue(root, "FileSize");
			                    					String sizedownloaded = reader.getValue(root, "SizeDownloaded");
			                    					String state = reader.getValue(root, "LastState");
			                    					
			                    					// Tasks saved as complete or cancelled are not
			                    					// restored. Their XML file and their data file at
			                    					// tempDirectory + id are deleted. The path is built
			                    					// by plain concatenation, so this relies on
			                    					// tempDirectory ending with a separator.
			                    					if (Long.valueOf(state) == 3 || Long.valueOf(state) == 2)
			                    					{
			                    						tab[i].delete();
			                    						String idreturn = tab[i].getName().replaceFirst("[.][^.]+$", "");
			                    						File output = new File(AppSettings.tempDirectory + idreturn);
			                    						if (output.exists()) output.delete();
			                    						continue;
			                    					}
			                    					
			                    					DownloadTask task = new DownloadTask(srv_downloader.this);
			                    				
			                    					task.setUrl(url);
			                    					task.setFileName(filename);
			                    					task.outputDirectory = outputdirectory;
			                    					task.requestedThreads = Long.valueOf(threadascked).intValue();
			                    					task.fileSize = Long.valueOf(filesize);
			                    					task.downloaded = Long.valueOf(sizedownloaded);
			                    					task.state = Long.valueOf(state).intValue();
			                    					task.errorText = "";
			                    					
			                    					// Matching is exact and case-sensitive, so only
			                    					// "True" turns the flag on; "true" or a missing
			                    					// match leaves it off.
			                    					if (onlywifi.compareTo("True")==0)
			                    					{
			                    						task.onlyWifi = true;
			                    					}
			                    					else
			                    					{
			                    						task.onlyWifi = false;
			                    					}
			                    					
			                    					if (autolaunchstr.compareTo("True")==0)
			                    					{
			                    						task.autoLaunch = true;
			                    					}
			                    					else
			                    					{
			                    						task.autoLaunch = false;
			                    					}
			                    					
	
			                    					// The five schedule fields are parsed only when
			                    					// Schedule is "True"; otherwise they are left unset.
			                    					if (Schedule.compareTo("True")==0)
			                    					{
			                    						task.scheduled = true;
			                    						task.scheduleMonth = Long.valueOf(reader.getValue(root, "ScheduleMonth")).intValue();
			                    						task.scheduleYear = Long.valueOf(reader.getValue(root, "ScheduleYear")).intValue();
			                    						task.scheduleDay = Long.valueOf(reader.getValue(root, "ScheduleDay")).intValue();
			                    						task.scheduleHours = Long.valueOf(reader.getValue(root, "ScheduleHours")).intValue();
			                    						task.scheduleMinute = Long.valueOf(reader.getValue(root, "ScheduleMin")).intValue();
			                    						

			                    					}else
			                    					{
			                    						task.scheduled = false;
			                    					}
			                    						
			                    					
					                    			task.context = srv_downloader.this;
					                    			task.id = id;
					                    			
					                    			// Each THREAD element becomes a DownloadThread
					                    			// numbered from 1. It gets its saved byte range and
					                    			// byte count and shares the task's data file at
					                    			// tempDirectory + id.
					                    			NodeList nodes = doc.getElementsByTagName("THREAD");
			                    					if (nodes.getLength() > 0)
			                    					{
			                    						for (int j = 0 ; j < nodes.getLength() ; j++)
			                    						{
			                    							Element e = (Element) nodes.item(j);
			                    							DownloadThread curr = new DownloadThread();
			                    							String threadstart = reader.getValue(e, "ThreadRangeStart");
			                    							String threadstop = reader.getValue(e, "ThreadRangeStop");
			                    							String downloaded = reader.getValue(e, "THREADDOWNLOADED");
			                    							curr.configure(task.url, 
			                    									AppSettings.tempDirectory + id,
			                    									j + 1, 
			                    									Long.valueOf(threadstart), 
			                    									Long.valueOf(threadstop), 
			                    									Long.valueOf(downloaded),
			                    									task.logEntries);
			                    								            									
				                    						task.threads.add(curr);
				                    						// threadCount is increased together with the threads
				                    						// list, so the two stay equal for restored tasks.
				                    						task.threadCount++;
			                    						}
		
				                    			}
			                    					
			                    					task.saveState();
	
			                    					// Each restored task goes to the front, so the list
			                    					// ends up in the reverse of listFiles order.
			                    					AppSettings.tasks.add(0, task);
			                    					
			                    					if (AppSettings.notificationsEnabled)
			                    					{
			                    						updateNotification(task);
			                    					}
			                    					
			                    					
			                    					// Only tasks that were downloading resume at once.
			                    					// Waiting (-1) and error (4) tasks are left for the
			                    					// scheduling pass below.
			                    					if (Long.valueOf(state) == 0)
			                    					{
			                    						task.start(true);
			                    					}
			                    				}
			                    				else
			                    				{
			                    					// A file the reader could not parse is removed
			                    					// together with its data file, as for finished
			                    					// tasks.
			                    					tab[i].delete();
			                    					String idreturn = tab[i].getName().replaceFirst("[.][^.]+$", "");
			                    					File output = new File(AppSettings.tempDirectory + idreturn);
			                    					if (output.exists()) output.delete();
			                    				}
		                    				}catch (Exception ex)
		                    				{
		                    					
		                    					ex.printStackTrace();
		                    				}
		                    		}
		                    	}
		                    }
		                }
		            }

				}catch (Exception ex)
	            {
	                
					ex.printStackTrace();
	            }
				
				
				while (!stopRequested)
				{
					// Preferences are read again on every pass, so a changed setting takes effect
					// within about a second.
					SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(srv_downloader.this);
					AppSettings.retryMax = Long.valueOf(pref2.getString("retrymax", "10"));
					AppSettings.maxSimultaneous = Long.valueOf(pref2.getString("simultDownload", "4"));
					AppSettings.notificationsEnabled = pref2.getBoolean("isNotifEnabled", true);
					AppSettings.serviceIcon = pref2.getBoolean("Serviceicon", false);
					
					
					// Snapshot of bytes downloaded so far by tasks in state 0, with its time. Both
					// are compared with a second sum after the sleep to measure speed.
					long recvValue = 0L;
					long startRead = System.currentTimeMillis();
					for (int i = 0 ; i < AppSettings.tasks.size(); i++)
					{
						if (AppSettings.tasks.get(i).state==0)
						recvValue = recvValue + AppSettings.tasks.get(i).downloaded;
					}
					
					// task states: -1 waiting, 0 downloading, 1 paused, 2 complete, 3 cancelled, 4 error, 5 waiting
					for (int i = 0 ; i < AppSettings.tasks.size(); i++)
					{
						DownloadTask task = AppSettings.tasks.get(i);
						
						// Notifications are refreshed here only for tasks in states 0, 1, 2 and 4.
						if ( task.state == 0 || 
								task.state == 1
								|| task.state == 2
								|| task.state == 4
								)
						{
							try
							{
								// Both the view and the builder come from updateNotification, so a
								// task without them is skipped. Once a finished task has been
								// shown, notified stops further updates.
								if (!task.notified && task.notificationView != null && task.notificationBuilder!=null)
								{
									switch (task.state)
									{
										case 2:
											{
												task.notificationView.setTextColor(R.id.bottomText, Color.parseColor("#129400"));
												task.notificationView.setTextViewText(R.id.bottomText, "Complete!  [" + DownloadUtils.formatSize(task.downloaded) + "/" + DownloadUtils.formatSize(task.fileSize) + "]");
												
											}
										break;
										case 1:
											{
												task.notificationView.setTextColor(R.id.bottomText, Color.parseColor("#FF995C"));
												task.notificationView.setTextViewText(R.id.bottomText, "Paused [" + DownloadUtils.formatSize(task.downloaded) + "/" + DownloadUtils.formatSize(task.fileSize) + "]");
											}
										break;
										case 0:
										{
												task.notificationView.setTextColor(R.id.bottomText, Color.parseColor("#000000"));
												
												String retry = "";
												// For example, with retryCount 2 the text reads
												// "Downloading Retry=2 [..]".
												if (task.retryCount > 0)
													retry = "Retry=" + String.valueOf(task.retryCount) + " ";
												task.notificationView.setTextViewText(R.id.bottomText, "Downloading " +  retry +  "["+  DownloadUtils.formatSize(task.downloaded) + "/" + DownloadUtils.formatSize(task.fileSize) + "]");
										}
										break;
										case -1:
										{
												task.notificationView.setTextColor(R.id.bottomText, Color.parseColor("#000000"));
												task.notificationView.setTextViewText(R.id.bottomText, "Waiting...");
												
												if (task.onlyWifi)
												{
													if (AppSettings.downloadService.isWifiConnected())
													{
														
													}
													else
													{
														task.notificationView.setTextViewText(R.id.bottomText, "Waiting WIFI...");
													}
													
												}
												else
												{
													if (AppSettings.downloadService.isWifiConnected())
													{
														
													}
													else if (AppSettings.downloadService.isMobileConnected())
													{
														
													}
													else
													{
														task.notificationView.setTextViewText(R.id.bottomText, "Waiting internet access...");
													}
												}
											}
											break;
										case 5:
										{
												task.notificationView.setTextColor(R.id.bottomText, Color.parseColor("#000000"));
												task.notificationView.setTextViewText(R.id.bottomText, "Waiting...");
											}
											break;
										case 3:
											{
												if (task.notificationBuilder!=null)
													task.notificationBuilder.setSmallIcon(R.drawable.notif_error);
												task.notificationView.setTextColor(R.id.bottomText, Color.RED);
												task.notificationView.setTextViewText(R.id.bottomText, "Cancelled [" + DownloadUtils.formatSize(task.downloaded) + "/" + DownloadUtils.formatSize(task.fileSize) + "]");
												
											}
										break;
										case 4:
											{
												try
												{
													if (task.notificationBuilder!=null)
													task.notificationBuilder.setSmallIcon(R.drawable.notif_error);
													
													task.notificationView.setTextColor(R.id.bottomText, Color.RED);
													task.notificationView.setTextViewText(R.id.bottomText, "Error! [" + DownloadUtils.formatSize(task.downloaded) + "/" + DownloadUtils.formatSize(task.fileSize) + "]");
													
													// The error text is replaced by a waiting message
													// when the network this task needs is not up: Wi-Fi
													// alone for Wi-Fi-only tasks, otherwise either
													// network.
													if (task.onlyWifi)
													{
														if (AppSettings.downloadService.isWifiConnected())
														{
															
														}
														else
														{
															task.notificationView.setTextViewText(R.id.bottomText, "Waiting WIFI to retry... [" + DownloadUtils.formatSize(task.downloaded) + "/" + DownloadUtils.formatSize(task.fileSize) + "]");
															
														}
														
													}
													else
													{
														if (AppSettings.downloadService.isWifiConnected())
														{
															
														}
														else if (AppSettings.downloadService.isMobileConnected())
														{
															
														}
														else
														{
															task.notificationView.setTextViewText(R.id.bottomText, "Waiting INTERNET to retry... [" + DownloadUtils.formatSize(task.downloaded) + "/" + DownloadUtils.formatSize(task.fileSize) + "]");
														}
													}
												}catch (Exception ex)
												{
													
												}
											}
										break;
						
										default:
										break;
									}
									
									// Pause icon: active while downloading, marked while paused,
									// disabled in any other state.
									if (task.state == 0)
			    					{
			    						
			    						task.notificationView.setImageViewResource(R.id.imageViewPause, R.drawable.pause48);
			    						
			    					}else if (task.state == 1)
			    					{
			    						task.notificationView.setImageViewResource(R.id.imageViewPause, R.drawable.pause_done48);
			    					}
			    					else
			    					{
			    						task.notificationView.setImageViewResource(R.id.imageViewPause, R.drawable.pause48_dis);
			    					}
			    					
			    					
									// getProgress is cast to int against a maximum of 100, so it
									// is treated as a percentage.
									task.notificationView.setProgressBar(R.id.progressBar1, 100, (int)task.getProgress(), false);
									
									if (AppSettings.notificationManager == null)
										AppSettings.notificationManager = (NotificationManager) srv_downloader.this.getSystemService(NOTIFICATION_SERVICE);
									
									// The builder holds the same RemoteViews through setContent,
									// so build() picks up the text and icons set above.
									if (task.notificationBuilder!=null)
									AppSettings.notificationManager.notify(task.notificationId, task.notificationBuilder.build());
									
									
									// Marks the task once it is finished, so its final state is
									// posted exactly once and later passes skip it.
									if (task.finished) 
										task.notified = true;
								}
							}catch (Exception ex)
							{
								
								ex.printStackTrace();
							}
						}
					}
				
					
					try {
			            // Sets the pace of the loop: one pass is about a second plus the work done
			            // in it.
			            Thread.sleep(1000);
			        } catch (InterruptedException e) {
			            e.printStackTrace();
			        }
					
					updateNetworkState();
					activeCount = 0;
					for (int i = 0 ; i < AppSettings.tasks.size(); i++)
					{
						if (AppSettings.tasks.get(i).state==0)
							activeCount++;
					}
					
					
					// A task is removed with remove(Object) and the scan starts again from index
					// 0, because removing during an indexed loop shifts later elements and would
					// skip one.
					boolean redo = true;
					while (redo)
					{
						redo = false;
						for (int i = 0 ; i < AppSettings.tasks.size(); i++)
						{
							DownloadTask task = AppSettings.tasks.get(i);
							if (task.removeRequested)
							{
								AppSettings.tasks.remove(task);
								redo = true;
								break;
							}
						}
					}
					
					
					// Scheduling pass. Each start or retry below is followed by break, so at most
					// one task starts per pass. countActiveDownloads is checked again for each
					// task; with maxSimultaneous 4 and four tasks in state 0, no waiting task
					// starts.
					for (int i = 0 ; i < AppSettings.tasks.size(); i++)
					{
						DownloadTask task = AppSettings.tasks.get(i);
						
						if (task.state== -1)
						{
							
							if (countActiveDownloads() < AppSettings.maxSimultaneous)
							{
								
								if (task.onlyWifi)
								{
									// Network state is refreshed again right before a Wi-Fi-only
									// decision, since the flags are about a second old.
									updateNetworkState();
									
									if (AppSettings.wifiConnected)
									{
										// A Wi-Fi-only task starts when Wi-Fi is connected and it
										// is either unscheduled or its schedule is reached.
										if (!task.scheduled || DownloadUtils.isScheduleReached(task) ) 
										{
											task.state = 0;
											task.start(false);
											updateNotification(task);
											break;
										}
									}
								}
								else
								{
									if (task.scheduled)
									{
										if (DownloadUtils.isScheduleReached(task))
										{
											// Scheduled tasks that are not Wi-Fi-only need their
											// time reached and either network up.
											if (AppSettings.wifiConnected || AppSettings.mobileConnected) 
											{
												task.state = 0;
												task.start(false);
												updateNotification(task);
												break;
											}
										}
										
									}else
									{
										if (AppSettings.wifiConnected || AppSettings.mobileConnected) 
										{
											task.state = 0;
											task.start(false);
											updateNotification(task);
											break;
										}
									}
								}
							}
						}else if (task.state== 4)
						{
							
							// Error tasks are retried while retryCount is below retryMax and retry
							// is not disabled. With the default 10, counts 0 to 9 qualify. They
							// need the same network rule as a start.
							if (countActiveDownloads() < AppSettings.maxSimultaneous)
							{
							
								if (task.retryCount< AppSettings.retryMax && !task.retryDisabled)
								{
									
									if (task.onlyWifi)
									{
										if (AppSettings.wifiConnected)
										{
											task.state = 0;
											task.retry();
											updateNotification(task);
											break;
										}
									}
									else
									{
										if (AppSettings.wifiConnected || AppSettings.mobileConnected)
										{
											task.state = 0;
											task.retry();
											updateNotification(task);
											break;
										}
									}
								}
							}
						}
					}
					
					// Elapsed time since the first byte snapshot, including the one-second sleep.
					long duration = (System.currentTimeMillis() - startRead);
					
					
					long recvValue2 = 0L;
					for (int i = 0 ; i < AppSettings.tasks.size(); i++)
					{
						if (AppSettings.tasks.get(i).state==0)
						recvValue2 = recvValue2 + AppSettings.tasks.get(i).downloaded;
					}
					
					// Speed is the byte growth divided by elapsed seconds: 500000 bytes over 1250
					// ms gives 400000 bytes per second. It is set to zero when nothing grew, or
					// when the first sum was zero. A task leaving state 0 during the pass drops
					// out of the second sum and can make bytes negative, which also gives zero.
					long bytes = (recvValue2 - recvValue);
					if (bytes > 0 && recvValue != 0)
					{
						speed = bytes / ((float) duration / 1000.0f);
					}
					else
					{
						speed = 0;
					}
					
					try{
							// The first ten samples are appended. After that, the slot at
							// sampleIndex is overwritten and the index wraps from 9 back to 0, so
							// the buffer keeps the latest ten passes.
							if (speedSamples.size() < 10 )
							{
								speedSamples.add(new Float(speed));
							}
							else
							{
								speedSamples.set(sampleIndex,new Float(speed) );
								sampleIndex++;
								if (sampleIndex > 9)
									sampleIndex = 0;
							}
							// The average is taken over however many samples exist, and div is at
							// least one because a sample was just added: samples 100, 200 and 300
							// average to 200.
							float val = 0;
							int div = speedSamples.size() ;
							for (int i = 0 ; i < speedSamples.size(); i++)
								val = val + speedSamples.get(i);
							
							if (val > 0)
							{
								averageSpeed = val / (float)div;
							}
							else
							{
								averageSpeed = 0;
							}
							
							
							// Shifts the history left by one, dropping index 0, and writes the
							// newest speed at historySize.
							for (int i = 0 ; i<= historySize - 1; i++)
							speedHistory.set(i, speedHistory.get(i + 1));
							speedHistory.set(historySize, new Float(speed));
					}catch (Exception ex){
						ex.printStackTrace();
					}
					
					
					// Sent on every pass so listeners can refresh their progress and speed
					// displays.
					broadcastAction("com.dralatro.downloadaccelerator.updatefound");
					
				}
				
				// Reached only after stopRequested ends the loop. running is cleared and the
				// status change is broadcast.
				running = false;
				broadcastAction("com.dralatro.downloadaccelerator.changestatus");
			}
		});
		// Set before start() so that a later startDownloads call finds this thread alive and
		// either returns or waits for it.
		loop = thread;
		thread.start();
	}
    
	/**
	 * Builds a task's RemoteViews once and its builder once, then refreshes the file name and
	 * progress on every call. The view is created only while notifications are enabled. The icon
	 * defaults to a generic one and is replaced on an exact mimeType match. The builder gets Pause
	 * and Cancel intents for NotifyActivityNotifHandler, carrying the task id. A null mimeType
	 * throws, and like any other exception it is caught and printed.
	 */
	private void updateNotification(DownloadTask task)
	{
		
		try
		{
			if (task.notificationView==null)
			{
				// With notifications off and no view yet, nothing is built. A task that already
				// has a view is still updated below.
				if (!AppSettings.notificationsEnabled)
					return;
				
				task.notificationView = new RemoteViews(getPackageName(), R.layout.statusbar);
				
				task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.htm);
				
				if (task.mimeType.compareTo("audio/mp3")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.mp3);

				if (task.mimeType.compareTo("audio/ogg")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.ogg);
				
				if (task.mimeType.compareTo("audio/wma")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.wma);
				
				if (task.mimeType.compareTo("audio/aac")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.aac);
				
				if (task.mimeType.compareTo("audio/wav")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.wav);
				
				if (task.mimeType.compareTo("audio/flac")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.flac);
				
				if (task.mimeType.compareTo("audio/mid")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.mid);
				
				if (task.mimeType.compareTo("video/flv")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.flv);
				
				if (task.mimeType.compareTo("video/mp4")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.mp4);
				
				// m4v shares the mp4 icon.
				if (task.mimeType.compareTo("video/m4v")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.mp4);
				
				

				if (task.mimeType.compareTo("video/avi")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.avi);
				
				if (task.mimeType.compareTo("video/mov")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.mov);
				
				if (task.mimeType.compareTo("video/mkv")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.mkv);
				
				if (task.mimeType.compareTo("video/wmv")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.wmv);
				
				if (task.mimeType.compareTo("video/3gp")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable._3gp);
				
				if (task.mimeType.compareTo("video/mpg")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.mpg);
				
				if (task.mimeType.compareTo("video/mpeg")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.mpeg);
				
				

				if (task.mimeType.compareTo("document/zip")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.zip);
				
				if (task.mimeType.compareTo("document/pdf")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.pdf);
				
				if (task.mimeType.compareTo("document/7z")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable._7z);
				
				if (task.mimeType.compareTo("document/tar")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.tar);
				
				if (task.mimeType.compareTo("document/jar")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.jar);
				
				if (task.mimeType.compareTo("document/rar")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.rar);
				
				if (task.mimeType.compareTo("document/doc")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.doc);
				
				if (task.mimeType.compareTo("document/rtf")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.rtf);
				
				if (task.mimeType.compareTo("document/txt")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.txt);
				
				if (task.mimeType.compareTo("document/xls")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.xls);
				
				if (task.mimeType.compareTo("document/ini")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.ini);
				
				if (task.mimeType.compareTo("document/log")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.log);
				
				if (task.mimeType.compareTo("document/iso")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.iso);
				
				if (task.mimeType.compareTo("document/ppt")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.ppt);
				
				if (task.mimeType.compareTo("document/pps")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.pps);
				
				if (task.mimeType.compareTo("document/torrent")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.torrent);
				

				if (task.mimeType.compareTo("document/exe")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.exe);

				if (task.mimeType.compareTo("document/apk")==0)
					task.notificationView.setImageViewResource(R.id.iconBrowser , R.drawable.apk);
				
			}
			task.notificationView.setTextViewText(R.id.textView1, task.getFileName());
			task.notificationView.setProgressBar(R.id.progressBar1, 100, (int)task.getProgress(), false);
			
			
			
			// The builder is made once, and only while notifications are enabled. Its content is
			// the task's RemoteViews, so later changes to the view appear when the loop calls
			// notify.
			if (task.notificationBuilder==null && AppSettings.notificationsEnabled)
			{
					Intent notificationIntent = new Intent(this, MainActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
					task.notificationBuilder = new NotificationCompat.Builder(this)
					.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.notif_service_running)
					.setContentTitle("Download Accelerator")
					.setContentText("Service running...");
				
		            task.notificationBuilder.setContent(task.notificationView);
		            task.notificationBuilder.setOngoing(true);
		            task.notificationBuilder.setSmallIcon(R.drawable.notifanim);
		            task.notificationBuilder.setContentIntent(contentIntent);
		            
		            
		            Intent pauseIntent = new Intent(this, NotifyActivityNotifHandler.class);
		            pauseIntent.putExtra("do_action", "pause");
		            pauseIntent.putExtra("idfile", task.id);
		            // Pause uses request code notificationId and Cancel uses notificationId + 1,
		            // so one task's two intents are distinct PendingIntents rather than one
		            // replacing the other.
		            PendingIntent p = PendingIntent.getActivity(this, task.notificationId, pauseIntent, 0);
		            task.notificationView.setOnClickPendingIntent(R.id.imageViewPause,p);
		            
		            Intent cancelIntent = new Intent(this, NotifyActivityNotifHandler.class);
		            cancelIntent.putExtra("do_action", "cancel");
		            cancelIntent.putExtra("idfile", task.id);
		            PendingIntent p2 = PendingIntent.getActivity(this, task.notificationId + 1, cancelIntent, 0);
		            task.notificationView.setOnClickPendingIntent(R.id.imageViewCancel,p2);
		            
			}
			
		}catch (Exception ex)
		{
			
			ex.printStackTrace();
		}
	}
	
    /**
     * Sticky broadcast, so a receiver that registers later still gets the last intent of each
     * action. Every action carries the extra id 0.
     */
    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("id", 0);
        sendStickyBroadcast(intent);
    }
}
