/*
 * Runs a scan over MainActivity.scan_list and shows its progress. A background thread sleeps for
 * MainActivity.thread_sleep and then posts doWork to the main thread through mHandler, repeating
 * while MainActivity.Processing is below the list size. Each doWork shows the entry at Processing
 * and starts MainActivity.ScanningVirus for at most one more entry, keeping count_scaned no more
 * than thread_scan_virus ahead of Processing. When the loop ends, normally or through an
 * interrupt, doComplete updates the stats, posts a notification that opens ReportActivity, and
 * reveals the report button. The counters and views are static and shared with other classes.
 */
package com.syvotro.skyantivirusfree;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ScanVirusActivity extends ActionBarActivity {
	public static TextView scan_file_percent;
	public static TextView scan_detected;
	public static TextView scan_secure;
	public static TextView scan_file_now;
	public static Button btn_show_report;

	Intent report;
	PendingIntent pi;

	private Thread thread;
	Notification notification;
	NotificationManager notificationManager;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        
     	// start - admob
		AdRequest adRequest = new AdRequest.Builder().build();
		AdView adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(adRequest);
		// end - admob
        
        count_scaned = 0;
        // The counters are static and outlive any one activity instance, so they are reset before
        // a new scan starts.
        count_scan_file = 0;
        report = new Intent(ScanVirusActivity.this, ReportActivity.class);

        scan_file_percent = (TextView) findViewById(R.id.scan_file_percent);
        scan_detected = (TextView) findViewById(R.id.scan_detected);
        scan_secure = (TextView) findViewById(R.id.scan_secure);
        scan_file_now = (TextView) findViewById(R.id.scan_file_now);

        btn_show_report = (Button) findViewById(R.id.btn_show_report);
	    btn_show_report.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
				startActivity(report);
			}
        });
        
        // If the list is empty, the loop below never runs, so the percent division by
        // count_scan_file is never reached and doComplete runs at once.
        count_scan_file = MainActivity.scan_list.size();

		pb1 = (ProgressBar) findViewById(R.id.progressBar1);
	    pb1.setMax(count_scan_file);
	    pb1.setProgress(0);

	    thread = new Thread(new Runnable() {
			public void run() {
				try {
					// This class never writes Processing; it only reads it, and the loop ends once
					// it reaches count_scan_file.
					while (MainActivity.Processing < count_scan_file) {
						Thread.sleep(MainActivity.thread_sleep);				
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								doWork();
			                	pb1.setProgress(MainActivity.Processing);
			                	// Integer percent: with 37 of 150 processed, 3700 / 150 gives 24.
			                	int percen_scan = MainActivity.Processing * 100 / count_scan_file;
			                	scan_file_percent.setText(getString(R.string.scan_text_scan_virus_percent)+" "+MainActivity.Processing +"/"+ count_scan_file+" ("+percen_scan+"%)");
			                	scan_detected.setText(" "+MainActivity.count_detected);
			                	scan_secure.setText(" "+MainActivity.count_secure);
							}
			            });
					}
			     } catch (Exception e) {
			     }
			    // An interrupt during sleep throws, is caught, and ends the loop, so doComplete
			    // still runs after stop_scan.
			    doComplete();
			}
		});
        thread.start();		
 	}
	
	// ==== doWork =====

	private void doWork() {
		
		if (MainActivity.Processing < MainActivity.scan_list.size()) {
			String[] thum = MainActivity.scan_list.get(MainActivity.Processing).split(
					MainActivity.thum_key);

			// A path longer than 30 characters is shown as "..." plus its last 30 characters; a
			// 40-character path drops its first 10.
			int length_limit = 30;
			String show_file_scan;
			int filelength = thum[0].length();
			if(filelength > length_limit){
				show_file_scan = "..."+thum[0].substring(thum[0].length()-length_limit, thum[0].length());
			}else{
				show_file_scan = thum[0];
			}
			scan_file_now.setText(show_file_scan);

			// Watchdog: if Processing stays the same for show_end_fix_bug ticks in a row, about
			// 500 sleeps, the scan thread is interrupted and the scan completes.
			if (ScanVirusActivity.show_id != MainActivity.Processing) {				
				ScanVirusActivity.show_id = MainActivity.Processing;
				ScanVirusActivity.show_old_id = 0;
			}else{
				ScanVirusActivity.show_old_id++;
				if(ScanVirusActivity.show_old_id >= ScanVirusActivity.show_end_fix_bug){
					stop_scan();
				}
			}
		}
		
		// Starts at most one scan per tick. For example, with Processing 3 and count_scaned 11 the
		// lead is 8, which is allowed, so index 11 starts; at count_scaned 12 the lead is 9 and
		// nothing starts until Processing advances.
		if (count_scaned < MainActivity.scan_list.size()) {
			int thread_count = count_scaned - MainActivity.Processing;
			
			if (thread_count <= thread_scan_virus) {
				String[] thum_scan = MainActivity.scan_list.get(count_scaned).split(
						MainActivity.thum_key);
				
				MainActivity.ScanningVirus(thum_scan);
				count_scaned++;
			}
		}		
	}
	
	// ==== doComplete ======

	@SuppressLint("NewApi")
	private void doComplete() {
		// doComplete runs on the scan thread, so the view changes at the end are posted to
		// mHandler, which was created with the activity on the main thread.
		MainActivity.update_stats();
		
		// === notification ===
		
		pi = PendingIntent.getActivity(this, 0, report, 0);
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		notification  = new Notification.Builder(getApplicationContext())
	        .setContentTitle(getString(R.string.app_name))
	        .setContentText(MainActivity.count_secure +" "+ getString(R.string.scan_notification_secure) +", "+MainActivity.count_detected+" "+getString(R.string.scan_notification_detected))
	        .setSmallIcon(R.drawable.ic_stat_hardware_security)
	        .setLargeIcon(bm)
	        .setAutoCancel(true)
	        .setContentIntent(pi)
	        .build();
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier notifications from this app are cleared, and the new one gets an id taken from
        // the current time cut to an int.
        notificationManager.cancelAll();
		notificationManager.notify((int) System.currentTimeMillis(), notification);
		
		// === show report ===
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {				
				scan_file_now.setText(getString(R.string.scan_text_after_scan_complete));
				btn_show_report.setVisibility(View.VISIBLE);
				Toast.makeText(ScanVirusActivity.this, getString(R.string.scan_toast_after_scan_complete), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	// === onBackPressed ====
	
	@Override
	public void onBackPressed() {
		// After the interrupt, doComplete still runs on the scan thread, so the notification is
		// posted even though the activity is finishing.
		stop_scan();
		finish();
	}
	
	private void stop_scan() {
		try{
			thread.interrupt();
		}catch (Exception e) {

		}
	}
	
	private Handler mHandler = new Handler();
	private ProgressBar pb1;
	public static int count_scan_file = 0;
	public static int count_scaned = 0;
	
	/**
	 * Largest allowed lead of count_scaned over MainActivity.Processing before doWork stops
	 * starting new scans.
	 */
	public static int thread_scan_virus = 8;
	
	// === fix bug show filename ===
	
	public static int show_id = 0;
	public static int show_old_id = 0;
	/**
	 * Number of doWork ticks with an unchanged Processing before the watchdog stops the scan.
	 */
	public static int show_end_fix_bug = 500; // 500 * MainActivity.thread_sleep
	
  	// ===== start - Menu =====
  	
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		getMenuInflater().inflate(R.menu.main, menu);
  		return true;
  	}

  	@Override

  	public boolean onOptionsItemSelected(MenuItem item) {
  		int id = item.getItemId();
  		// The rate item tries the market URI and falls back to the web link; the info item ignores
  		// failures and returns the superclass result.
  		if (id == R.id.menu_rate) {
  			try {
  				Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+MainActivity.package_name));
  				startActivity(rate);
  			}catch (Exception e) {
  				Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.app_link));
  				startActivity(rate);
  			}			
  			return true;
  			
  		} else if (id == R.id.menu_info) {
  			try {
  				Intent menu = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.menu_info_link)));
  				startActivity(menu);
  			} catch (Exception e) {

  			}

  		}
  		return super.onOptionsItemSelected(item);

  	}

  	// ===== end - Menu =====
}
