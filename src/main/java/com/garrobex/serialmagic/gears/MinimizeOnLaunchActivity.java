package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

/*
 * Minimize on Launch.  Returns RESULT_OK when the button is pressed, otherwise
 * finishes by itself after 3 seconds with RESULT_CANCELED.
 */
public class MinimizeOnLaunchActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touching outside does not close this activity; only the button or the timer ends it.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.minimize_on_launch);
		// Set before the timer starts, so the 3-second timeout always reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		Button btn = (Button)findViewById(R.id.button);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setResult(Activity.RESULT_OK);
				// Cancelling here keeps the timer from calling finish() a second time after the
				// button closes the activity.
				stopFinishTimer();
				finish();
			}
		});

		startFinishTimer();
	}

	TimerTask taskFinish;
	Timer timerFinish;
	void startFinishTimer() {
		taskFinish = new TimerTask() {
			@Override
			public void run() {
				// remove timer and then close this activity on the UI thread
				stopFinishTimer();
				// TimerTask.run executes on the Timer's own thread, so finish() is posted to the
				// UI thread.
				MinimizeOnLaunchActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		};

		timerFinish = new java.util.Timer();
		timerFinish.schedule(taskFinish, 3000); // finish after 3 seconds.
	}
	void stopFinishTimer() {
		// The null check makes repeat calls harmless once the timer has been cleared.
		if ( taskFinish != null ) {
			taskFinish.cancel();
			timerFinish.cancel();
			taskFinish = null;
			timerFinish = null;
		}
	}

}
