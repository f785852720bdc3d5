/*
 * Runs a background service that, every ten seconds, counts the files under the Download folder of
 * external storage and the installed applications. It compares each count with the last one stored
 * in shared preferences and posts a notification when a count has grown. onCreate opens the
 * preference stores and starts a Timer whose task calls do_download and then do_app. Both methods
 * tally into static counters that reset_stats_count zeroes first, and both store counts as strings
 * that are parsed back with Integer.parseInt.
 */
package com.syvotro.skyantivirusfree;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AntivirusRealTime extends Service {
	/**
	 * Static, so that a later onCreate of a new service instance can cancel the timer an earlier
	 * instance started.
	 */
	public static Timer timer;
	public static TimerTask timerTask;
	public static NotificationManager notificationManager;
	public static Notification notification;
	public static Intent mainactivity;
	public static PendingIntent pi;

	public static SharedPreferences.Editor editor_dl;
	public static SharedPreferences dl;
	public static String sp_download_count = "download_count";

	public static SharedPreferences.Editor editor_app;
	public static SharedPreferences app;
	public static String sp_app_count = "app_count";

	/**
	 * Scratch tallies filled by the scans; both are zeroed at the start of each do_download and
	 * do_app, so they hold only the latest count.
	 */
	public static int download_count = 0;
	public static int app_count = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("AntivirusService", "Antivirus Service onStartCommand();");
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and so restarts the timer.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("AntivirusService", "Antivirus Service onCreate();");

		dl = getApplicationContext().getSharedPreferences("antivirus_download_monitor", Context.MODE_PRIVATE);
		editor_dl = dl.edit();

		app = getApplicationContext().getSharedPreferences("antivirus_app_monitor", Context.MODE_PRIVATE);
		editor_app = app.edit();

		// Cancelling any earlier timer keeps a second onCreate from leaving two timers running the
		// checks side by side.
		if (timer != null)
			timer.cancel();

		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Download Dir
				do_download();
				// Installed apps
				do_app();
			}
		};

		timer = new Timer();
		// The first run comes after 3000 ms and then every 10 * 1000 = 10000 ms, on the Timer's
		// own thread rather than the main thread.
		timer.schedule(timerTask, 3000, 10 * 1000);

	}

	public void do_app() {
		int monitor_count = 0;
		int package_count = 0;

		// This also zeroes download_count, which do_download has already finished using, since the
		// timer task calls it first.
		reset_stats_count();

		// App Check
		List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			app_count++;
		}

		// The app count is read from and written to the download-monitor store dl under the key
		// app_count; a missing key yields 0.
		monitor_count = Integer.parseInt(dl.getString(sp_app_count, "0"));

		package_count = app_count;

		// Example: stored 40 and now 42 sends a notification and stores 42; stored 40 and now 40
		// does nothing; stored 0 (first run), or now 38, falls to the else branch and stores the
		// current count without notifying.
		if (monitor_count <= package_count && monitor_count != 0) {

			if (monitor_count != package_count) {
				// App list count grew: notify the user
				Log.d("AntivirusService", "Antivirus Service APP is NEW!, Notification to user.");
				send_notification(getString(R.string.art_notification_new_app));

				// Update Count
				editor_dl.putString(sp_app_count, package_count + "");
				editor_dl.commit();
			}

		} else {
			// First run or count dropped: store the current count
			editor_dl.putString(sp_app_count, package_count + "");
			editor_dl.commit();
		}
	}

	public void do_download() {
		// Relative to the external storage root, which getSDCardList prepends.
		String path = "/Download";
		int monitor_count = 0;
		int package_count = 0;

		reset_stats_count();

		// SDCARD Download Check
		getSDCardList(path);

		monitor_count = Integer.parseInt(dl.getString(sp_download_count, "0"));
		package_count = download_count;

		// Same rule as do_app: only growth from a non-zero stored count notifies, while a drop or
		// a first run just records the current count so later growth is measured from it.
		if (monitor_count <= package_count && monitor_count != 0) {
			if (monitor_count != package_count) {
				// Download list count grew: notify the user
				Log.d("AntivirusService", "Antivirus Service Download Directory is NEW!, Notification to user.");
				send_notification(getString(R.string.art_notification_new_download));

				// Update Count
				editor_dl.putString(sp_download_count, package_count + "");
				editor_dl.commit();
			}

		} else {
			// First run or count dropped: store the current count
			editor_dl.putString(sp_download_count, package_count + "");
			editor_dl.commit();
		}

	}

	@SuppressLint("NewApi")
	public void send_notification(String notification_message) {
		String notification_header = getString(R.string.app_name);
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

		mainactivity = new Intent(this, SplashScreen.class);

		// Tapping the notification opens SplashScreen through this PendingIntent.
		pi = PendingIntent.getActivity(this, 0, mainactivity, 0);

		notification = new Notification.Builder(getApplicationContext()).setContentTitle(notification_header)
				.setContentText(notification_message).setSmallIcon(R.drawable.ic_stat_hardware_security)
				.setLargeIcon(bm).setAutoCancel(true).setContentIntent(pi).build();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Cancelling everything first leaves at most one of this app's notifications showing; the
		// id taken from the current time cast to int differs from call to call.
		notificationManager.cancelAll();
		notificationManager.notify((int) System.currentTimeMillis(), notification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();

		Log.d("AntivirusService", "Antivirus Service onDestroy();");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Log.d("AntivirusService", "Antivirus Service onStart();");
	}

	public void reset_stats_count() {
		download_count = 0;
		app_count = 0;
	}

	public void getSDCardList(String path) {

		File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);
		getSDCardList_Save(root.getAbsolutePath());
	}

	/**
	 * Recurses into each subdirectory and counts only plain files; listFiles gives null for a
	 * missing or unreadable folder, which then adds nothing.
	 */
	private void getSDCardList_Save(String pathdir_string) {
		File pathdir = new File(pathdir_string);
		File[] listFile = pathdir.listFiles();

		if (listFile != null && listFile.length > 0) {
			for (int i = 0; i < listFile.length; i++) {
				if (listFile[i].isDirectory()) {
					getSDCardList_Save(listFile[i].getAbsolutePath());
				} else {
					download_count++;
				}
			}
		}
	}

}
