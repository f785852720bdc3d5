/*
 * Shows the splash layout, then after splash_time ms starts the AntivirusRealTime service and
 * MainActivity. It then finishes, so the splash does not stay behind them.
 */
package com.syvotro.skyantivirusfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreen extends Activity {
	public static int splash_time = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startService(new Intent(SplashScreen.this, AntivirusRealTime.class));
				startActivity(new Intent(SplashScreen.this, MainActivity.class));
				finish();
			}
		}, splash_time);
	}
}
