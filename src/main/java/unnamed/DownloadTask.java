/*
 * Runs one segmented HTTP download. run() first asks for the whole file from byte 0 to learn its
 * length, sizes a temp file named by id in AppSettings.tempDirectory, and splits the byte range
 * among DownloadThread workers. It then polls the workers every 500 ms, summing their bytesDone
 * into downloaded, estimating the remaining time, and pushing pause or cancel requests into them.
 * Progress is written as an XML snapshot at tempDirectory + id + ".xml", and retry() rebuilds the
 * workers from that snapshot's THREAD entries. start() and retry() each launch run() on a new
 * Thread, and other threads steer a live run only through the shared state field.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import com.dralatro.downloadaccelerator.MainActivity;
import com.dralatro.downloadaccelerator.NotifyActivityNotifHandler;
import com.dralatro.downloadaccelerator.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A Runnable whose run() is one download attempt; each start() or retry() starts a new Thread over
 * this same instance, so every field is shared between the caller and the run.
 */
public final class DownloadTask implements Runnable
{
    /**
     * Set by setUrl; the same URL is given to every worker.
     */
    public URL url;
    public String label = "";
    public RemoteViews notificationView;
    public NotificationCompat.Builder notificationBuilder = null;
    /**
     * Written only by fail(), and only while the task is not aborted.
     */
    public String errorText ="";
    private String fullPath ="";
    String fileName ="";
    public String mimeType="";
    /**
     * Set to -1 by a fresh start until the probe replaces it with the Content-Length; it is the
     * length the temp file is sized to and the total the workers must reach for completion.
     */
    public long fileSize;
    /**
     * Recomputed on each poll pass as the sum of every worker's bytesDone.
     */
    public long downloaded;
    /**
     * Number of workers built; 0 tells run() it must size the temp file and split the range again.
     */
    public int threadCount = 0;
    /**
     * Raised by retry() except when resuming from a pause; reset by a fresh start and by an
     * invalid file size.
     */
    public int retryCount = 0;
    /**
     * 4 * 1024 * 1024 bytes; files up to ten blocks (41,943,040 bytes) are cut into block-sized
     * pieces, and larger ones into tenths.
     */
    private static int blockSize = 4194304; // 4 Megas
    /**
     * The same list is passed to every worker through configure, so task and worker log entries
     * end up in one list.
     */
    public ArrayList<LogEntry> logEntries = new ArrayList<LogEntry>();
    public ArrayList<DownloadThread> threads = new ArrayList<DownloadThread>();
    public boolean onlyWifi = false;
    public boolean autoLaunch = false;
    public boolean scheduled = false;
    /**
     * 0 lets createThreads choose the split from the file size; any other value fixes the worker
     * count.
     */
    public int requestedThreads = 0;
    public String outputDirectory = AppSettings.defaultDirectory;
    /**
     * True from the start of a run until its finally block ends.
     */
    public boolean running = false;
    /**
     * -1 until the first rate sample gives an estimate.
     */
    public long remainingSeconds = -1;
    public boolean finished = false;
    public boolean notified = false;
    public boolean removeRequested = false;
    public boolean retryDisabled = false;
    /**
     * Set by cancel(); makes run() return at its checkpoints and makes fail() a no-op.
     */
    private boolean aborted = false;
    public int scheduleDay;
    public int scheduleMonth;
    public int scheduleYear;
    public int scheduleHours;
    public int scheduleMinute;
    public Context context;
    /**
     * Indexed by the state field, 0 to 4; the initial state -1 has no name.
     */
    public static final String[] stateNames = {"Downloading","Paused","Complete","Cancelled","Error"};
    /**
     * Random, in 1 to 50,000,000; notificationId + 3 is also the request code of the completion
     * PendingIntent.
     */
    public int notificationId;

    public int state = -1;
    /**
     * Names both the temp data file and its snapshot, so the two stay paired.
     */
    public String id = UUID.randomUUID().toString();

    public DownloadTask(Context ctx)
    {
        context = ctx;
        aborted = false;
        Random generator = new Random();
        // nextInt(50000000) yields 0 to 49,999,999, and the + 1 keeps the id from being 0.
        notificationId = generator.nextInt(50000000) + 1;

    }

