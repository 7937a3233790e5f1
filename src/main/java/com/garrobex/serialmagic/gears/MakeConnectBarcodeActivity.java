/*
 * Shows a scannable barcode of a connected device's address in a WebView. onCreate reads the
 * address and name from the launching intent, strips colons from the address and sets up the
 * WebView with a client that shows a spinner and retries some load errors. It then either
 * finishes, for a device name none of the five allowed types accepts, or posts a delayed message
 * whose handler opens a device dialog. Picking the device leads to a barcode-type dialog, and its
 * OK button, the context menu and the options menu each build a generator URL around the address
 * and load it. The caller always receives RESULT_CANCELED.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialmagic.gears.utils.ToastApp;

public class MakeConnectBarcodeActivity extends BaseActivity {
	
	private static final int	MSG_SHOW_MENU = 1;

	/**
	 * The count is shared by every page load in this activity instance and never reset. Only the
	 * first three connect, I/O or timeout errors therefore trigger a reload.
	 */
	private static final int MAX_RELOAD_TIMES = 3;
	private int m_iReloadTimes = 0;

	private WebView wvBrowser = null;
	ProgressBar progressBar;
	
	String	m_strAddr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SerialMagicGearsApp.gLogger.putt("MakeConnectBarcodeActivity.onCreate\n");
		// Retreive the device address, which is currently a BT addr
		Intent intent = getIntent();
		m_strAddr = intent.getStringExtra(Constants.EXTRA_DEVICE_ADDRESS);
		// Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", the form placed into every barcode
		// URL. The address extra is required, because a missing one throws NullPointerException
		// here.
		m_strAddr = m_strAddr.replace(":", "");
		String strName = intent.getStringExtra(Constants.EXTRA_DEVICE_NAME);
		SerialMagicGearsApp.gLogger.putt("device name: %s\n", strName);
		SerialMagicGearsApp.gLogger.putt("device addr: %s\n", m_strAddr);
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.make_barcode);
		
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        progressBar = findViewById (R.id.progress_spinner);
        progressBar.setVisibility(View.VISIBLE);

		wvBrowser = (WebView)findViewById(R.id.webView1);

		// Set our WebViewClient so we can intercept the loading
		wvBrowser.setWebViewClient(new WebViewClient()
		{

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The spinner is shown whenever a load starts and hidden when it finishes or
				// fails, so it follows the latest page.
				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);
				super.onPageFinished(view, url);
			}

			/** Overriding the error page */
			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				progressBar.setVisibility(View.INVISIBLE);
				// -6, -7 and -8 are WebViewClient.ERROR_CONNECT, ERROR_IO and ERROR_TIMEOUT, and
				// only these are retried. Trace: the first three such errors give counts 1, 2 and
				// 3, each within MAX_RELOAD_TIMES, and reload failingUrl. The fourth gives 4 and
				// only shows a toast.
				if (errorCode == -7 || errorCode == -8 || errorCode == -6)
				{
					SerialMagicGearsApp.gLogger.putt("onReceivedError: %d\n", errorCode);
					m_iReloadTimes++;
					if ( m_iReloadTimes <= MAX_RELOAD_TIMES ) {
						// Try again
						ToastApp.toastInfo(getApplicationContext(), getString(R.string.cant_open_page) + failingUrl + "\n" + getString(R.string.try_to_load_again), Toast.LENGTH_LONG);
						wvBrowser.loadUrl(failingUrl);
					}
					else {
						// If timed out, display the cant open page message.
						ToastApp.toastInfo(getApplicationContext(), getString(R.string.cant_open_page) + failingUrl, Toast.LENGTH_LONG);
					}
				}
				else {
					// we received another error, let the user know and keep going...
					ToastApp.toastInfo(getApplicationContext(), getString(R.string.cant_open_page) + failingUrl, Toast.LENGTH_LONG);
				}

				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		wvBrowser.getSettings().setJavaScriptEnabled(true);
		wvBrowser.getSettings().setSupportZoom(true);
		wvBrowser.getSettings().setBuiltInZoomControls(true);
		wvBrowser.getSettings().setLoadsImagesAutomatically(true);
		wvBrowser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wvBrowser.getSettings().setSupportMultipleWindows(true);

		// allow plugins only on versions before KITKAT.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
			enablePlugins();

		wvBrowser.getSettings().setSaveFormData(true);
		wvBrowser.getSettings().setSavePassword(true);

		// Long-pressing the WebView opens the menu built in onCreateContextMenu. onDestroy
		// unregisters it again.
		registerForContextMenu(wvBrowser);


		// The barcode screen is offered only when at least one of the five ScannerHandler checks
		// accepts the device name. Otherwise a toast explains why and the activity finishes.
		if (
				!ScannerHandler.isDeviceDB9(strName) &&
				!ScannerHandler.isDeviceEUA(strName) &&
				!ScannerHandler.isDeviceNF2(strName) &&
				!ScannerHandler.isDeviceRS3(strName) &&
				!ScannerHandler.isDeviceRS4(strName)
		) {
			// if not then finish this activity.
			SerialMagicGearsApp.gLogger.putt("device is NOT allowed\n");
			ToastApp.toastInfo(getApplicationContext(), R.string.this_feature_can_display_connect_barcode, Toast.LENGTH_LONG);
			finish();
		}
		else {
			// Just show a list of device types and codes allowed to show
			SerialMagicGearsApp.gLogger.putt("device is allowed\n");
			Message message = Message.obtain ();
			message.what = MSG_SHOW_MENU;
			// 5 * 10 = 50 ms. Sending the dialog request through the handler lets onCreate return
			// before the dialog is shown.
			Long udelayMillis = 5L;
			udelayMillis *= 10L; // show the menu after 50 ms
			handler.sendMessageDelayed (message, udelayMillis);
		}
	}

	// Enable plugins
	private void enablePlugins ()
	{
		wvBrowser.getSettings().setPluginState(WebSettings.PluginState.ON);
	}

	@Override
	protected void onDestroy() {
		unregisterForContextMenu(wvBrowser);
		super.onDestroy();
	}
   	
   	@Override
   	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
   		super.onCreateContextMenu(menu, v, menuInfo);
   		// 0 = group id
   		// R.id.device_ble = item id
   		// 0 = order position of this item
   		// last item is visible text shown to user
   		menu.add(0, R.id.device_ble, 0, "BLE: DB9, RS3, NF2, RS4, EUA");
   	}
   	@Override
   	public boolean onContextItemSelected(MenuItem item) {
   		// A URL is built only for the BLE item, and it uses QR encoding, the same request as the
   		// QR choice in showListOfBarcodes.
   		String strURL = "";
   		if ( item.getItemId() == R.id.device_ble )
   			strURL = Constants.serverUrl(String.format("https://www.barcode-host.example/barcode/generator/generate?encoding=QRCODE&barcode=%s&label=&image_format=0&width=200&height=100&scale=1.0&label_font_size=20", m_strAddr));

   		wvBrowser.loadUrl(strURL);
   		return super.onContextItemSelected(item);
   	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Toggles the checked state of the chosen item before dispatching on its id.
		item.setChecked(!item.isChecked());

		String strURL = "";
		// The scanfob and KDC items use a different generator, with rb=B or rb=C. The KDC value
		// puts "65" in front of the address. The home item finishes the activity.
		if ( item.getItemId() == R.id.device_scanfob )
			strURL = Constants.serverUrl(String.format("http://barcode-host.example/Tools/Barcode/barcode_gen.php?mk=1&rb=B&bc=%s&bar_h=40", m_strAddr));
		else if ( item.getItemId() == R.id.device_kdc )
			strURL = Constants.serverUrl(String.format("http://barcode-host.example/Tools/Barcode/barcode_gen.php?mk=1&rb=C&bc=65%s&bar_h=40", m_strAddr));
		else if ( item.getItemId() == android.R.id.home) {
            finish();
        }
		wvBrowser.loadUrl(strURL);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This dialog is opened by the delayed MSG_SHOW_MENU message. Its single entry, index 0, opens
	 * the barcode-type dialog.
	 */
	private void showListOfDevices() {
		// setup the alert builder
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle("Choose a device.");

		// add a list
		String[] devices = {"BLE: DB9, RS3, NF2, RS4, EUA"};
		builder.setItems(devices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: showListOfBarcodes(); break;
				}
			}
		});

		// create and show the alert dialog
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showListOfBarcodes() {
		// setup the alert builder
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle("Choose a barcode type");

		String[] animals = {"QR", "code128"};

		int checkedItem = 0; // QR
		// The listener does nothing. The OK handler reads the selection straight from the dialog's
		// ListView instead.
		builder.setSingleChoiceItems(animals, checkedItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

// add OK and Cancel buttons
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String strURL = "";
				AlertDialog alert = (AlertDialog) dialog;
				ListView lv = alert.getListView();
				// Position 0 loads a QR code of the address. Position 1 loads a Code 128 barcode
				// that also prints the address as its label.
				switch ( lv.getCheckedItemPosition() ) {
					case 0:
						strURL = Constants.serverUrl(String.format("https://www.barcode-host.example/barcode/generator/generate?encoding=QRCODE&barcode=%s&label=&image_format=0&width=200&height=100&scale=1.0&label_font_size=20", m_strAddr));
						break;
					case 1:
						strURL = Constants.serverUrl(String.format("https://www.barcode-host.example/barcode/generator/generate?encoding=C128&barcode=%s&label=%s&image_format=0&width=200&height=100&scale=1.0&label_font_size=20", m_strAddr, m_strAddr));
						break;
				}
				wvBrowser.loadUrl(strURL);
			}
		});
		// With a null listener, Cancel just dismisses the dialog without loading anything.
		builder.setNegativeButton("Cancel", null);

// create and show the alert dialog
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * The handler is created with the activity, so it is bound to the main thread's looper and
	 * showListOfDevices runs on the UI thread. Message codes other than MSG_SHOW_MENU are ignored.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_SHOW_MENU: {
					showListOfDevices();
					break;
				}
				default: {}
			}
		}
	};

}
