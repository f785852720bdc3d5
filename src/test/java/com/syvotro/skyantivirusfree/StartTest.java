/*
 * Checks the start path from the launcher and the real-time watch. The first test lets the splash
 * timer run out, then reads the queued service and activity intents. The second cancels
 * AntivirusRealTime's timer and drives its download and app checks by hand. It then reads the
 * stored download count and the notifications.
 */
package com.syvotro.skyantivirusfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherStartsTheServiceAndTheMainScreen() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
		assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());

		// Advancing the looper by exactly splash_time runs the delayed start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreen.splash_time));
		assertEquals(AntivirusRealTime.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void realTimeWatchNotifiesOfNewDownloadsAndApps() throws Exception {
		AntivirusRealTime service = Robolectric.buildService(AntivirusRealTime.class).create().get();
		// With the timer cancelled, do_download and do_app run only when called here. Each check
		// therefore sees just the files and packages the test has set up.
		AntivirusRealTime.timer.cancel();
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		new File(download, "sub").mkdirs();
		new File(download, "a.apk").createNewFile();
		new File(download, "sub/b.apk").createNewFile();

		service.do_download(); // first run: only stores the counts
		service.do_app();
		// The count of 2 includes sub/b.apk, so the download check also counts files in
		// subfolders.
		assertEquals("2", AntivirusRealTime.dl.getString(AntivirusRealTime.sp_download_count, null));
		assertTrue(notifications().isEmpty());

		new File(download, "sub/b.apk").delete(); // a drop: only stores the count
		service.do_download();
		assertEquals("1", AntivirusRealTime.dl.getString(AntivirusRealTime.sp_download_count, null));
		assertTrue(notifications().isEmpty());

		// Going from the stored 1 to 2 files is a rise, the case that notifies.
		new File(download, "c.apk").createNewFile();
		service.do_download();
		assertNotified(app.getString(R.string.art_notification_new_download));

		// The newly installed package is what the next app check is expected to report.
		Launch.install("com.example.game", new File(download, "c.apk").getPath());
		service.do_app();
		assertNotified(app.getString(R.string.art_notification_new_app));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void assertNotified(String text) {
		// The second call also expects one notification, so the app notice takes the download
		// notice's place rather than adding to it.
		assertEquals(1, notifications().size());
		assertEquals(text, notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		// Tapping either notice is expected to open SplashScreen, the same entry the launcher
		// uses.
		assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
	}
}
