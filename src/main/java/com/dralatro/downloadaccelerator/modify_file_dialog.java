/*
 * Lets the user edit a download task taken from AppSettings.tasks by the "index" intent extra: its
 * output directory, file name, thread count, Wi-Fi-only flag, auto launch flag and an optional
 * schedule date and time. onCreate fills the widgets from the task. onStart registers the
 * broadcast receiver and binds the download service, and the connection callback starts the
 * service if it is not running and refreshes the connectivity label. The date and time pickers
 * write into the hour, minute, year, month and day fields, which clickDownloadNow copies back into
 * the task with the widget values before saving its state; onStop releases the receiver and the
 * binding.
 */
package com.dralatro.downloadaccelerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import net.bgreco.DirectoryPicker;

import unnamed.AppSettings;
import unnamed.DownloadUtils;
import unnamed.DownloadTask;
import unnamed.DownloadService;
import unnamed.DownloadServiceHelper;

public class modify_file_dialog extends Activity 
{
    private EditText urlEdit;
    private EditText fileNameEdit;
    private TextView outDirectoryView;
    private TextView statusView;
    private TextView connectivityView;
    private AlertDialog dialog;
    private Intent pickerIntent;
    /**
     * Task being edited; onCreate finds it in AppSettings.tasks and clickDownloadNow writes the
     * edits back into it.
     */
    private DownloadTask  download;
    
    private DownloadService service;
	private DownloadServiceHelper.BindToken serviceHandle;
    
    
    private Button dateButton;
    private Button timeButton;
    
    /**
     * Schedule time and date held while the dialog is open; onCreate loads them from the task, the
     * picker listeners change them, and only clickDownloadNow copies them back. month is
     * zero-based, as the DatePicker reports it.
     */
    private int hour;
    private int minute;
    
    private int year;
    private int month;
    private int day;
    

    /**
     * A status broadcast relabels statusView, and a Wi-Fi or mobile broadcast refreshes the
     * connectivity label. The other actions in the onStart filter also arrive here but match no
     * branch.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
	  public final void onReceive(Context _context, Intent _intent) {
	    // Broadcasts can arrive before the service connection is made or after onStop has cleared
	    // it, and calling the service then would throw.
	    if(service == null)
	      return;
	    
	    String action = _intent.getAction();
	    
		if ( action.equals("com.dralatro.downloadaccelerator.changestatus") ) {
			try {
				if(service.isRunning()) 
					statusView.setText("Service Running");
				else
					statusView.setText("Service Stopped");
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
		}
		else if ( action.equals("com.dralatro.downloadaccelerator.changewifi") ) {
	      updateConnectivityView();
		}
		else if ( action.equals("com.dralatro.downloadaccelerator.changemobile") ) {
	      updateConnectivityView();
		}
	  }
	};

	private View.OnClickListener dismissListener = new View.OnClickListener() {
	  @Override
	  public void onClick(View v) {
	    dialog.dismiss();
	  }
	};
	
	@Override
	protected void onStart() {
	  super.onStart();

	  IntentFilter ifil = new IntentFilter();

	  ifil.addAction("com.dralatro.downloadaccelerator.scannernewurl");
	  ifil.addAction("com.dralatro.downloadaccelerator.scannerendnewurl");
	  ifil.addAction("com.dralatro.downloadaccelerator.changestatus");
	  ifil.addAction("com.dralatro.downloadaccelerator.updatefound");
	  ifil.addAction("com.dralatro.downloadaccelerator.filefound");
	  ifil.addAction("com.dralatro.downloadaccelerator.changewifi");
	  ifil.addAction("com.dralatro.downloadaccelerator.changemobile");

	  // The receiver is registered here and unregistered in onStop, so broadcasts are handled only
	  // while the activity is started.
	  registerReceiver(statusReceiver, new IntentFilter(ifil));

	  serviceHandle = DownloadServiceHelper.bind(this, serviceConnection);
	 
	  // Without a binding there is no service to query, so the activity closes.
	  if(serviceHandle == null)
		  finish();
	}
	
	@Override
	protected void onStop() {
	  unregisterReceiver(statusReceiver);
	  DownloadServiceHelper.unbind(serviceHandle);	  
	  // Clearing the proxy makes statusReceiver ignore any broadcast that arrives late.
	  service = null;
	  super.onStop();
	}
	
  private ServiceConnection serviceConnection = new ServiceConnection() {
	  public final void onServiceConnected(ComponentName _name, IBinder _service)
	  {
		service = DownloadService.Stub.asInterface(_service);
		// The proxy is also published through AppSettings.downloadService for code outside this activity.
		AppSettings.downloadService = service;
		Log.v("ServiceConnection", "On Service connected !!");

		// Any exception from these calls is swallowed, so a failed start also leaves the
		// connectivity label unset.
		try {
		
			if(service != null)
			  if(!service.isRunning() )
				service.start();
			
			updateConnectivityView();
		}
		catch (Exception e1) {
		}
	  }
	
	  public final void onServiceDisconnected(ComponentName _name) {
		service = null;
	  }
  };
  
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    // This matches the request code that the directory label's click listener in onCreate passes
    // to startActivityForResult.
    if (requestCode == 43522432) 
    {
      if (resultCode == RESULT_OK) 
      {
        String newDir = (String) data.getExtras().get("chosenDir");

        // The last character is checked so the stored directory always ends with '/': "/sdcard/dl"
        // becomes "/sdcard/dl/", and "/sdcard/dl/" stays as it is.
        String chars = newDir.substring(newDir.length()-1, newDir.length());
        if(chars.compareTo("/")!=0)
          newDir+="/";
        
        outDirectoryView.setText(newDir);
        // Picking a directory changes the global setting and saves it right away, even if the edit
        // is later cancelled. clickDownloadNow copies the directory shown into the task.
        AppSettings.outputDirectory = newDir;
        DownloadUtils.saveSettings(this.getBaseContext());
      }
    }
  }
  
  /**
   * Both parts are zero-padded to two digits: hour 7 and minute 5 give "07:05", and hour 14 and
   * minute 30 give "14:30".
   */
  private  void updateTimeText() {
	    String h = String.valueOf(hour);
	    String m = String.valueOf(minute);
	    
		if(h.length() == 1)
			h="0"+h;
		if(m.length() == 1)
		  m="0"+m;
			
	  timeButton.setText(h + ":" + m);
	}

