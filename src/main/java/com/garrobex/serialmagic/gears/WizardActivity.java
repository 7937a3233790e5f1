/*
 * Hosts a two-page setup wizard: a device page and a settings page in a pager that starts with
 * swiping turned off. Local connection broadcasts drive it. When a device reaches state 3, swiping
 * is turned on and the settings page gets that device's address and name. Connection-stage
 * broadcasts show, update or close a progress dialog, and cancelling that dialog stops the
 * connection attempt. Pages reach the outside world through wizardSendMessage, which passes each
 * message on to a static parent handler that setParentHandler must have set beforehand. Device
 * preferences are saved on pause and when the toolbar's up arrow is pressed.
 */
package com.garrobex.serialmagic.gears;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;

import java.util.ArrayList;
import java.util.List;

public class WizardActivity extends MainBroadcastActivity implements WizardInterface {

	public iSdmHandler sdmHandler = null;
	/**
	 * Static, so the BLE type from the last connect request (message 17) stays readable outside
	 * this instance; it is -1 when the bundle has no "ble_type".
	 */
	public static int type_ble = -1;
	private static Handler m_ParentHandler = null;
	private CustomViewPager m_viewPager;
	private FragmentPagerAdapter m_fragmentPagerAdapter;
	private final List<Fragment> m_fragments = new ArrayList<Fragment>();
	
	SerialMagicGearsApp app;
	/**
	 * The pager's view id is saved across recreation because the adapter's fragment tags contain
	 * it.
	 */
	int viewpagerid = -1;
	
	/**
	 * Assigned only by the adapter's getItem for page 0 or by the tag lookup on restore, so it
	 * stays null until one of those runs.
	 */
	WizardDeviceFragment pWizardDevice = null;
	WizardSettingsFragment pWizardSettings = null;
	
	String sDevice_name = "";
	String sDevice_addr = "";
	int iDevice_type = 0;

	ProgressDialog ProgressConnBT;
	TextView tvTitleBT;

