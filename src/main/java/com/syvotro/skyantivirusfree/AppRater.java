/*
 * Decides on each app start whether to ask the user to rate the app, keeping a launch count, the
 * first-launch time and a stop flag in the "apprater" preferences. app_launched counts the launch,
 * records the first launch once, commits, and shows the dialog once both limits are reached. Rate
 * and No set the stop flag, so later calls return at once. Later sets nothing, so the next start
 * that meets the limits asks again.
 */
package com.syvotro.skyantivirusfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
	public static int DAYS_UNTIL_PROMPT = 3;
	public static int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater",
				Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();

		// The count includes this launch, so with LAUNCHES_UNTIL_PROMPT at 5 the fifth call is the
		// first that can prompt.
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstlaunch == 0) {
			date_firstlaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstlaunch);
		}
		editor.commit();

		// Both limits must hold. With 3 days the wait is 3 × 86,400,000 = 259,200,000 ms past the
		// first launch. Only the last factor is long, so the seconds part is computed in int.
		if (launch_count >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= date_firstlaunch
						+ DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L) {
			showRateDialog(context, editor);
		}
	}

	private static void showRateDialog(final Context context,
			final SharedPreferences.Editor editor) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.rate_title)
				.setMessage(R.string.rate_message)
				.setPositiveButton(R.string.rate_btn_rate,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The flag is committed before any start, so the prompt stays off
								// even if the fallback start below throws.
								editor.putBoolean("dontshowagain", true).commit();
								try {
									context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
											.parse("market://details?id=" + MainActivity.package_name)));
								} catch (Exception e) {
									context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
											.parse(MainActivity.app_link)));
								}
							}
						})
				// Later: the dialog closes, and the next start asks again
				.setNeutralButton(R.string.rate_btn_later, null)
				.setNegativeButton(R.string.rate_btn_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								editor.putBoolean("dontshowagain", true).commit();
							}
						}).show();
	}
}
