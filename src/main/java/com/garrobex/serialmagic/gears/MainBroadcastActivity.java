/*
 * Keeps an activity open until the app signals it to close. A receiver registered in onCreate
 * listens for the com.garrobex.init_deinit action and calls finish when the integer extra "action"
 * is 0 or 1, and onDestroy unregisters it.
 */
package com.garrobex.serialmagic.gears;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

/*
  This activity finishes when the com.garrobex.init_deinit broadcast
  arrives with action 0 or 1.
 */

public class MainBroadcastActivity extends BaseActivity {

    InitDeinitBroadcastReceiver broadcastreceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastreceiver = new InitDeinitBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.garrobex.init_deinit");
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver.
        registerReceiver(broadcastreceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (broadcastreceiver != null) {
            unregisterReceiver(broadcastreceiver);
            // Clearing the field after unregistering stops a second unregister call, which would
            // throw IllegalArgumentException.
            broadcastreceiver = null;
        }
    }

    class InitDeinitBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.garrobex.init_deinit")) {
                // A missing extra reads as -1. Any value other than 0 or 1 is ignored and leaves
                // the activity open.
                int extra = intent.getIntExtra("action", -1);

                if (extra == 0) {
                    SerialMagicGearsApp.gLogger.putt("MainBroadcastActivity.BCAST_INIT_DEINIT 0\n");
                    Log.d("MobileGrid", "BCAST_INIT_DEINIT 0");
                    finish();
                }
                else if (extra == 1) {
                    SerialMagicGearsApp.gLogger.putt("MainBroadcastActivity.BCAST_INIT_DEINIT 0\n");
                    Log.d("MobileGrid", "BCAST_INIT_DEINIT 1");
                    finish();
                }
            }
        }
    }
}
