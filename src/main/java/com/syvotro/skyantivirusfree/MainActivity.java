/*
 * Hosts the main screen, which builds a list of entries to scan (installed applications, all of
 * external storage, its Download folder, or one picked file), then opens ScanVirusActivity. It
 * also keeps running totals of detected and clean results in shared preferences. Each list entry
 * is a name and a path joined by thum_key. ScanningVirus settles one entry: it skips it by type,
 * name or size, or else gets its SHA-256 from a preference cache or by hashing the file and posts
 * it to the API server, whose asynchronous reply updates the static counters. reset_scan must run
 * before a new list is built, and update_stats adds the counters to the stored totals.
 */
package com.syvotro.skyantivirusfree;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
	Button btn_clear_stats, btn_app_scan, btn_sd_card_scan, btn_download_scan,
			btn_file_select_scan;
	private ProgressDialog dialog;
	public Intent scanActivity;
	/**
	 * Static so that static methods such as ScanningVirus and update_stats can reach them; they
	 * are set in onCreate, so those methods need this activity to have been created first.
	 */
	public static SharedPreferences sp;
	public static SharedPreferences.Editor editor;
	public static ArrayList<String> scan_list;
	public static ArrayList<String> detected_list;
	public static PackageManager pm;

	public static String api_server = "";
	public static String app_name = "";
	public static String package_name = "";
	public static String app_link = "";

	/**
	 * Counts entries finished: secure_scan adds one at once, while for a hashed entry the HTTP
	 * onFinish callback adds it later.
	 */
	public static int Processing = 0;
	public static int count_detected = 0;
	public static int count_secure = 0;

	public static TextView stats_last_scan;
	public static TextView stats_count_detected;
	public static TextView stats_count_secure;

	/**
	 * thread_sleep is set to the fast value when an entry is settled locally or a request fails,
	 * and to the normal value right after a request is sent.
	 */
	public static int default_normal_scan = 100;
	public static int default_fast_scan = 10;
	public static int thread_sleep = default_fast_scan;
	/**
	 * Separator between the fields of list entries, detected entries and cache keys, as in
	 * name<#>path.
	 */
	public static String thum_key = "<#>";
	/**
	 * 10485760 bytes is 10 * 1024 * 1024, or 10 MiB; larger files are counted clean without
	 * hashing.
	 */
	public static long limit_file_size = 10485760;

	public static SharedPreferences.Editor editor2;
	public static SharedPreferences sp2;
	public static String spdb = "vsar_sha256";

	/**
	 * Matched against the end of the name in all-lower or all-upper case only, so a mixed-case
	 * ending such as .Jpg does not match.
	 */
	public static String[] ignore_filetype = { ".jpg", ".jpeg", ".png", ".gif",
			".bmp", ".tif", ".ico", ".tga", ".svg", ".tiff", ".mp3", ".wma",
			".amr", ".ogg", ".wav", ".cda", ".midi", ".m4a", ".mp4", ".3gp",
			".mkv", ".avi", ".mpg", ".wma", ".flv", ".swf", ".mov", ".css",
			".db", ".lck", ".0", ".1", ".log", ".nomedia", ".dix", ".html",
			".js", ".xlog", ".xml", ".cfg", ".doc", ".docx", ".xls", ".xlsx",
			".ppt", ".pptx", ".pdf", ".txt" };

	/**
	 * Matched as a case-insensitive substring anywhere in the name, so for application entries the
	 * package name decides.
	 */
	public static String[] ignore_package = { "google", "android", "asus",
			"intel", "vsar", "syvotro", "asrlabs" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// permitAll lifts StrictMode's checks for the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Clear Notification
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		// InterestriAds
		final InterstitialAd fullScreenAd = new InterstitialAd(this);
		fullScreenAd.setAdUnitId(getString(R.string.admob_interestritial_id));
		AdRequest fsrRequest = new AdRequest.Builder().build();
		fullScreenAd.loadAd(fsrRequest);
		// The interstitial is shown as soon as it finishes loading.
		fullScreenAd
				.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						fullScreenAd.show();
					}
				});

		// Banner Ads
		AdRequest adRequest = new AdRequest.Builder().build();
		AdView adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(adRequest);

		sp = getApplicationContext().getSharedPreferences("stats",
				Context.MODE_PRIVATE);
		editor = sp.edit();

		scan_list = new ArrayList<String>();
		detected_list = new ArrayList<String>();
		scanActivity = new Intent(this, ScanVirusActivity.class);

		api_server = getString(R.string.xvlnw_api_server);
		app_name = getString(R.string.app_name);
		package_name = getPackageName();
		app_link = "http://play.google.com/store/apps/details?id="
				+ package_name;

		AppRater.app_launched(this);

		stats_last_scan = (TextView) findViewById(R.id.stats_last_scan);
		stats_last_scan.setText(sp.getString("stats_last_scan", "-"));

		stats_count_detected = (TextView) findViewById(R.id.stats_count_detected);
		stats_count_detected.setText(sp.getString("stats_count_detected", "0"));

		stats_count_secure = (TextView) findViewById(R.id.stats_count_secure);
		stats_count_secure.setText(sp.getString("stats_count_secure", "0"));

		btn_clear_stats = (Button) findViewById(R.id.btn_clear_stats);
		btn_clear_stats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.putString("stats_count_detected", "0");
				editor.putString("stats_count_secure", "0");
				editor.putString("stats_last_scan", "-");
				editor.commit();

				// Read back from sp after the commit so the labels show what was stored.
				stats_last_scan.setText(sp.getString("stats_last_scan", "-"));
				stats_count_detected.setText(sp.getString(
						"stats_count_detected", "-"));
				stats_count_secure
						.setText(sp.getString("stats_count_secure", "-"));

				Toast.makeText(
						MainActivity.this,
						getString(R.string.main_toast_clear_stats_complete),
						Toast.LENGTH_SHORT).show();
			}
		});

		btn_app_scan = (Button) findViewById(R.id.btn_app_scan);
		btn_sd_card_scan = (Button) findViewById(R.id.btn_sd_card_scan);
		btn_download_scan = (Button) findViewById(R.id.btn_download_scan);
		btn_file_select_scan = (Button) findViewById(R.id.btn_file_select_scan);

		btn_app_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each scan button clears the counters and both lists before scan_list is filled
				// again.
				reset_scan();
				// The app list is filled here on the main thread; DialogTask gets no path, so it
				// only waits and then opens the scan screen.
				getPackageList();

				DialogTask dt = new DialogTask();
				dt.execute();
			}
		});
		btn_sd_card_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset_scan();

				DialogTask dt = new DialogTask();
				dt.path = "/";
				dt.execute();
			}
		});
		btn_download_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset_scan();

				DialogTask dt = new DialogTask();
				dt.path = "/Download";
				dt.execute();
			}
		});
		btn_file_select_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset_scan();
				File mPath = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath());
				FileDialog fileDL = new FileDialog(MainActivity.this, mPath);
				fileDL.addFileListener(new FileDialog.FileSelectedListener() {
					@Override
					public void fileSelected(File file) {
						// The picked file becomes the only entry; DialogTask has no path, so it
						// adds nothing more.
						scan_list.add(file.getName() + thum_key
								+ file.getAbsolutePath());

						// Start Scan
						DialogTask dt = new DialogTask();
						dt.execute();
					}
				});
				fileDL.showDialog();
			}
		});

		// SHA256 Cache
		sp2 = getApplicationContext().getSharedPreferences(spdb,
				Context.MODE_PRIVATE);
		// ScanningVirus reads and writes the hash cache through sp2 and editor2, so it needs
		// onCreate to have reached this point.
		editor2 = sp2.edit();
	}

	public void getPackageList() {
		// App Scan
		List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);

		for (ApplicationInfo packageInfo : packages) {
			// sourceDir is the path of the installed package file, so that file is what gets
			// hashed for an app.
			scan_list.add(packageInfo.packageName + thum_key
					+ packageInfo.sourceDir);
		}
	}

	public void getSDCardList(String path) {

		// SDCARD Scan
		File root = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + path);
		getSDCardList_Save(root.getAbsolutePath());
		Log.d("SDCARD", "SD CARD ALL FILE SCAN : " + scan_list.size());
	}

	/**
	 * Walks every subdirectory and adds each plain file as name<#>path; a folder that listFiles
	 * cannot read adds nothing.
	 */
	private void getSDCardList_Save(String pathdir_string) {
		File pathdir = new File(pathdir_string);
		File[] listFile = pathdir.listFiles();

		if (listFile != null && listFile.length > 0) {
			for (int i = 0; i < listFile.length; i++) {
				if (listFile[i].isDirectory()) {
					getSDCardList_Save(listFile[i].getAbsolutePath());
				} else {
					scan_list.add(listFile[i].getName() + thum_key
							+ listFile[i].getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Returns true when the entry is to be counted clean without a lookup; for example, photo.JPG
	 * matches the upper form of .jpg, and com.android.x matches android.
	 */
	public static boolean ignoreFileType(String filename) {
		// Check File Filter filetype
		for (int i = 0; i < ignore_filetype.length; i++) {
			if (filename.endsWith(ignore_filetype[i].toLowerCase())
					|| filename.endsWith(ignore_filetype[i].toUpperCase())) {
				return true;
			}
		}

		try {
			for (int i = 0; i < ignore_package.length; i++) {
				if (filename.toLowerCase().contains(
						ignore_package[i].toLowerCase())) {
					return true;
				}

			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Settles an entry locally as clean; it always returns true, so callers can return its result
	 * directly.
	 */
	public static boolean secure_scan() {
		count_secure++;
		Processing++;
		thread_sleep = default_fast_scan;
		return true;
	}

	/**
	 * FileSelected[0] is the name and FileSelected[1] the path of one entry. Every path through
	 * this method returns true, so the outcome of a scan reaches the caller only through the
	 * counters and detected_list.
	 */
	public static boolean ScanningVirus(final String[] FileSelected) {
		boolean response = true;

		if (ignoreFileType(FileSelected[0])) {
			// Filter Name / Type
			response = secure_scan();
		} else {
			HashCode sha256 = null;
			File fileselect = null;

			try {
				fileselect = new File(FileSelected[1]);
			} catch (Exception e) {
				return secure_scan();
			}

			// Files over 10 MiB are counted clean without being read.
			if (fileselect != null && fileselect.length() > limit_file_size) {
				// Filter Large
				response = secure_scan();
			} else {
				// CacheSHA256, by path, time and size, so that new content at a path is hashed again
				String cache_key = FileSelected[1] + thum_key + fileselect.lastModified() + thum_key + fileselect.length();
				// A hit skips reading the file; a changed modification time or size yields a new
				// key, and earlier keys stay in the store.
				String sha256_value = sp2.getString(cache_key, null);

				if (sha256_value == null) {
					try {
						// Guava's Files.hash reads the whole file; any read failure settles the
						// entry as clean instead.
						sha256 = Files.hash(new File(FileSelected[1]),
								Hashing.sha256());
					} catch (Exception e) {
						return secure_scan();
					}

					// HashCode.toString gives the hash as lowercase hex.
					sha256_value = sha256.toString();

					// Save Cache
					editor2.putString(cache_key, sha256_value);
					editor2.commit();
				}

				// Check API Service
				{
					RequestParams params = new RequestParams();
					params.put("app_name", package_name);
					params.put("resource", sha256_value);

					AsyncHttpClient client = new AsyncHttpClient();
					// The post is asynchronous: this method returns before any callback runs, and
					// the callbacks change the shared counters later.
					client.post(api_server, params,
							new TextHttpResponseHandler() {

								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString,
										Throwable throwable) {
									// A failed request counts the entry clean; onFinish still adds
									// it to Processing.
									count_secure++;
									thread_sleep = default_fast_scan;
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, String responseString) {

									try {
										JSONObject jo_response = new JSONObject(
												responseString);
										String virus = jo_response
												.getString("virus");
										Log.d("SCAN", "VIRUS Detected : "
												+ virus);

										// A reply without a virus key throws JSONException and
										// counts clean; the literal text null or an empty value
										// also counts clean.
										if (!"null".equals(virus) && !"".equals(virus)
												&& virus != null
												&& !TextUtils.isEmpty(virus)) {
											// FOUND VIRUS
											count_detected++;
											// A detected entry keeps the name, the path and the
											// server's label, joined by thum_key.
											String detected_save = FileSelected[0]
													+ thum_key
													+ FileSelected[1]
													+ thum_key + virus;
											detected_list.add(detected_save);
										} else {
											// NOT FOUND VIRUS
											count_secure++;
										}
									} catch (JSONException e) {
										// Error Switch to SECURE
										count_secure++;
									} catch (Exception e) {
										// Error Switch to SECURE
										count_secure++;
									}

								}

								@Override
								public void onFinish() {
									// Count processed file
									Processing++;
									super.onFinish();
								}

								@Override
								public void onStart() {
									super.onStart();
								}
							});
					// Set as soon as the request is queued, before any reply.
					thread_sleep = default_normal_scan;
				}

			}

		}

		return response;
	}

	private class DialogTask extends AsyncTask<Void, Void, Void> {
		// The folder under external storage to walk behind the progress dialog, off the UI thread
		String path;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MainActivity.this);

			dialog.setMessage("Get file list, Please Wait...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// path stays null for the app and single-file scans, whose lists are already built.
			if (path != null)
				getSDCardList(path);

			try {
				// The fixed 1500 ms pause keeps the dialog up even when no listing is done.
				Thread.sleep(1500);
			} catch (InterruptedException e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null)
				dialog.dismiss();

			// Check file list
			if (scan_list.size() == 0) {
				Toast.makeText(
						MainActivity.this,
						getString(R.string.main_toast_not_file_scan),
						Toast.LENGTH_LONG).show();
			} else {
				startActivity(scanActivity);
			}

		}

	}

	/**
	 * Needs onCreate to have created scan_list and detected_list.
	 */
	public static void reset_scan() {
		Processing = 0;
		count_detected = 0;
		count_secure = 0;
		scan_list.clear();
		detected_list.clear();
	}

	public static void update_stats() {
		final String last_scan_date = new Date().toGMTString();
		// The stored totals are read back from the labels, so they must hold integer text; with a
		// label of 5 and count_detected of 2, d is 7.
		final int d = count_detected
				+ Integer.parseInt(stats_count_detected.getText().toString());

		final int s = count_secure
				+ Integer.parseInt(stats_count_secure.getText().toString());

		Log.d("Update_Stats", "D : " + count_detected + " + "
				+ stats_count_detected.getText());
		Log.d("Update_Stats", "S : " + count_secure + " + "
				+ stats_count_secure.getText());

		Log.d("Update_Stats", "Update Stats : " + d + "|" + s);

		editor.putString("stats_count_detected", d + "");
		editor.putString("stats_count_secure", s + "");
		editor.putString("stats_last_scan", last_scan_date);
		editor.commit();

		// The label updates are posted through the view's Handler to run on the UI thread, so this
		// can be called from another thread; getHandler gives null while the view is not attached
		// to a window.
		stats_last_scan.getHandler().post(new Runnable() {
			@Override
			public void run() {
				stats_last_scan.setText(last_scan_date);
				stats_count_detected.setText(d + "");
				stats_count_secure.setText(s + "");
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if (id == R.id.menu_rate) {
			try {
				// The market: scheme opens a store app; if no activity handles it, startActivity
				// throws and the web link is used instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ package_name)));
			} catch (Exception e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(app_link)));
			}
			return true;
		} else if (id == R.id.menu_info) {
			// A failure to open the info link is ignored, and this branch then falls through to
			// the superclass.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(getString(R.string.menu_info_link))));
			} catch (Exception e) {

			}
		}

		return super.onOptionsItemSelected(item);
	}

}