	private void updateDateText() {
	  // The date is shown as day-month-year without padding; month is stored zero-based, so a
	  // stored 0 is shown as 1.
	  dateButton.setText(new StringBuilder().append(day).append('-').append(month+1).append('-').append(year));
	}
	

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		  @Override
		  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		    // The parameters shadow the fields of the same names, so the fields need the
		    // outer-class qualifier.
		    modify_file_dialog.this.year = year;
		    modify_file_dialog.this.month = monthOfYear;
		    modify_file_dialog.this.day = dayOfMonth;

		    updateDateText();
		  }
		};

	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		  @Override
		  public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
		    hour = hourOfDay;
		    minute = minuteOfHour;

		    updateTimeText();
		  }
		};

  /**
   * Callers need a connected service: statusReceiver checks for null first, and onServiceConnected
   * calls this inside a try that catches any exception.
   */
  private void updateConnectivityView() {		
    
	try {
	      // isWifiConnected() selects the WIFI label, else isMobileConnected() selects MOBILE, otherwise NO
	      // DATA.
	      if(service.isWifiConnected()) {
	    	connectivityView.setText("WIFI");
			connectivityView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wifi32, 0,  0, 0);
	      }
	      else if(service.isMobileConnected()) {
	    	connectivityView.setText("MOBILE");
			connectivityView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.troisg, 0,  0, 0);
	      }
	      else {
			connectivityView.setText("NO DATA");
			connectivityView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.disconnected, 0,  0, 0);
	      }
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {	
	  // Ids 1 and 2 match the showDialog calls of the date and time buttons, and the pickers open
	  // on the current field values; the time picker uses a 12-hour display. The Activity caches
	  // each created dialog by id, so this runs only on the first showDialog for each id.
	  switch (id) {
	    case 1:
	      return new DatePickerDialog(this, dateSetListener, year, month, day);
	    case 2:
	      return new TimePickerDialog(this, timeSetListener, hour, minute, false);
	  }	  
	 // Any other id yields no dialog.
	 return null;
  }  
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);  
	  setContentView(R.layout.download_file_dialog);
	  
	  ((TextView)findViewById(R.id.textViewScanNow)).setText("Modify");

	  // The extra holds a task id as a string, compared with each task's id until one matches.
	  String idstr = getIntent().getStringExtra("index");
	  
	  try {
	  
	    if(idstr != null) {		  
		  for (int j = 0; j < AppSettings.tasks.size(); j++) {
			DownloadTask e = AppSettings.tasks.get(j);
		    if(e.id.compareTo(idstr) == 0) {		    	
		      download = e;
		      break;
		    }
		  }
		}

	    // finish() does not end onCreate, so the steps below still run. With no task, the first
	    // access to download throws, and the catch block at the end handles it.
	    if(download == null)
	      finish();
	
		DownloadUtils.loadSettings(this.getBaseContext());
	
		statusView = (TextView)findViewById(R.id.textViewSubHeaderTile);
		statusView.setTextAppearance(this, R.style.textShadow);
		statusView.setText("");
		
		connectivityView = (TextView)findViewById(R.id.textconnectivity);
		connectivityView.setTextAppearance(this, R.style.textShadow);		
		
		outDirectoryView = (TextView)findViewById(R.id.textViewOutDirectory);
		outDirectoryView.setText(download.outputDirectory);
        
		// DirectoryPicker returns the chosen path in the "chosenDir" extra, which onActivityResult
		// reads.
		pickerIntent = new Intent(this, DirectoryPicker.class);
        
        outDirectoryView.setOnClickListener(new View.OnClickListener() 
        {
		  public void onClick(View v) {
            startActivityForResult(pickerIntent, 43522432);
		  }
        });
        
        urlEdit = (EditText)findViewById(R.id.textViewURL);		
	    // The URL is shown but cannot be edited, and clickDownloadNow never reads it back.
	    urlEdit.setEnabled(false);
	    
	    fileNameEdit = (EditText)findViewById(R.id.editTextFileName);
	    	    
	    urlEdit.setText(download.url.toString());
	    fileNameEdit.setText(download.getFileName());
	    
        Spinner s = (Spinner) findViewById(R.id.spinThreads);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.listThreadarray, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        
        // The spinner position is the task's thread count: requestedThreads is used as the
        // position here, and clickDownloadNow stores the selected position back into
        // requestedThreads.
        if(s != null)
          s.setSelection(download.requestedThreads);
        
        // Selecting an item only saves the current settings; the new position reaches AppSettings
        // and the task only through clickDownloadNow.
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView<?> adapter, View v, int position,long id)
          {
            DownloadUtils.saveSettings(getBaseContext());
          }

          public void onNothingSelected(AdapterView<?> arg0) {
          }
        });
       
        CheckBox checkWifi = (CheckBox)findViewById(R.id.checkWifi);
        checkWifi.setChecked(download.onlyWifi);
        
        // For tasks in state 0 or 1 the Wi-Fi-only box shows the stored value but cannot be
        // changed.
        if(download.state==0 || download.state==1 )        
          checkWifi.setEnabled(false);
        
		CheckBox checkAuto = (CheckBox)findViewById(R.id.checkAutomaticLaunch);
		checkAuto.setChecked(download.autoLaunch);
		
	    dateButton = (Button) findViewById(R.id.Button01);
	    dateButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showDialog(1);
		}
	    });

	    year = download.scheduleYear;
	    month = download.scheduleMonth;
	    day = download.scheduleDay;

	    updateDateText();

	    timeButton = (Button) findViewById(R.id.Button02);
	    timeButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showDialog(2);
		}
	    });

	    hour = download.scheduleHours;
	    minute = download.scheduleMinute;

	    updateTimeText();
	    
	    CheckBox delay = (CheckBox)findViewById(R.id.checkDelay);
	    delay.setChecked(download.scheduled);        
        
        // The date and time buttons are visible only while the delay box is checked, and the
        // listener below keeps them in step with later toggles.
        if (download.scheduled) {
		  dateButton.setVisibility(View.VISIBLE);
		  timeButton.setVisibility(View.VISIBLE);
	    }
	    else {
		  dateButton.setVisibility(View.GONE);
		  timeButton.setVisibility(View.GONE);
		}

	    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		  if (buttonView.isChecked()) {
		    dateButton.setVisibility(View.VISIBLE);
		    timeButton.setVisibility(View.VISIBLE);
		  }
		  else {
		    dateButton.setVisibility(View.GONE);
		    timeButton.setVisibility(View.GONE);
		  }
		}
	    };

	    delay.setOnCheckedChangeListener(checkListener);
		
	  }
      catch (Exception e1) {			
		// Any failure while filling the dialog, including a missing task, logs the trace and
		// closes the activity.
		e1.printStackTrace();
		finish();
	  }
  }

  public void clickCancel(View v) {
    finish(); 
  }
  
  /**
   * The widget values go first into the global AppSettings and are saved, so the global settings
   * take the values chosen for this task; then the same values are copied into the task.
   */
  public void clickDownloadNow(View v) {    
	 CheckBox checkWifi = (CheckBox)findViewById(R.id.checkWifi);
	 AppSettings.onlyWifiDownload = checkWifi.isChecked();
	
	 CheckBox checkAuto = (CheckBox)findViewById(R.id.checkAutomaticLaunch);
	 AppSettings.launchAutomatically = checkAuto.isChecked();
	
	 Spinner s = (Spinner) findViewById(R.id.spinThreads);
	 // The spinner position is stored as the thread count, so position 3 gives requestedThreads 3.
	 AppSettings.maxThreadDownloadUser = s.getSelectedItemPosition();

	 DownloadUtils.saveSettings(this.getBaseContext());

	 download.setFileName(fileNameEdit.getText().toString());
	 // The directory comes from the label, which onActivityResult has already given a trailing
	 // slash if a new directory was picked.
	 download.outputDirectory = outDirectoryView.getText().toString();
	 download.requestedThreads = AppSettings.maxThreadDownloadUser;
	 download.onlyWifi = AppSettings.onlyWifiDownload;
	 download.autoLaunch = AppSettings.launchAutomatically;
	
     CheckBox delay = (CheckBox)findViewById(R.id.checkDelay);
     download.scheduled = delay.isChecked();        
	 // The schedule fields are copied even when the delay box is unchecked; with scheduled false
	 // they keep the values last shown.
	 download.scheduleMonth = month;
	 download.scheduleYear = year;
	 download.scheduleDay = day;
	 download.scheduleHours = hour;
	 download.scheduleMinute = minute;
	
     // The task gets this activity's base context before saveState is called.
     download.context = this.getBaseContext();
     // a task that is not running saves nothing itself: keep the edits for the next start
     download.saveState();

     finish();
 }
  
}