    /**
     * notificationBuilder is cleared so that later notify calls in this task skip the notification.
     */
    public final void cancelNotification()
    {   
    	// Cancel the notification
        if (notificationBuilder != null) {
        	try {
        		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        		// The id is cancelled both on this context's manager and on the shared AppSettings
        		// one.
        		notificationManager.cancel(notificationId);
        		AppSettings.notificationManager.cancel(notificationId);
                // Reached only when both cancel calls return; after any exception the builder
                // stays set.
                notificationBuilder = null;
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}

        }

    }

    /**
     * Switches to the complete icon and reposts under notificationId, creating the shared manager
     * on first use; with no builder nothing is posted.
     */
    private void showCompleteNotification()
    {
    	// Download Complete.
        if(this.notificationBuilder != null) {
            notificationBuilder.setSmallIcon(R.drawable.notif_complete);
        }
        
        if (AppSettings.notificationManager == null) AppSettings.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (this.notificationBuilder != null) AppSettings.notificationManager.notify(this.notificationId, notificationBuilder.build());
    }

    /**
     * Same as the complete notification, but with the error icon.
     */
    private void showErrorNotification()
    {
		// Show the error icon
		if(this.notificationBuilder != null) this.notificationBuilder.setSmallIcon(R.drawable.notif_error);
		if (AppSettings.notificationManager == null) AppSettings.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (this.notificationBuilder != null) AppSettings.notificationManager.notify(this.notificationId, notificationBuilder.build());
    }

    /**
     * Errors are only printed; a failed save keeps the previous snapshot.
     */
    public final void saveState()
    {
        try
        {
            // This is the same path that retry() parses and deleteFiles() removes.
            StateSaver.save(this, AppSettings.tempDirectory + this.id + ".xml");
        } catch (Exception ex)
        {
        	ex.printStackTrace();
		}
    }

    /**
     * Restarts the task on a new thread, reusing the saved worker ranges when a snapshot with
     * THREAD entries exists.
     */
    public final void retry()
    {
        // A cancelled task is never restarted.
        if(this.state == 3) return;
        // A pause that the run has not ended yet is not resumed: its workers are still listed.
        if(this.state == 1 && running) return;

        // Resuming a pause is not counted; retries from Error or any other state are.
        if(this.state != 1) retryCount += 1;

        aborted = false;
        // The count and list are rebuilt from the snapshot; when there is none, threadCount stays
        // 0 and run() splits the file afresh.
        threadCount = 0;
        this.threads.clear();
        addLog("RETRY " + String.valueOf(retryCount), 0);

        // The do/while(true) only serves as a block that break can leave; the success path returns
        // from inside it.
        do
        {
            XmlReader reader = new XmlReader();
            Document doc = reader.parse(AppSettings.tempDirectory + this.id + ".xml");
            // With no readable snapshot, control falls to the fresh start below.
            if(doc == null) break;

            NodeList threadNodes = doc.getElementsByTagName("THREAD");
            if(threadNodes.getLength() == 0) break;

            for(int i = 0; i < threadNodes.getLength(); i++)
            {
                threadCount += 1;
                Element element = (Element) threadNodes.item(i);
                DownloadThread worker = new DownloadThread();
                // Each worker gets number i + 1, its saved start and stop offsets, and the byte
                // count it had saved as THREADDOWNLOADED.
                worker.configure(
                        this.url,
                        AppSettings.tempDirectory + this.id,
                        i + 1,
                        Long.valueOf(XmlReader.getValue(element ,"ThreadRangeStart")),
                        Long.valueOf(XmlReader.getValue(element,"ThreadRangeStop")),
                        Long.valueOf(XmlReader.getValue(element,"THREADDOWNLOADED")),
                        this.logEntries);
                threads.add(worker);

            }

            // Because threadCount is now above 0, run() skips the temp file and the split.
            startThread();
            return;
        }
        while(true);
        
        startThread();
    }

