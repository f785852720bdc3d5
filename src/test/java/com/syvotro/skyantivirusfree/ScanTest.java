/*
 * Runs the scan paths end to end against a local lookup server. The server is started before each
 * test on the port of the app's API server string and stopped after it. External storage points at
 * a fresh temporary folder. Files are written with file, the app is started and clicked through
 * Launch, and results are read from screen texts, the "stats" preferences, notifications and
 * MainActivity's static lists and counters. Scan buttons go through scan, which clicks and then
 * settles, so each check runs after the scan has ended.
 */
package com.syvotro.skyantivirusfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lookup.LookupServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	/**
	 * Content that the default signature list names EICAR-Test-File, as the assertions below
	 * expect. US_ASCII keeps the bytes the same whatever the platform's default charset.
	 */
	static final byte[] EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
			.getBytes(StandardCharsets.US_ASCII);
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	@Before
	public void startLookupServer() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
		// The port comes from the app's own server URL, so the app's lookups reach this server.
		server = LookupServer.start(port(), Paths.get("stubs/lookup/signatures.txt"));
	}

	@After
	public void stopLookupServer() {
		server.stop(0);
	}

	private int port() {
		return Uri.parse(app.getString(R.string.xvlnw_api_server)).getPort();
	}

	private File file(String path, byte[] content) throws Exception {
		File file = new File(sdcard.getRoot(), path);
		// Parent folders are created first, so a nested path such as a/b/eicar.com is written in
		// one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	private void scan(String button) throws Exception {
		Launch.click(button);
		Launch.settle();
	}

	private String screen() {
		// Reading only the content view leaves the window decor out, so only what the layout shows
		// is compared.
		return Launch.texts(Launch.current().findViewById(android.R.id.content));
	}

	@Test
	public void downloadScanAddsUpStatsNotifiesAndReports() throws Exception {
		file("Download/eicar.com", EICAR);
		file("Download/notes.bin", "clean".getBytes());
		// outside.com lies outside Download and must not be scanned. Only the two Download files
		// are counted, hence 2/2.
		file("outside.com", EICAR);
		SharedPreferences stats = app.getSharedPreferences("stats", Context.MODE_PRIVATE);
		// Starting counts of 3 and 4 show that the scan adds to the stored stats: 3 + 1 detected =
		// 4, and 4 + 1 secure = 5.
		stats.edit().putString("stats_count_detected", "3").putString("stats_count_secure", "4").commit();
		Launch.begin(new Intent(app, MainActivity.class));

		scan("btn_download_scan");
		assertEquals("[Scanning 2/2 (100%)] [ 1] [ 1] [Scan complete] [Show report] ", screen());
		assertEquals("4 5", stats.getString("stats_count_detected", "") + " " + stats.getString("stats_count_secure", ""));
		List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals("1 secure, 1 detected", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(ReportActivity.class.getName(),
				shadowOf(notifications.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

		scan("btn_show_report");
		assertEquals("[1 detected] [eicar.com] [Go home] ", screen());
	}

	@Test
	public void sdCardScanWalksEveryFolder() throws Exception {
		File nested = file("a/b/eicar.com", EICAR);
		file("Download/notes.bin", "clean".getBytes());
		file("top.bin", "clean".getBytes());
		Launch.begin(new Intent(app, MainActivity.class));
		List<Runnable> background = new ArrayList<Runnable>();
		// Sending AsyncTask work into this list holds the background walk, so the check below sees
		// the state before it runs. Running it by hand then lets settle finish the scan.
		ShadowPausedAsyncTask.overrideExecutor(background::add);

		Launch.click("btn_sd_card_scan");
		assertTrue(MainActivity.scan_list.isEmpty()); // the walk waits for the background task
		background.get(0).run();
		Launch.settle();
		// Each entry is name<#>path<#>signature name. The nested file is found two folders down,
		// and the two clean files make count_secure 2.
		assertEquals(Arrays.asList("eicar.com<#>" + nested.getAbsolutePath() + "<#>EICAR-Test-File"), MainActivity.detected_list);
		assertEquals(2, MainActivity.count_secure);
	}

	@Test
	public void appScanLooksUpEachInstalledApk() throws Exception {
		File apk = file("bad.apk", EICAR);
		// The file becomes an installed package's sourceDir. The entry below uses the package name
		// where file scans use the file name.
		Launch.install("com.example.bad", apk.getAbsolutePath());
		Launch.begin(new Intent(app, MainActivity.class));

		scan("btn_app_scan");
		assertEquals(Arrays.asList("com.example.bad<#>" + apk.getAbsolutePath() + "<#>EICAR-Test-File"), MainActivity.detected_list);
	}

	@Test
	public void nothingToScanGivesTheToast() throws Exception {
		Launch.begin(new Intent(app, MainActivity.class));
		scan("btn_download_scan");
		assertEquals("No file to scan", ShadowToast.getTextOfLatestToast());
		assertTrue(Launch.current() instanceof MainActivity);
	}

	/**
	 * Thirty files make the scan long enough to be interrupted partway.
	 */
	private void startDownloadScanOfThirtyFiles() throws Exception {
		for (int i = 0; i < 30; i++) {
			file("Download/f" + i + ".bin", ("clean " + i).getBytes());
		}
		Launch.begin(new Intent(app, MainActivity.class));
		Launch.click("btn_download_scan");
	}

	@Test
	public void backStopsTheScan() throws Exception {
		startDownloadScanOfThirtyFiles();
		// The test steps one at a time instead of settling, since settle would wait for the whole
		// scan to end.
		while (!(Launch.current() instanceof ScanVirusActivity)) {
			Launch.step();
		}
		ScanVirusActivity scanning = (ScanVirusActivity) Launch.current();
		scanning.onBackPressed();
		Launch.settle();
		// The count is read after one settle and compared after a second. An unchanged count means
		// nothing more was dispatched after back, and fewer than 30 means the scan stopped
		// partway.
		int dispatched = ScanVirusActivity.count_scaned;
		Launch.settle();
		assertTrue(scanning.isFinishing());
		assertEquals(dispatched, ScanVirusActivity.count_scaned);
		assertTrue(dispatched < 30);
	}

	@Test
	public void rotationMidScanScansEachFileOnce() throws Exception {
		startDownloadScanOfThirtyFiles();
		// Waits only until the scan screen's intent is queued. Launch never builds it, so the test
		// can build it here and keep the controller for the rotation.
		while (shadowOf(app).peekNextStartedActivity() == null) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		ActivityController<ScanVirusActivity> scan = Robolectric.buildActivity(ScanVirusActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		// One step lets the scan begin before the rotation.
		Launch.step();
		Configuration turned = new Configuration(app.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		scan.configurationChange(turned);
		// Adds the controller's current instance to screens, so current and settle follow the
		// screen after the change. A count of 30 secure, not more, then shows that no file was
		// counted twice.
		Launch.screens.add(scan.get());
		Launch.settle();
		assertEquals("30", app.getSharedPreferences("stats", Context.MODE_PRIVATE).getString("stats_count_secure", ""));
		assertEquals(30, MainActivity.count_secure);
	}

	@Test
	public void reportDeletesOnConfirmKeepsOnIgnoreAndEndsSecure() throws Exception {
		File a = file("Download/a.com", EICAR);
		File b = file("Download/b.com", EICAR);
		Launch.begin(new Intent(app, MainActivity.class));
		scan("btn_download_scan");
		scan("btn_show_report");

		// Clicking the row brings up a dialog. Ignore keeps both the file and the entry, so the
		// header still reads 2 detected.
		Launch.click("a.com");
		scan("Ignore");
		assertTrue(a.exists());
		assertTrue(screen().startsWith("[2 detected] "));

		Launch.click("a.com");
		scan("Confirm");
		assertFalse(a.exists());
		assertEquals("The file was deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("[1 detected] [b.com] [Go home] ", screen());

		// Deleting b first makes the app's delete fail and gives the could-not-be-deleted toast.
		// The entry is still dropped, which leaves no detections.
		b.delete();
		Launch.click("b.com");
		scan("Confirm");
		assertEquals("The file could not be deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("[No virus found: your device is secure] [Go home] ", screen());

		scan("btn_gohome");
		assertTrue(Launch.current() instanceof MainActivity);
	}

	@Test
	public void rulesSkipTypesWordsAndLargeFilesUseTheCacheAndCountSecureWhenTheServerIsDown() throws Exception {
		file("Download/eicar.JPG", EICAR);
		file("Download/google.eicar.com", EICAR);
		// limit holds exactly limit_file_size bytes and over holds one byte more, so the two sit
		// on either side of the size rule.
		byte[] limit = new byte[(int) MainActivity.limit_file_size];
		byte[] over = Arrays.copyOf(limit, limit.length + 1);
		File atLimit = file("Download/limit.bin", limit);
		file("Download/over.bin", over);
		File cached = file("Download/cached.bin", "clean".getBytes());
		File replaced = file("Download/replaced.bin", "clean, for now".getBytes());
		String eicarHash = Hashing.sha256().hashBytes(EICAR).toString();
		Path signatures = sdcard.newFile("signatures.txt").toPath();
		// Both size files map to a signature, so only the size rule can keep over.bin out of the
		// results.
		Files.write(signatures, (eicarHash + " EICAR\n" + Hashing.sha256().hashBytes(limit)
				+ " Zeros\n" + Hashing.sha256().hashBytes(over) + " Zeros\n").getBytes());
		server.stop(0);
		// Replaces the default server with one serving this list on the same port.
		server = LookupServer.start(port(), signatures);
		// The cache key is path, modification time and length, and the stored value is EICAR's
		// hash for cached.bin, whose content is clean. cached.bin showing up as EICAR proves the
		// stored hash was used instead of reading the file.
		app.getSharedPreferences("vsar_sha256", Context.MODE_PRIVATE).edit()
				.putString(cached.getAbsolutePath() + "<#>" + cached.lastModified() + "<#>" + cached.length(), eicarHash).commit();
		signatures.toFile().delete();
		Launch.begin(new Intent(app, MainActivity.class));

		scan("btn_download_scan");
		String[] detected = MainActivity.detected_list.toArray(new String[0]);
		Arrays.sort(detected);
		// The skipped type, the skipped word and the oversized file are counted secure along with
		// replaced.bin, which gives 4.
		assertArrayEquals(new String[] { "cached.bin<#>" + cached.getAbsolutePath() + "<#>EICAR",
				"limit.bin<#>" + atLimit.getAbsolutePath() + "<#>Zeros" }, detected);
		assertEquals(4, MainActivity.count_secure);

		// The length changes, so the cache key for this path no longer matches and the new content
		// is looked up.
		Files.write(replaced.toPath(), EICAR); // the same path, new content
		// Back leaves the scan screen, so the scan button is on top again.
		Launch.current().onBackPressed();
		scan("btn_download_scan");
		assertTrue(MainActivity.detected_list.contains("replaced.bin<#>" + replaced.getAbsolutePath() + "<#>EICAR"));

		// With the server stopped, all 6 files count as secure. Even cached.bin, whose hash is
		// cached, is not detected, so a detection needs the server to answer.
		server.stop(0);
		Launch.current().onBackPressed();
		scan("btn_download_scan");
		assertEquals(0, MainActivity.count_detected);
		assertEquals(6, MainActivity.count_secure);
	}

	@Test
	public void selectedFileIsScanned() throws Exception {
		File eicar = file("Download/eicar.com", EICAR);
		new File(eicar.getParentFile(), "sub").mkdir();
		Launch.begin(new Intent(app, MainActivity.class));

		Launch.click("btn_file_select_scan");
		Launch.click("Download");
		AlertDialog folder = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(eicar.getParent(), shadowOf(folder).getTitle());
		// ".." comes first, then folders, then files, in FileDialog's order.
		assertArrayEquals(new String[] { "..", "sub", "eicar.com" }, shadowOf(folder).getItems());
		scan("eicar.com");
		assertEquals(Arrays.asList("eicar.com<#>" + eicar.getAbsolutePath() + "<#>EICAR-Test-File"), MainActivity.detected_list);
	}
}
