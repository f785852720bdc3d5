/*
 * Checks the main screen and the shared menus against the "stats" and "apprater" preferences and
 * the view intents they start. The stats test drives the screen through Launch. The menu and
 * rating tests build activities directly and read started intents from the application's queue
 * through opened. opened takes the next intent and requires it to be a view action.
 */
package com.syvotro.skyantivirusfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the two links the rate action may open: the store URI, and the web link used when
	 * no store answers.
	 */
	private static final String STORE = "market://details?id=com.syvotro.skyantivirusfree";
	private static final String WEB = "http://play.google.com/store/apps/details?id=com.syvotro.skyantivirusfree";

	@Test
	public void opensOnStoredStatsAndClearsThem() throws Exception {
		// The preferences are written before the start, so the screen is expected to show them as
		// soon as it opens.
		app.getSharedPreferences("stats", Context.MODE_PRIVATE).edit().putString("stats_last_scan", "yesterday")
				.putString("stats_count_detected", "2").putString("stats_count_secure", "40").commit();
		Launch.begin(new Intent(app, MainActivity.class));
		assertEquals("yesterday 2 40", stats());

		Launch.click("btn_clear_stats");
		// Clearing is expected to reset both the shown values and the stored counts, which go back
		// to "0".
		assertEquals("- 0 0", stats());
		assertEquals("Stats cleared", ShadowToast.getTextOfLatestToast());
		assertEquals("0", app.getSharedPreferences("stats", Context.MODE_PRIVATE).getString("stats_count_secure", null));
	}

	private String stats() {
		Activity main = Launch.current();
		return ((TextView) main.findViewById(R.id.stats_last_scan)).getText() + " "
				+ ((TextView) main.findViewById(R.id.stats_count_detected)).getText() + " "
				+ ((TextView) main.findViewById(R.id.stats_count_secure)).getText();
	}

	@Test
	public void menusOpenTheStoreTheWebLinkWhereNoStoreAnswersAndInfo() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The rate and info items are checked on each of the three screens. Each click must start
		// exactly one view intent, which opened reads in turn.
		for (Activity screen : new Activity[] { main, Robolectric.buildActivity(ScanVirusActivity.class).setup().get(),
				Robolectric.buildActivity(ReportActivity.class).setup().get() }) {
			shadowOf(screen).clickMenuItem(R.id.menu_rate);
			assertEquals(STORE, opened());
			shadowOf(screen).clickMenuItem(R.id.menu_info);
			assertEquals(app.getString(R.string.menu_info_link), opened());
		}

		// No store: only the web link resolves
		shadowOf(app).checkActivities(true);
		// With checkActivities on, starting an intent that nothing resolves throws, as on a
		// device. This browser entry resolves only WEB, so the rate item is expected to open that
		// link.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
		shadowOf(main).clickMenuItem(R.id.menu_rate);
		assertEquals(WEB, opened());
	}

	private String opened() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void appRaterAsksAfterEnoughLaunchesAndDaysAndRateEndsIt() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
			AppRater.app_launched(main); // enough launches, but not enough days
		}
		// The count goes back to 0 and the first launch moves back exactly DAYS_UNTIL_PROMPT days,
		// 3 × 86,400,000 ms. The time limit now holds, while the next four calls bring the count
		// only to 4.
		main.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", 0)
				.putLong("date_firstlaunch", System.currentTimeMillis() - AppRater.DAYS_UNTIL_PROMPT * 86400000L).commit();
		for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
			AppRater.app_launched(main); // enough days, but not enough launches
		}
		assertNull(ShadowDialog.getLatestDialog());

		// The fifth call brings the count to 5, so both limits hold and the dialog appears.
		AppRater.app_launched(main);
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Rate this app", shadowOf(rate).getTitle());
		rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Later
		// Later set no flag, so this launch shows a second dialog.
		AppRater.app_launched(main);
		List<?> shown = ShadowDialog.getShownDialogs();
		assertEquals(2, shown.size());

		((AlertDialog) shown.get(1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(STORE, opened());
		// Rate set the stop flag, so this launch returns early and the dialog count stays at 2.
		AppRater.app_launched(main);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
}