    /**
     * Splits [0, fileSizel) into contiguous ranges, each ending where the next begins. In the
     * automatic mode, 3,000,000 bytes gives one worker; 10,000,000 gives 0-4194304,
     * 4194304-8388608 and 8388608-10000000.
     */
    private void createThreads(int fileSizel)
    {
        threads.clear();
        // Automatic split; threadCount is expected to be 0 on entry, which run() ensures before
        // calling.
        if(this.requestedThreads == 0)
        {
            if(fileSizel <= blockSize)
            {
                threadCount = 1;
            	DownloadThread worker = new DownloadThread();
                worker.configure(this.url, AppSettings.tempDirectory + this.id, threadCount, 0L, fileSizel,0,this.logEntries);
                threads.add(worker);
            } else if(fileSizel <= blockSize * 10) {
            	
            	for(long j=0; j < fileSizel;) {
	                threadCount += 1;
	                if(j + blockSize > fileSizel) {
		                DownloadThread worker = new DownloadThread();
		                worker.configure(this.url, AppSettings.tempDirectory + this.id, threadCount, j, fileSizel,0,this.logEntries);
		                threads.add(worker);	                	
	                	// Moves j to fileSizel, so this last, shorter piece ends the loop.
	                	j += fileSizel - j;
	                } else {
		                DownloadThread worker = new DownloadThread();
		                worker.configure(this.url, AppSettings.tempDirectory + this.id, threadCount, j, j + blockSize,0,this.logEntries);
		                threads.add(worker);
		                j += blockSize;
	                }
            	}
            }
            else
            {
                // Tenths of the file: for 50,000,003 bytes each piece is 5,000,000, and the 3
                // leftover bytes become an eleventh worker for 50,000,000-50,000,003.
                threadCount = 0;
                int BytesPerThread = 0;
                for(long j = 0; j < fileSizel;)
                {
                    threadCount += 1;
                    BytesPerThread = (int) (fileSizel / 10);
                    if(j + BytesPerThread > fileSizel)
                    {
		                DownloadThread worker = new DownloadThread();
		                worker.configure(this.url, AppSettings.tempDirectory + this.id, threadCount, j, fileSizel,0,this.logEntries);
		                threads.add(worker);		                
		                j += fileSizel - j;
                    }else{
		                DownloadThread worker = new DownloadThread();
		                worker.configure(this.url, AppSettings.tempDirectory + this.id, threadCount, j, j + BytesPerThread,0,this.logEntries);
		                threads.add(worker);		                
		                j += BytesPerThread;
                    }

                }
            }

        }
        else
        {
            // A fixed count: the piece size is fileSizel / requestedThreads, and the last worker
            // takes the remainder, so 3 workers over 10 bytes get 0-3, 3-6 and 6-10.
            threadCount = 0;
            int BytesPerThread = 0;
            for(long j = 0; j < fileSizel;)
            {
                threadCount += 1;
                BytesPerThread = (int) (fileSizel / this.requestedThreads);
                if(threadCount == this.requestedThreads)
                {
	                DownloadThread worker = new DownloadThread();
	                worker.configure(this.url, AppSettings.tempDirectory + this.id, threadCount, j, fileSizel,0,this.logEntries);
	                threads.add(worker);	                
	                j += fileSizel - j;
                } else
                {
                    if(j + BytesPerThread > fileSizel)
                    {
		                DownloadThread worker = new DownloadThread();
		                worker.configure(this.url, AppSettings.tempDirectory + this.id, threadCount, j, fileSizel,0,this.logEntries);
		                threads.add(worker);		                
		                j += fileSizel - j;
                    }else{
		                DownloadThread worker = new DownloadThread();
		                worker.configure(this.url, AppSettings.tempDirectory + this.id, threadCount,j, j + BytesPerThread,0,this.logEntries);
		                threads.add(worker);		                
		                j += BytesPerThread;
                    }
                }

            }
        }
    }

    private boolean createTempFile()
    {
        boolean result = false;
        try
        {
        	// Free space is checked on the external storage root before anything is allocated.
        	if(Environment.getExternalStorageDirectory().getUsableSpace() < fileSize) {
        		addLog("Error: Temporary File creation failed. Not enough Space available on sdcard",3);
        		return false;
        	}
            RandomAccessFile raf = new RandomAccessFile(AppSettings.tempDirectory + this.id, "rw");
            try {
                // The file reaches its full length before any worker starts.
                raf.setLength(fileSize);
            } finally {
                raf.close();
            }
            addLog("Temporary File created",0);
            result = true;
        }
        catch(Exception ex)
        {
            // The false result makes run() record a failure and stop.
            addLog("Error: Temporary File creation failed: " + ex.getMessage().toString(),3);
            System.err.println(ex);
            return false;
        }
        
        return result;
    }

    /**
     * Appends a task-level entry: level 0 is used for progress messages and 3 for errors, and
     * threadId is always 0 here, while the worker numbers passed to configure start at 1.
     */
    private void addLog(String text, int level)
    {
        LogEntry newEntry = new LogEntry();
        newEntry.timestamp = DownloadUtils.getCurrentTimestamp();
        newEntry.message = text;
        newEntry.level = level;
        newEntry.threadId = 0;
        logEntries.add(newEntry);
    }

