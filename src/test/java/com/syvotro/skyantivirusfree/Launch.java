/*
 * Drives the app inside Robolectric the way a device would. step advances the main looper by 100
 * ms and turns each started activity or service intent into a built component. settle repeats step
 * until twenty quiet steps pass, and click finds a view or list row by id name or text. screens is
 * shared state: step appends to it and current reads it, so begin clears it before starting. seen,
 * toasts, dialogs and notifications remember what was already printed, so each event prints once.
 */
package com.syvotro.skyantivirusfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): Robolectric is the device, and this class does the device's part.
 * It is no test, and its name keeps it out of the plain test run; the tests use its device part.
 * -Dsdcard=DIR is external storage, each -Dapks=DIR/NAME.apk an installed app, -Dtap=a,b,... the
 * clicks, -Dstay=SECONDS the time it stays up after them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/**
	 * Every activity step has built, in start order. Finishing ones stay in the list, and current
	 * skips them.
	 */
	static final List<Activity> screens = new ArrayList<Activity>();
	static boolean verbose;
	/**
	 * seen, toasts and dialogs count the screens, toasts and dialogs already reported. pictures
	 * numbers the saved screenshots.
	 */
	private static int seen, toasts, dialogs, pictures;
	/**
	 * Notifications already printed; add returning false marks a repeat.
	 */
	private static final Set<Notification> notifications = new HashSet<Notification>();

	@Test
	public void launch() throws Exception {
		// Only this method sets verbose, so printing and screenshots follow from this entry point.
		verbose = true;
		Application app = RuntimeEnvironment.getApplication();
		String sdcard = System.getProperty("sdcard");
		if (sdcard != null) {
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(sdcard).toAbsolutePath());
		}
		// A missing folder makes listFiles return null, and the loop turns that into no installs.
		File[] apks = new File(System.getProperty("apks", "-")).listFiles();
		for (File apk : apks == null ? new File[0] : apks) {
			if (apk.getName().endsWith(".apk")) {
				// The package name is the file name without ".apk". For example,
				// DIR/com.example.bad.apk installs com.example.bad.
				install(apk.getName().replaceAll("\\.apk$", ""), apk.getAbsolutePath());
			}
		}
		begin(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Empty entries, such as the single "" from an unset property or one left by a trailing
		// comma, are skipped.
		for (String tap : System.getProperty("tap", "").split(",")) {
			if (!tap.isEmpty()) {
				print("click: " + tap);
				click(tap);
				settle();
			}
		}
		// stay is in seconds. For example, -Dstay=5 keeps stepping for 5000 ms, so timers and
		// services go on running.
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("stay", "0"));
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/**
	 * Registers a package whose sourceDir points at the given file, so code that lists installed
	 * apps finds it.
	 */
	static void install(String packageName, String sourceDir) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = sourceDir;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Starting through the application needs FLAG_ACTIVITY_NEW_TASK, since no activity starts it.
	 * settle then builds the activity from the recorded intent.
	 */
	static void begin(Intent intent) throws Exception {
		screens.clear();
		RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		settle();
	}

	/** The screen on top: the last one started that is not finishing. */
	static Activity current() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (!screens.get(i).isFinishing()) {
				return screens.get(i);
			}
		}
		return null;
	}

	/** Lets the app run until it is quiet for two seconds, and a scan until it completes. */
	static void settle() throws Exception {
		// calm counts quiet steps in a row and falls back to 0 on any busy step. Twenty quiet
		// steps of 100 ms make the two seconds.
		for (int calm = 0; calm < 20; calm = step() ? 0 : calm + 1) {
		}
		if (verbose) {
			// Reports the screens built since the last settle plus the one on top. The linked set
			// keeps the top from showing twice when it is also new.
			Set<Activity> reached = new LinkedHashSet<Activity>(screens.subList(seen, screens.size()));
			reached.add(current());
			seen = screens.size();
			for (Activity screen : reached) {
				show(screen);
			}
		}
	}

	/** 100 ms of the device: the main looper runs, and what the app started starts. */
	static boolean step() throws Exception {
		// The real sleep gives background threads wall time to progress, while the looper's clock
		// moves by the same 100 ms.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Application app = RuntimeEnvironment.getApplication();
		boolean busy = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			busy = true;
			// An intent without a component, such as a view intent for a link, has no class to
			// build, so it is only printed.
			if (intent.getComponent() == null) {
				print("opens: " + intent.getData());
			} else {
				// setup runs the activity up to resumed and visible, so its views are laid out and
				// can be clicked.
				screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup().get());
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			busy = true;
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class), intent).create().startCommand(0, 1);
			print("service: " + intent.getComponent().getShortClassName());
		}
		if (verbose) {
			// The count is re-read after printing. When several toasts arrive in one step, only
			// the latest text is printed, once.
			for (; toasts < ShadowToast.shownToastCount(); toasts = ShadowToast.shownToastCount()) {
				print("toast: " + ShadowToast.getTextOfLatestToast());
			}
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (; dialogs < shown.size(); dialogs++) {
				print("dialog: " + texts(shown.get(dialogs).getWindow().getDecorView()));
			}
			NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				if (notifications.add(n)) {
					print("notification: " + n.extras.get(Notification.EXTRA_TITLE) + ": "
							+ n.extras.get(Notification.EXTRA_TEXT));
				}
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The step also counts as busy while a progress dialog shows, or while the scan screen is
		// on top with its report button hidden.
		return busy || dialog instanceof ProgressDialog && dialog.isShowing()
				|| current() instanceof ScanVirusActivity
						&& ScanVirusActivity.btn_show_report.getVisibility() != View.VISIBLE;
	}

	/** Clicks a view with that id name or text, else a list row with that text: the dialog on top first. */
	static void click(String what) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The top dialog is searched first, so a view behind it is not clicked. The current screen
		// is searched only when the dialog is absent, hidden or has no match.
		if (!(dialog != null && dialog.isShowing() && click(dialog.getWindow().getDecorView(), what))
				&& !click(current().getWindow().getDecorView(), what)) {
			throw new AssertionError("nothing to click: " + what);
		}
	}

	private static boolean click(View view, String what) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		// If performClick returns false because no listener ran, the search goes on, so a later
		// view with the same text can still take the click.
		if (what.equals(idName(view)) || view instanceof TextView && what.equals(((TextView) view).getText().toString())) {
			if (view.performClick()) {
				return true;
			}
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				// Rows match by the adapter item's string. performItemClick runs the list's item
				// listener, and the child view is null for a row outside the visible range.
				if (what.equals(String.valueOf(list.getItemAtPosition(i)))) {
					return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (click(((ViewGroup) view).getChildAt(i), what)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String idName(View view) {
		try {
			// A view without a resource id throws here and gives null, so it can match only by
			// text.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return null;
		}
	}

	/** The texts a screen shows, a list's rows among them. */
	static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		String texts = "";
		// Each non-empty text is wrapped as "[text] ", as in "[Scan complete] [Show report] ".
		// Hidden views and their children add nothing.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			texts = "[" + ((TextView) view).getText() + "] ";
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				texts += "[" + list.getItemAtPosition(i) + "] ";
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts += texts(((ViewGroup) view).getChildAt(i));
			}
		}
		return texts;
	}

	private static void show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		String name = screen.getClass().getSimpleName();
		print("screen: " + name + ": " + texts(root));
		// Draws the decor view into a bitmap of its laid-out size. The bitmap is saved as
		// target/screen-N-Name.png, with N counting up across the run.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		String file = "target/screen-" + ++pictures + "-" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print("  picture: " + file);
	}

	private static void print(String line) {
		if (verbose) {
			System.out.println(line);
		}
	}
}