	@Override
	public void onDestroy() {
		SerialMagicGearsApp.gLogger.putt("WizardActivity." + "onDestroy" + "\n");
		if (mMessageReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mMessageReceiver);
			mMessageReceiver = null;
		}
		sdmHandler = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SerialMagicGearsApp.gLogger.putt("WizardActivity." + "onPause" + "\n");
		if(pWizardDevice != null){
			pWizardDevice.savePreferences();
		}
	}	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard);
		SerialMagicGearsApp.gLogger.putt("WizardActivity." + "onCreate" + "\n");
		
		sdmHandler = SerialMagicGearsApp.getInstance().sdmHandler;
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
		
		pWizardSettings = new WizardSettingsFragment();
		
		m_fragments.add(0, new WizardDeviceFragment());
		m_fragments.add(1, pWizardSettings);

		ProgressConnBT = new ProgressDialog(this);
		// Touches outside the dialog do not cancel it; a cancel such as the back key reaches the
		// listener below, which stops the connection in progress.
		ProgressConnBT.setCanceledOnTouchOutside(false);

		ProgressConnBT.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				sdmHandler.stopProcessConnection();
			}
		});

		tvTitleBT = new TextView(this);
		tvTitleBT.setTypeface(Typeface.DEFAULT_BOLD);
		tvTitleBT.setTextSize(18);
		tvTitleBT.setPadding(12, 12, 12, 12);

		if(savedInstanceState != null){
			viewpagerid = savedInstanceState.getInt("viewpagerid",-1);	
		}

		m_viewPager = (CustomViewPager) findViewById(R.id.pager);
        m_viewPager.SetContext(this);
		// On restore, FragmentPagerAdapter reuses fragments already held by the fragment manager
		// under "android:switcher:<id>:<position>" instead of calling getItem. So the pager gets
		// its old id back and the live fragments are found by that tag, while the fresh instances
		// in m_fragments go unused.
		if(viewpagerid != -1){
            m_viewPager.setId(viewpagerid);
            pWizardDevice = (WizardDeviceFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewpagerid + ":" + 0);
            WizardSettingsFragment restoredSettings = (WizardSettingsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewpagerid + ":" + 1);
            // If no settings fragment was restored, the new one is kept, so pWizardSettings is not
            // null after onCreate.
            if (restoredSettings != null) {
                pWizardSettings = restoredSettings;
            }
        }
		else {
            viewpagerid = m_viewPager.getId();
        }

		// Registered through the application context. LocalBroadcastManager keeps one instance per
		// application, so onDestroy unregisters from the same manager.
		IntentFilter filter = new IntentFilter("sdm_connection_status_from_service");
		filter.addAction("smg_connection_stage");
		LocalBroadcastManager.getInstance(getApplicationContext()).
				registerReceiver(mMessageReceiver, filter);
		
		// init the viewpager
		m_fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(final int position) {
				switch(position){
					case 0:
						pWizardDevice = (WizardDeviceFragment) m_fragments.get(position);
						break;
				}
				return m_fragments.get(position);
			}

			@Override
			public int getCount() {
				return m_fragments.size();
			}

			@Override  
			public int getItemPosition(Object object)  {  
			    return POSITION_NONE; //force the pages to be recreated on update
			}
		};


		// Swiping stays off until a connection broadcast with state 3 turns it on.
		m_viewPager.setSwipeable(false);
		m_viewPager.setAdapter(m_fragmentPagerAdapter);
		// start on the device page
		m_viewPager.setCurrentItem(0);
		m_viewPager.setOffscreenPageLimit(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("viewpagerid", m_viewPager.getId());
	}
	
	public static void setParentHandler(Handler handler) {
		m_ParentHandler = handler;
	}
	
	@Override
	public void wizardSendMessage(int iMsg, Bundle data) {
		SerialMagicGearsApp.gLogger.putt("wizardSendMessage\n");
		// Message 17 is a connect request: the device fields are recorded and the pager's toast is
		// reset before the message is passed on.
		if(iMsg == 17){
			sDevice_addr = data.getString("device_addr", "");
			sDevice_name = data.getString("device_name", "");
			iDevice_type = data.getInt("device_type");
			type_ble = data.getInt("ble_type", -1);
			SerialMagicGearsApp.gLogger.putt("MESSAGE_CONNECT_TO: device_name=%s,  device_addr=%s, ScannerType=%d\n", sDevice_name, sDevice_addr, iDevice_type);
			m_viewPager.ResetToast();
		}
		// Every message, 17 included, goes to the static parent handler with the caller's bundle
		// attached.
		Message msg = Message.obtain(m_ParentHandler, iMsg);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void ResetToast() {
		m_viewPager.ResetToast();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Saves device preferences before closing, the same as onPause.
	        case android.R.id.home:
				if(pWizardDevice != null){
					pWizardDevice.savePreferences();
				}
				finish();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String Address;
			String Name;
			int state;
			if ("sdm_connection_status_from_service".equals(action)) {
				Address = intent.getStringExtra("address");
				Name = intent.getStringExtra("name");
				state = intent.getIntExtra("state", 0);

				SerialMagicGearsApp.gLogger.putt("Wizard Connection status[%s]: %s\n",
						Address, SioDevice.getStateString(state));
				// State 3 is the only case that turns swiping on and hands the device to the
				// settings page. States 0, 1 and 4 update the device page and turn swiping off
				// again only while page 0 is showing. Any other state is ignored.
				switch (state) {
					case 0:
					case 1:
					case 4:
						if(pWizardDevice != null){ 
							pWizardDevice.setDeviceStatus(Address, state);
						}
						if (m_viewPager.getCurrentItem() == 0) {
							m_viewPager.setSwipeable(false);
						}
						break;
					case 3:
						m_viewPager.setSwipeable(true);
						if(pWizardDevice != null){ 
							pWizardDevice.setDeviceStatus(Address, state);
						}
						if(pWizardSettings != null){ 
							pWizardSettings.setDevice(Address, Name);
						}
						break;
				}
			}
			else if("smg_connection_stage".equals(action)){

				int cmd = intent.getIntExtra("cmd", -1);
				int id = intent.getIntExtra("id", 0);
				String address = intent.getStringExtra("address");
				String title = intent.getStringExtra("title");
				String message = intent.getStringExtra("message");

				if(ProgressConnBT == null)
					return;

				// Command 0 dismisses any visible dialog so it can be shown again with the new
				// title and message. Command 1 changes the message only while the dialog is
				// showing. Command 2 closes it. Other values do nothing.
				switch(cmd){
					case 0:
						if(ProgressConnBT.isShowing()){ ProgressConnBT.dismiss(); }
						tvTitleBT.setText(title);
						ProgressConnBT.setCustomTitle(tvTitleBT);
						ProgressConnBT.setMessage(message);
						ProgressConnBT.show();
						break;
					case 1:
						if(ProgressConnBT.isShowing()){ ProgressConnBT.setMessage(message); }
						break;
					case 2:
						if(ProgressConnBT.isShowing()){ ProgressConnBT.dismiss(); }
						break;
				}

			}
		}
	};

	/**
	 * The settings fragment implements this; the activity itself calls savePreferences only on the
	 * device fragment.
	 */
	public interface WizardActivityInterface {
		void savePreferences();
	}
}