    /**
     * With resume false the counters, sizes and state are reset; with resume true the existing
     * workers and threadCount are kept, so run() reuses them.
     */
    public final void start(boolean resume)
    {
        if(!resume) {
            threadCount = 0;
            retryCount = 0;
            this.state = 0;
            addLog("Download Accelerator",0);
            addLog("File asked: " + url,0);
            this.fileSize = -1L;
            this.downloaded = 0L;
        }

        startThread();
    }

    public final String getFileName() {
        // A null name is reported as an empty string.
        return (this.fileName != null) ? this.fileName : "";
    }

    public final void setFileName(String v) {
        try {
            this.fileName = v;
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    public final boolean setUrl(String urlString) {

        try {
            this.url = new URL(urlString);
            if(url.toString().contains(".mp3"))  this.mimeType = "audio/mp3";
            if(url.toString().contains(".ogg"))   this.mimeType = "audio/ogg";
            if(url.toString().contains(".wma"))    this.mimeType = "audio/wma";
            if(url.toString().contains(".aac"))  this.mimeType = "audio/aac";
            if(url.toString().contains(".wav"))   this.mimeType = "audio/wav";
            if(url.toString().contains(".flac"))    this.mimeType = "audio/flac";
            if(url.toString().contains(".mid"))  this.mimeType = "audio/mid";

            if(url.toString().contains(".flv"))   this.mimeType = "video/flv";
            if(url.toString().contains(".mp4"))    this.mimeType = "video/mp4";
            if(url.toString().contains(".m4v"))  this.mimeType = "video/m4v";
            if(url.toString().contains(".avi"))   this.mimeType = "video/avi";
            if(url.toString().contains(".mov"))   this.mimeType = "video/mov";
            if(url.toString().contains(".mkv"))   this.mimeType = "video/mkv";
            if(url.toString().contains(".wmv"))    this.mimeType = "video/wmv";
            if(url.toString().contains(".3gp"))  this.mimeType = "video/3gp";
            if(url.toString().contains(".mpg"))   this.mimeType = "video/mpg";
            if(url.toString().contains(".mpeg"))    this.mimeType = "video/mpeg";

            if(url.toString().contains(".zip"))  this.mimeType = "document/zip";
            if(url.toString().contains(".pdf"))   this.mimeType = "document/pdf";
            if(url.toString().contains(".7z"))   this.mimeType = "document/7z";
            if(url.toString().contains(".gz"))   this.mimeType = "document/7z";
            if(url.toString().contains(".tar"))    this.mimeType = "document/tar";
            if(url.toString().contains(".jar"))  this.mimeType = "document/jar";
            if(url.toString().contains(".rar"))   this.mimeType = "document/rar";
            if(url.toString().contains(".doc"))   this.mimeType = "document/doc";
            if(url.toString().contains(".xls"))    this.mimeType = "document/xls";
            if(url.toString().contains(".rtf"))  this.mimeType = "document/rtf";
            if(url.toString().contains(".txt"))   this.mimeType = "document/txt";
            if(url.toString().contains(".xls"))   this.mimeType = "document/xls";
            if(url.toString().contains(".ini"))    this.mimeType = "document/ini";
            if(url.toString().contains(".log"))  this.mimeType = "document/log";
            if(url.toString().contains(".iso"))   this.mimeType = "document/iso";
            if(url.toString().contains(".ppt"))   this.mimeType = "document/ppt";
            if(url.toString().contains(".pps"))    this.mimeType = "document/pps";
            if(url.toString().contains(".torrent"))  this.mimeType = "document/torrent";
            if(url.toString().contains(".exe"))   this.mimeType = "document/exe";
            if(url.toString().contains(".apk"))   this.mimeType = "document/apk";
            if(url.toString().contains(".dmg"))   this.mimeType = "document/dmg";

            return true;
        } catch (MalformedURLException e) {
            // On a malformed string the task goes to Error and url keeps its previous value.
            addLog("Error: Invalid URL. Malformatted string",3);
            this.state = 4;
            return false;
        }
    }

    public final float getProgress() {
    	// A percentage: 512 of 2048 bytes gives 25.0.
    	return ((float)this.downloaded /(float) this.fileSize)*100;
    }

    /**
     * Sets state 3 (Cancelled) and always sets aborted. In states -1, 1, 3 and 4 the
     * notification and temp files are removed here at once. A completed task keeps its state.
     */
    public final void cancel() {
        aborted = true;
        if(this.state == 2) return;
        if(this.state == 4 || this.state == 1 || this.state == 3 || this.state == -1) {
            this.cancelNotification();
            this.deleteFiles();
        }
        // A live run sees state 3 in its poll loop, cancels its workers, and its finally block
        // then removes the notification and both temp files.
        this.state = 3;
    }

    public final void stop()
    {
        // Unlike cancel(), this leaves aborted unset, so a later fail() from run() is still
        // recorded.
        this.state = 3;
        for(int i = 0; i < threads.size(); i++) {
            // Workers are cancelled at once instead of on the run's next poll pass.
            threads.get(i).cancel();
        }
    }

    private void fail(String reason)
    {
        // Skipped after cancel(), so errors from a cancelled run do not replace the Cancelled
        // state.
        if(!aborted) {
            this.state = 4;
            this.errorText = reason;
            addLog("Error: " + reason,3);
        }
    }

    private void startThread()
    {
        // Every call starts a new thread; run() drops the call when another run is still marked as
        // running.
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * Removes the snapshot and the temp data file, ignoring whether either deletion succeeded.
     */
    private void deleteFiles()
    {
        try {
            File file = new File(AppSettings.tempDirectory + this.id + ".xml");
            file.delete();
            file = new File(AppSettings.tempDirectory + this.id);
            file.delete();
        }catch(Exception ex){
        	
        }
    }

    public static String getFileExtension(String filename)
    {
        // Without a dot lastIndexOf gives -1, so the whole name is returned: "readme" gives
        // "readme", and "a.tar.gz" gives "gz".
        return filename.substring(filename.lastIndexOf(".")+1, filename.length());
    }

    public final void openFile() {
        try
        {
            String extension = getFileExtension(this.fileName);
            // The directory and name are joined without a separator, so outputDirectory must end
            // with one.
            String path = this.outputDirectory + this.fileName;
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);

            File file = new File(path);
            // The type comes from the lowercased last extension through MimeTypeMap.
            String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase());
            intent.setDataAndType(Uri.fromFile(file), type);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex)
        {
            // On any failure a message is passed to MessageTask and MainActivity is brought up
            // instead.
            MessageTask  mT = new MessageTask(this.context);
            mT.execute("Can't launch " + this.fileName + "\n\nMaybe no application is associated with this kind of files");
            Intent main = new Intent(context, MainActivity.class);
            main.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
        }
    }

    @Override
    public final void run()
    {
        // The running flag keeps a second run from overlapping this one, or from ending it in the
        // finally block below. An aborted task returns before running is set.
        if(running) return;
        try
        {
        if(aborted) return;
        running = true;
        this.finished = false;
        this.notified = false;
        // The state goes back to Downloading even when a paused or failed task is resumed.
        this.state = 0;

        
        try {
	        if(notificationBuilder != null) {
	        	// The animated icon is posted while connecting; failures here only print.
	        	notificationBuilder.setSmallIcon(R.drawable.notifanim);
	        }
	
	        if (AppSettings.notificationManager == null) AppSettings.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        if (notificationBuilder != null) AppSettings.notificationManager.notify(this.notificationId, notificationBuilder.build());
        }catch(Exception ex) {
        	ex.printStackTrace();
        }
        
        addLog("Connecting...",0);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // A range from byte 0 asks for the whole file; only the status and headers of this probe
        // are read.
        conn.setRequestProperty("Range", "bytes="+0+"-");
        addLog("Send Range Request: bytes="+0+"-", 0);
        conn.connect();
        // Leaving here after a cancel still runs the finally block, which in state 3 removes the
        // notification and both temp files.
        if(aborted) return;

        String rangeSupported = "";
        int fileSizel = 0;

        boolean start = true;
        addLog("Server Response Code=" + String.valueOf(conn.getResponseCode()), 0);

        rangeSupported = conn.getHeaderField("Accept-Ranges");
        String contentType = conn.getHeaderField("Content-Type");

        // Any status outside 200-299 fails the task, but the code still reads the length so the
        // logs stay complete.
        if(conn.getResponseCode() / 100 != 2)
        {
            fail("Bad Server response: "+ conn.getResponseCode());
            start = false;
        }

        // getContentLength returns -1 when the length is unknown or does not fit in an int, which
        // lands in the invalid-size branch.
        fileSizel = conn.getContentLength();
        conn.disconnect();
        if(aborted) return;

       
        fileSize = fileSizel;

        if (fileSizel <= 0)
        {
        	// An unusable size resets the retry counter.
        	this.retryCount = 0;
            fail(" Invalid File Size");
            start = false;
        } else {
            // threadCount is 0 only on a fresh start or on a retry without a snapshot. Restored
            // threads skip the temp file and the split, and so does an error answer's body.
            if(threadCount == 0 && start) {
	            addLog("File Size=" + DownloadUtils.formatSize(fileSizel) + " ("+String.valueOf(fileSizel)+")", 0);
                
                // Returning inside the try still runs the finally block, which saves the snapshot
                // in state Error.
                if(!createTempFile()) {
                    fail("Download Failed! - Not Enough Space available?");
                    return;
                }
                
	            createThreads(fileSizel);
            }
            addLog(String.valueOf(this.threadCount)+" Threads will be loaded",0);
        }

        if (start)
        {
            long sizeTotal = 0L;

            if(fileSize == -1) fileSize = fileSizel;
            fullPath = DownloadUtils.getAvailableFilePath(AppSettings.defaultDirectory, this.fileName, "");

             try {
            	 // Saved before the workers start, so any retry from here on finds every worker's
            	 // range.
            	 StateSaver.save(this, AppSettings.tempDirectory + this.id + ".xml");
             } catch(Exception e) {
            	 e.printStackTrace();
             }

            boolean keepWaiting = true;
            for(int i = 0; i < threads.size(); i++)
            {
                DownloadThread worker = threads.get(i);
                // Status 0 is set before the thread starts, so the first poll pass does not read
                // the worker as already done.
                worker.status = 0;
                worker.thread = new Thread(worker);
                worker.thread.start();
            }
            long prevDownloadedSize = 0;
            long currentTime = System.currentTimeMillis();
            long elapsedTime;
            int t = 0;
            long secondsElapsed = 0;

            // Each pass sleeps 500 ms; the loop ends once no worker has status 0 or -1.
            while(keepWaiting == true)
            {
                keepWaiting = false;
                // Counts poll passes, not seconds; at 500 ms a pass, 30 passes come to about 15 s.
                secondsElapsed ++;
                t++;
                sizeTotal = 0;

                for(int i = 0; i < threads.size(); i++)
                {
                    if(threads.get(i).status == 0 || threads.get(i).status == -1) keepWaiting = true;
                    sizeTotal += threads.get(i).bytesDone;
                }
                this.downloaded = sizeTotal;

                if (t== 30) {
                    elapsedTime = System.currentTimeMillis() - currentTime;
                    float rate;
                    rate = 0;
                    if (this.downloaded <= 0) rate = 0.0F;
                    else rate =  (this.downloaded - prevDownloadedSize) / (elapsedTime / 1000.0F);
                    float remainingTime = -1.0F;
                    if (rate > 0.0F)  remainingTime = (fileSize - this.downloaded) / rate;
                    remainingSeconds = (long)remainingTime;
                    prevDownloadedSize = this.downloaded;
                    currentTime = System.currentTimeMillis();
                    t = 0;
                } else if(secondsElapsed>=2) {
                	remainingSeconds -= 1;
                    StateSaver.save(this, AppSettings.tempDirectory + this.id + ".xml");
                	secondsElapsed = 0;
                }

                Thread.sleep(500);

                // While paused, the workers are flagged on every pass and the loop keeps waiting
                // until they leave status 0 and -1.
                if(this.state == 1) {
                    for(int i = 0; i < threads.size(); i++)
                    {
                        DownloadThread dt =  threads.get(i);
                        dt.paused = true;
                        dt.errorMessage="User asked Pause";
                    }

                    if(notificationBuilder != null) {
                        notificationBuilder.setSmallIcon(R.drawable.notif_animpause);
                    }

                    if (AppSettings.notificationManager == null) AppSettings.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationBuilder != null) AppSettings.notificationManager.notify(this.notificationId, notificationBuilder.build());
                } else if(this.state == 3) {
                for(int i = 0; i < threads.size(); i++)
                {
                	threads.get(i).cancel();
                 }
             }

            }

            boolean finished = true;
            for(int i = 0; i < threads.size(); i++)
            {
                // Completion needs every worker at status 2; otherwise a worker status of 4, 1 or
                // 3 sets the task to Error, Paused or Cancelled, with later workers overriding
                // earlier ones.
                if(!(threads.get(i).status == 2)) finished = false;
                if(!(this.state == 1) && !(this.state == 3))
                {
                    if(threads.get(i).status == 4) this.state = 4;
                    if(threads.get(i).status == 1) this.state = 1;
                    if(threads.get(i).status == 3) this.state = 3;
                }
            }

            if(!(this.state == 1) && !(this.state == 3))
            {
                if(finished) this.state = 2;
                sizeTotal = 0;
                for(int i = 0; i < threads.size(); i++)
                    sizeTotal += threads.get(i).bytesDone;
                // Even when every worker is done, a total different from fileSize marks an Error:
                // 9,999,999 of 10,000,000 bytes gives state 4.
                if(fileSize != sizeTotal) this.state = 4;
            }

            // The final state and per-worker counts are saved before the file is moved.
            StateSaver.save(this, AppSettings.tempDirectory + this.id + ".xml");

            // If COMPLETE
            if(this.state == 2)
            {
                File file = null;
                (new File(AppSettings.tempDirectory + this.id + ".xml")).delete();
                file = new File(AppSettings.tempDirectory + this.id);
                // Only the last extension is split off before picking a free name in
                // outputDirectory. Example: "movie.final.mp4" becomes base "movie.final" and
                // ".mp4"; a name without a dot keeps no extension. fileName then holds the name
                // actually used.
                File dest = new File(DownloadUtils.getAvailableFilePath(outputDirectory, this.fileName.replaceFirst("[.][^.]+$", ""), this.fileName.contains(".") ? "." + getFileExtension(this.fileName) : ""));
                // The snapshot is already deleted, so a failed move leaves only the data file and
                // a retry must start over.
                this.fileName = dest.getName();
                // A failed move (for example to a missing folder) is an error: the file stays in
                // the temp folder with its snapshot, so a retry moves it again.
                if(!file.renameTo(dest)) fail("Could not move the file to " + outputDirectory);
                else if(this.autoLaunch)
                {
                    // A file that cannot be opened triggers openFile's own fallback.
                    openFile();
                    // The file was opened, so drop its notification
                    cancelNotification();
                }
            }

        } else {
           
            // Paused or cancelled tasks keep their state; any other failed probe becomes Error.
            if(this.state == 1 || this.state == 3) {
            
            } else {
                this.state = 4;
            }
            // The error icon is shown even for a pause or cancel that ended the probe.
            showErrorNotification();
            StateSaver.save(this, AppSettings.tempDirectory + this.id + ".xml");
        }
        } catch (Exception ex) {
            // Any exception from the connection, the snapshot or the sleep marks an Error, unless
            // the task was cancelled.
            fail(ex.getMessage());

        } finally
        {
            try
            {

            // Complete and Cancelled tasks are not saved, because saving would recreate the
            // snapshot that was just deleted.
            if(!(this.state == 2) && !(this.state == 3)) StateSaver.save(this, AppSettings.tempDirectory + this.id + ".xml");
            
            if(notificationBuilder != null) {
                // Every state but Paused makes the notification dismiss on tap and alert only
                // once.
                if(!(this.state == 1)) {
                	this.notificationBuilder.setOnlyAlertOnce(true);
                	this.notificationBuilder.setAutoCancel(true);
                }
            
                if(this.state == 2)  showCompleteNotification();

            if(this.state == 2) {
	            	// The completion notification opens NotifyActivityNotifHandler with the
	            	// "launch" action and this task's id.
	            	Intent launch = new Intent(context, NotifyActivityNotifHandler.class);
	            	launch.putExtra("do_action", "launch");
	            	launch.putExtra("idfile",this.id);
		            PendingIntent launchPending = PendingIntent.getActivity(context,notificationId+3, launch, 0);		            
	            	notificationBuilder.setContentIntent(launchPending);
            }

                // The post is repeated so the content intent set above is included.
                AppSettings.notificationManager.notify(this.notificationId, notificationBuilder.build());
                this.finished = true;
                // A cancelled run shows the error icon, then removes the notification and both
                // temp files.
                if (this.state == 3) {
                	this.showErrorNotification();
                	this.cancelNotification();
                	this.deleteFiles();
                }
            }
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
            // Cleared last, so a new start can enter run() once this one has finished.
            this.running = false;
        }

     }

}
