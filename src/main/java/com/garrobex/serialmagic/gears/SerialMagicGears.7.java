package com.garrobex.serialmagic.gears;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialmagic.gears.utils.ToastApp;
import java.io.IOException;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerialMagicGears extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, KeyEventInterceptService.AccessibilityServiceCallbacks,
		CheckPermissions.iCheckPermission, MoveFiles.iMoveFiles {
	String connection_notify;

	public iSdmHandler sdmHandler = null;
	
	static String m_strDeviceID = "";

	UUID        m_UUID        = UUID.randomUUID();
	MediaPlayer mMediaPlayer  = null;

	MaterialAlertDialogBuilder builder           = null;
	Dialog                     nagDialog         = null;
	String                     m_strIslLogin;
	SerialMagicGearsApp           app;
	Bundle                     savedInstanceStateLocal;
	Boolean send_bcast_scans;
	Boolean m_bIsActive;
  private boolean m_bShowWizard  = false;

	int scannerScanIndexHelp;
	Logger gLogger;
	MaterialAlertDialogBuilder alertDlg       = null;
	PopupWindow m_ConfigurePopup = null;

	Button btnReconnect;
	Handler handler_reconnect;
	public final Handler handler;
	TimerTask taskShowSingleRead;

	class OneShotTask implements Runnable {
		String address;
		OneShotTask(String addr) {
			address = addr;
		}
		public void run() {
			connectDisconnect(address, 1);
		}
	}


	private boolean isPacketPrintable(String strPacket) {
		char[] chars = strPacket.toCharArray();
		for (char c : chars) {
			if (!Character.isDefined(c)) {
				gLogger.putt("found non-printable symbol: %c(%02X)\n", c, (byte)c);
				return false;
			}
		}
		return true;
	}

	private void doMsgPost(String strName, String strAddr, String strData1) {
		gLogger.putt("SerialMagicGears.doMsgPost from %s (%s)\n", strName, strAddr);
		// Null or empty scan data is dropped before any processing, so nothing is logged as a
		// scan, broadcast, vibrated or written to the scan list for it.
		if( strData1 == null || strData1.length() < 1 ) {
			gLogger.putt("SerialMagicGears.doMsgPost: Data is Empty. return\n");
			return;
		}
		// A pending single-read display is cancelled as soon as real data arrives, so the logo and
		// that task do not outlive the scan.
		if (taskShowSingleRead != null) {
			updateMainLogo(false);
			stopShowSingleRead();
		}
		String strData = strData1; 
		SioDevice  device = null;
		// The device lookup reads the service map directly, so this method assumes the service is
		// already set up when data is posted.
		device = SerialMagicGearsApp.mService.mActiveDevices.get(strAddr);
		if (device!=null) {
			// In raw mode the payload is first rewritten from its bytes, and every later step,
			// including character substitution, sees the converted text.
			if (device.getScannerParams().bRawMode) {
				strData = SerialMagicGearsApp.convertRawData(strData.getBytes());
			}
		}

		// Substitution runs only when it is enabled and the source choice is not "None"; the words
		// "Space" and "None" are setting labels, mapped here to a blank and to deletion.
		if (app.isSustituteCharsActive() && !app.getSustituteCharFrom().equals("None")) {
			String charFrom = app.getSustituteCharFrom();
			if (charFrom.equals("Space")) {
				charFrom = " ";
			}
			String charTo = app.getSustituteCharTo();
			if (charTo.equals("Space")) {
				charTo = " ";
			} else if (charTo.equals("None")) {
				charTo = "";
			}
			gLogger.putt("We want to replace scan data char from %s, to %s\n", charFrom, charTo);
			if (strData.indexOf(charFrom) > -1) {
				if (app.isSubstituteMessageActive()){
					gLogger.putt("countReplacementMessages=%d,showedDialog: %B\n", app.countReplacementMessages, app.bshowAlertToDisableReplacementMessage);
					// After more than three replacement toasts, and only while the activity is
					// active, the offer to turn these messages off is shown once on the main
					// thread in place of another toast.
					if (! app.bshowAlertToDisableReplacementMessage && app.countReplacementMessages > 3 && m_bIsActive){
						new Handler(Looper.getMainLooper()).post(() -> app.showAlertToDisableReplacementMessage(SerialMagicGears.this));
					} else {
						ToastApp.toastInfo(this, "Character '" + charFrom + "' replaced with '" + charTo, 0);
						app.countReplacementMessages++;
					}
					// Once the counter passes 15 the alert state is reset, so the toast-and-offer
					// cycle can start over.
					if (app.countReplacementMessages > 15) {
						app.resetAlertToDisableReplacementMessage();
					}
				}
				// Both sides are quoted so a character such as '.' or '$' is replaced literally
				// rather than read as regex syntax or a group reference.
				strData = strData.replaceAll(Pattern.quote(charFrom), Matcher.quoteReplacement(charTo));
			}
		}
		gLogger.putt("post data: %s\n", strData);
		addScan(strData);

		// Raw-mode devices broadcast the data as bytes on the RAWDATA action; all others send text
		// on the SCAN action with the "scan" extra, so receivers must listen for both.
		if (send_bcast_scans) {
			if (device!=null && device.getScannerParams().bRawMode) {
				Intent i = new Intent("com.garrobex.serialmagic.gears.action.RAWDATA");
				i.putExtra("address", strAddr);
				i.putExtra("name", strName);
				i.putExtra("data", strData.getBytes());
				sendBroadcast(i);
				gLogger.putt("sent SCAN bcast(RAW MODE): %s\n", strData);
			} else {
				Intent i = new Intent("com.garrobex.serialmagic.gears.action.SCAN");
				i.putExtra("address", strAddr);
				i.putExtra("name", strName);
				i.putExtra("scan", strData);
				sendBroadcast(i);
				gLogger.putt("sent SCAN bcast: %s\n", strData);
			}
		}
		// Each link in this chain is checked for null, unlike the lookup above, so vibration is
		// only skipped when the settings are not loaded.
		if (SerialMagicGearsApp.mService!=null && SerialMagicGearsApp.mService.mCommonScanParams!=null && SerialMagicGearsApp.mService.mCommonScanParams.bVibrateOnScan) {
			doVibrate(250);
		}
		// While the configure popup is open, scans are counted, and the third one closes the setup
		// help; later scans do not trigger it again.
		if (m_ConfigurePopup!=null && m_ConfigurePopup.isShowing()) {
			scannerScanIndexHelp ++;
			if (scannerScanIndexHelp==3) {
				doShowScannerSetupHelp(false);
			}
		}
		// Focus moves to the connect-time label after every scan, which keeps it away from any
		// input view.
		TextView tv = findViewById(R.id.label_connect_time);
		tv.requestFocus();
	}
	
	/**
	 * Entries 1 and 3 of the notify list mean vibration, entries 2 and 3 mean sound. Entry 3
	 * therefore does both, and value 3 of iNotification selects the connect sound over the
	 * disconnect sound.
	 */
	protected void doNotification(int iNotification) {
		
		if( connection_notify.equalsIgnoreCase(getResources().getStringArray(R.array.notify_connection_list)[1]) ||
			connection_notify.equalsIgnoreCase(getResources().getStringArray(R.array.notify_connection_list)[3]) ) {		
			doVibrate(250);
		}
		if( iNotification == 3) {
			if( connection_notify.equalsIgnoreCase(getResources().getStringArray(R.array.notify_connection_list)[2]) ||
				connection_notify.equalsIgnoreCase(getResources().getStringArray(R.array.notify_connection_list)[3]) ) {
				doPlaySound(R.raw.bt_connect);
			}
		}
		else {
			if( connection_notify.equalsIgnoreCase(getResources().getStringArray(R.array.notify_connection_list)[2]) ||
				connection_notify.equalsIgnoreCase(getResources().getStringArray(R.array.notify_connection_list)[3]) ) {
				doPlaySound(R.raw.bt_disconnect);
			}
		}
	}

	protected void doVibrate(long ims) {
		gLogger.putt("doVibrate\n");
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(ims);
	}

	private void doPlayDefaultSound(){
		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
		// Tone 93 plays for 200 ms on the alarm stream at full volume; a new generator is made on
		// every call.
		toneGenerator.startTone(93,200);
	}
	protected void doPlaySound(int resid) {
		// create returns null when the resource cannot be prepared, so the sound is silently
		// skipped.
		MediaPlayer mp = MediaPlayer.create(this, resid);
		if( mp != null ){
			mp.start();
		}		
	}
	protected void doPlaysound(int iPlayer, String strSound) {

		gLogger.putt("doPlaysound: %s\n", strSound);

		String strSoundFile = strSound;

		// An empty sound name plays nothing.
		if( strSound.length() == 0 )
			return;

		// Names that are not content URIs or sdcard paths are looked up among the notification ringtones
		if( !strSound.contains("content://") && !strSound.contains("sdcard") ) {
			RingtoneManager rm = new RingtoneManager(this);
			rm.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cursor = rm.getCursor();

			// Every row is scanned and the last title containing the name wins; the name is
			// matched as a substring, not compared for equality. If nothing matches, the name
			// itself is parsed as a URI below.
			cursor.moveToFirst();
			do {
				String strColumnName = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				if (strColumnName.contains(strSound)) {
					strSoundFile = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
					gLogger.putt("sound found:%s\n", strSoundFile);
				}
			} while (cursor.moveToNext());
			cursor.close();
		}


		Uri alert = Uri.parse(strSoundFile);

		// Only player 0 is handled; any other value parses the URI and returns without playing.
		if( iPlayer == 0 ) {

			gLogger.putt("try to play: %s\n", alert.toString());

			// The single player is reused: a new one is created on first use, and later calls
			// reset it so it can take a new data source.
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.stop();
			} else {
				mMediaPlayer.reset();
			}
			try {
				mMediaPlayer.setDataSource(SerialMagicGears.this, alert);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// With the notification volume at zero, the player is left loaded but not prepared or
			// started.
			if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
				int iStream = AudioManager.STREAM_NOTIFICATION;

				mMediaPlayer.setAudioStreamType(iStream);
				mMediaPlayer.setLooping(false);
				try {
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							gLogger.putt("prepared\n");
						}
					});
					// prepare is synchronous, so the listener above fires before start and only
					// logs.
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	protected void showAlertError(String strCaption, String strText) {
		gLogger.putt("showAlertError\n%s: %s\n", strCaption, strText);
		alertDlg = new MaterialAlertDialogBuilder(this);
        alertDlg.setTitle(strCaption);
        alertDlg.setMessage(strText);
		alertDlg.setIcon(R.drawable.error_icon);
        alertDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
		       
            }  
        });     
        alertDlg.show();		        
    }	
	protected void showAlert(String strCaption, String strText) {
		gLogger.putt("showAlert");
		alertDlg = new MaterialAlertDialogBuilder(this);
        alertDlg.setTitle(strCaption);
        alertDlg.setMessage(strText);
        alertDlg.setPositiveButton(getString(R.string.ok), null);

        alertDlg.show();		        
    }
	
	private void askForDeviceApprove() {
		SioDevice device = isDeviceConnected();
		// Address and name are taken from swapped getters, and the value named strName fills the
		// message and goes to doApproveDevice. This call also assumes a device is connected, since
		// the result is used without a null check.
		final String strAddress =device.getDeviceName();
		final String strName = device.getDeviceAddr();

		alertDlg = new MaterialAlertDialogBuilder(this);
        alertDlg.setTitle(getResources().getString(R.string.title));
      
       
        String strMessage = getString(R.string.request_registration_of_device);        
        alertDlg.setMessage(String.format(strMessage, strName, m_strIslLogin));
        
        alertDlg.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	doApproveDevice(strAddress, strName);
		}
	
        });    
        
        alertDlg.setNegativeButton(getString(R.string.no), null);

        alertDlg.show();
	}
	

	/**
	 * Every connected device is first reported as state 0, then the service is unbound, the app is
	 * deinitialised and an action 0 broadcast is sent. Resources are released and the activity
	 * finished 200 ms later.
	 */
	protected void Exit() {
		gLogger.putt("SerialMagicGears.Exit\n");
		if( SerialMagicGearsApp.mService.mConnectedDevices != null ) {
			for( int i = 0; i < SerialMagicGearsApp.mService.mConnectedDevices.size(); i++ ) {
				SioDevice device = SerialMagicGearsApp.mService.mConnectedDevices.get(i);
				sendStatusMessage(device.getDeviceAddr(), device.getDeviceName(), SioDevice.getStateString(0));
			}
		}
		app.unbindSmgService();
		app.deinit();
		InitDeinitBroadcast(0);

		// release resources and finish after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				SerialMagicGearsApp.gLogger.putt("SerialMagicGears. postDelayed 200ms releaseResource()\n");
				releaseResource();
				SerialMagicGears.this.finish();
			}
		}, 200);
	}

	protected void InitDeinitBroadcast(int patam) {
		gLogger.putt("SerialMagicGears.InitDeinitBroadcast: %d\n", patam);
		Intent i = new Intent("com.garrobex.init_deinit");
		i.putExtra("action", patam);
		sendBroadcast(i);
	}

	/**
	 * Choosing yes first removes any existing shortcut so that a duplicate is not added. Both
	 * answers then go on to the wizard when it is pending and not suppressed.
	 */
	private void askForInstallShortcut() {
		MaterialAlertDialogBuilder shortcutDialog = new MaterialAlertDialogBuilder(this);

		shortcutDialog.setTitle(getString(R.string.title));
		shortcutDialog.setCancelable(false);
		shortcutDialog.setMessage(getString(R.string.shortcut_on_home));
		shortcutDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				uninstallShortcut();
				setupShortcut();
				if (m_bShowWizard && !isDoNotShowWizardDevice()){
					showWizard();
				}
			}
		});

		shortcutDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				if (m_bShowWizard && !isDoNotShowWizardDevice()){
					showWizard();
				}
			}
		});
		shortcutDialog.show();
	}
	
	protected void askForOtherApp(String strOtherAppName) {
		MaterialAlertDialogBuilder exitDialog = new MaterialAlertDialogBuilder(this);

		gLogger.putt("ask user to quit app: %s\n", strOtherAppName);
		exitDialog.setTitle(getResources().getString(R.string.title));
		// The other app's name appears both before the message text and after it, as the subject
		// of the question.
		exitDialog.setMessage(strOtherAppName + getString(R.string.is_active_do_you_want_to_quit) + strOtherAppName + "?");
		exitDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// Choosing yes keeps this app: it runs the other-app initialisation and asks the
				// other app to quit. Choosing no finishes this activity instead.
				initOtherApp(savedInstanceStateLocal);
				Intent iExit = new Intent("com.garrobex.serialmagic.gears.action.EXITQUERY");
				iExit.putExtra( "appname", getResources().getString(R.string.title));
				sendBroadcast(iExit);
			}
		});
		exitDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				gLogger.putt("User tapped No - quit from SMG.\n");
				finish();
			}
		});
		exitDialog.show();	
	}
	private void askForScannerSetup(){
		SioDevice device = isDeviceConnected();
		if( device != null ) {
			String strName = device.getDeviceName();
			if( ScannerHandler.isDeviceScanfob(strName) ||
				ScannerHandler.isDeviceScanfob2Di(strName) ||
				ScannerHandler.isDeviceScanfob4000i(strName) ) {

				LayoutInflater layoutInflater
						= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = layoutInflater.inflate(R.layout.scanfob_setup, (ViewGroup)findViewById(R.id.rootLayout));

				final Spinner spinnerBtTimeout = (Spinner) layout.findViewById(R.id.spinnerBtTimeout);
				final SwitchCompat tbBeep = (SwitchCompat) layout.findViewById(R.id.switchBeep);
				
				// The adapter hides the last timeout entry, yet the selection below is set to that
				// hidden index. If the user never changes it, that last value is what gets sent.
				ArrayAdapter<String> adapterScanfobTimeouts = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.scanfob_timeout)) {
				   @Override
				   public int getCount() {
					   return (getResources().getStringArray(R.array.scanfob_timeout).length)-1; // Truncate the last item
				   }
				};
				spinnerBtTimeout.setAdapter(adapterScanfobTimeouts);
				
				spinnerBtTimeout.setSelection(getResources().getStringArray(R.array.scanfob_timeout).length-1);
				MaterialAlertDialogBuilder downloadDialog = new MaterialAlertDialogBuilder(this);

				downloadDialog.setIcon(R.drawable.icon);
				downloadDialog.setView(layout);
				downloadDialog.setTitle(getString(R.string.title));        
				downloadDialog.setMessage(getString(R.string.scanner_setup));

				tbBeep.setChecked(true);

				downloadDialog.setPositiveButton(getString(R.string.setup), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Bundle bundle = new Bundle();
						
						int iPos = spinnerBtTimeout.getSelectedItemPosition();
						String strTimeout = getResources().getStringArray(R.array.scanfob_timeout)[iPos];
						
						bundle.putString( "scanfob_bt_timeout", strTimeout);
						bundle.putBoolean( "beep", tbBeep.isChecked());
						doConfigureScanner( bundle);						
					}
				});
				
				downloadDialog.show();
				
			} else {
				ToastApp.toastInfo(getApplicationContext(), R.string.connected_device_not_scanfob, 1);
			}
		} else {
			ToastApp.toastInfo(getApplicationContext(), R.string.device_not_connected, 1);
		}		
	}

	protected void getOtherAppState() {
		gLogger.putt("SerialMagicGears.geOtherAppState\n");
		// The query carries this instance's random UUID, and the timer started afterwards bounds
		// the wait for a reply.
		Intent i = new Intent("com.garrobex.serialmagic.gears.action.STATEQUERY");
		i.putExtra( "appname", getResources().getString(R.string.title));
		i.putExtra( "UUID", m_UUID.toString());		
		sendBroadcast(i);	
		
		startOtherAppStartTimer();
	}

	public void updateReconnectButtonStatus()
	{
		SerialMagicGearsApp.mService.mLastConnectedAdressesOnCurSession = sdmHandler.getLastConnectedDeviceInCurSession();
		// Reconnect is enabled only while this session has at least one previously connected
		// device.
		if( SerialMagicGearsApp.mService.mLastConnectedAdressesOnCurSession.size() > 0 ) {
			btnReconnect.setEnabled(true);
		}
		else {
			btnReconnect.setEnabled(false);
		}
	}
	
	void ManualReconnectLastConnected() {
		gLogger.putt("ManualReconnectLastConnected\n");
			SerialMagicGearsApp.mService.mLastConnectedAdressesOnCurSession = sdmHandler.getLastConnectedDeviceInCurSession();
			int n = SerialMagicGearsApp.mService.mLastConnectedAdressesOnCurSession.size();
			int cnt_connect = 0;
			for(int i=0;i<n;i++) {
				String address = SerialMagicGearsApp.mService.mLastConnectedAdressesOnCurSession.get(i).getDeviceAddr();
				
				// The loop is entered only when enableBluetooth returns false, which this code
				// treats as ready. Each valid address is scheduled 2300 ms after the one before
				// it, for example 0, 2300 and 4600 ms for three devices, so that connections do
				// not overlap.
				if( enableBluetooth() == false ) { 
					if( address != null ) {
						if (address.length() > 0) {
							handler_reconnect.postDelayed(new OneShotTask(address), cnt_connect*2300);
							cnt_connect++;
						} else		{
							gLogger.putt("ManualReconnectLastConnected.last BT address is empty or null\n");
						}
					}
					else
						gLogger.putt("ManualReconnectLastConnected.last BT address is empty or null\n");
				}
				else {
					gLogger.putt("ManualReconnectLastConnected.bluetooth not enabled\n");
				}
			}
	}

	private void showMinimizeOnLaunchConfirm(boolean bOnLaunchApp) {
		// The task is moved to the background no matter what the flag says.
		moveTaskToBack(true);

		ToastApp.toastInfo(this, "SerialMagic Gears is active", 1);
	}

	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		gLogger.putt("SerialMagicGears.onConfigurationChanged\n");
	}
	
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		Log.i("SMG.Main","++++ ON NewIntent ++++");
		gLogger.putt("SerialMagicGears.onNewIntent: %s\n", intent.getAction());
		// The start_config extra opens scanner configuration only when a device is connected. The
		// intent is stored afterwards, so getIntent returns this one.
		boolean bStartConfig = intent.getBooleanExtra("com.garrobex.serialmagic.gears.start_config", false);
		if(bStartConfig) {
			gLogger.putt("start scanner configure\n");
			SioDevice device = isDeviceConnected();
			
			if( device != null ) {
				doConfigureScanner(null);
			}
			else {
				ToastApp.toastInfo(getApplicationContext(), R.string.device_not_connected, 1);
			}	
		}
		setIntent(intent);
	}
	
	public void debug(final String s) {
	}
	public void Debug(final String s) {
		Message acceptMsg = Message.obtain();
        acceptMsg.obj  = s;
        // Message code 3312 carries the debug text to the handler; the lowercase debug method does
        // nothing.
        acceptMsg.what = 3312;
        handler.sendMessage(acceptMsg);
	}
	
    private void sendMessage(byte[] baData) {
    	Log.d("SMG.Main","sendMessage");
		doSendCommand(0, baData);
	}
	
	private void sendMessage(String message) {
		// Empty strings are not sent; the text is converted with the default charset and sent on
		// channel 0.
		if (message.length() > 0) {
			sendMessage( message.getBytes());
        }
    }
	
	@Override
    protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 40:
				// Dialog 40 builds its builder on the application context, and its button
				// listeners dismiss the field that create() fills in just below.
				nagDialog = new Dialog(getApplicationContext());
				builder = new MaterialAlertDialogBuilder(getApplicationContext());
				builder.setMessage("nag nag nag");
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 nagDialog.dismiss();
					 } 
				});
                
				builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                nagDialog.dismiss();
		            }
		        }); 
				nagDialog = builder.create();
				return nagDialog;
			default:
				return null;
		}
	}

	/**
	 * The device ID is static, so it is shared across instances and starts empty until it is set.
	 */
	public static String getDeviceID() {
		return m_strDeviceID;
	}


}
