package com.garrobex.serialmagic.gears;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/*
 * Splash / About screen: the app's name and version. A tap closes it with RESULT_OK.
 */
public class SplashActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// Set before any tap, so leaving with back also returns RESULT_OK.
		setResult(RESULT_OK);

		TextView version = (TextView) findViewById(R.id.splash_version);
		version.setText(SerialMagicGearsApp.VER_INFO);
		// A tap anywhere on the root closes the screen.
		findViewById(R.id.splash_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
