/*
 * Yes/no screen that returns RESULT_OK with a boolean extra under BTRC_MESSAGE_DATA, true for yes
 * and false for no. Leaving any other way, such as with back, keeps RESULT_CANCELED and returns no
 * data.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class BtReconnectActivity extends BaseActivity {
    /**
     * Key the caller uses to read the boolean answer from the result intent.
     */
    public static final String BTRC_MESSAGE_DATA = "com.garrobex.serialmagic.gears.btrc_message_data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is requested before setContentView, which a window feature requires.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.bt_reconnect);

        // This default holds unless a button replaces it.
        setResult(Activity.RESULT_CANCELED);

        Button rcYES = (Button) findViewById(R.id.rcYES);
        rcYES.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(BTRC_MESSAGE_DATA, true);
                // Both buttons report RESULT_OK, so the caller tells yes from no only by the
                // extra.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        Button rcNO = (Button) findViewById(R.id.rcNO);
        rcNO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(BTRC_MESSAGE_DATA, false);
                // Sets false under the same key, so the caller reads a reply of no rather than a
                // cancel.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
