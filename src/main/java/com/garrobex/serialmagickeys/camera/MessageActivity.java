/*
 * Shows a small screen with two buttons: one opens the system input method picker and the other
 * closes the screen. Other code closes it by posting STATUS_CLOSE (what 0) to the static handler
 * from getHandler, which is set in onCreate. isActivate is 1 only while the screen is resumed, so
 * senders can check it before posting.
 */
package com.garrobex.serialmagickeys.camera;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.garrobex.serialmagickeys.R;

public class MessageActivity extends Activity implements View.OnClickListener  {

	Button ButtonSel, ButtonClose;
	public static  Handler mHandlero;
	
	public static final int STATUS_CLOSE = 0;	
	public static int isActivate = 0;

	/**
	 * Only what 0 is handled, and it finishes the activity. Other codes are ignored.
	 */
	public  Handler mHandler = new Handler() {  
		public void handleMessage(Message msg) {  
			switch (msg.what) { 
			case 0:
				finish();
				break;
			}  
		} 
	};  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		ButtonSel = (Button) findViewById(R.id.btn_selectIME);
		ButtonClose = (Button) findViewById(R.id.btn_selectClose);

		ButtonSel.setOnClickListener(this);
		ButtonClose.setOnClickListener(this);

		mHandlero = mHandler;
	}

	public static Handler getHandler() {  
		return mHandlero;
	}  

	@Override
	protected void onPause() {
		super.onPause();
		isActivate = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActivate = 1;
	}

	public void CloseActivity() {
		finish();
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.btn_selectIME) {
			InputMethodManager mgr = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// If the input method service is unavailable, a toast is shown instead of the picker.
			if (mgr != null)  
				mgr.showInputMethodPicker();
			else
				Toast.makeText(getApplicationContext(), "not possible im picker", Toast.LENGTH_LONG).show();
		} else if (id == R.id.btn_selectClose) {
			finish();
		}
	}
}
