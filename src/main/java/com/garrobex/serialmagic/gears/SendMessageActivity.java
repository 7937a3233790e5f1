/*
 * Shows a text box and a checkbox and returns the typed text to the activity that started it. The
 * text goes in an Intent extra under BT_MESSAGE_DATA with RESULT_OK, or the result is
 * RESULT_CANCELED if the user backs out. The text and checkbox state are saved to default shared
 * preferences in onPause and restored in onResume, so the last message is offered again. The send
 * button appends CR LF when the box is ticked, sets the result and finishes. The return key only
 * sets the result, without CR LF, and leaves the screen open.
 */
package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class SendMessageActivity extends BaseActivity {

    // Debugging
    private static final String TAG = "MobileGridSendMessage";
    private static final boolean D = true;

    public static final String BT_MESSAGE_DATA = "com.garrobex.serialmagic.gears.bt_message_data";
	private EditText mOutEditText;
	private CheckBox chkAttachCRLF;
    String m_Message;
    boolean m_chkAttachCRLF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Setup the window
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );

        super.onCreate(savedInstanceState);

        setContentView( R.layout.send_message );
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        mOutEditText = (EditText) findViewById(R.id.edit_text_out);
        mOutEditText.setOnEditorActionListener(mWriteListener);

        chkAttachCRLF = (CheckBox) findViewById(R.id.checkAddCRLF);

        // Initialize the send button with a listener for click events
        Button sendButton = (Button) findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Send a message using content of the edit text widget
                TextView view = (TextView) findViewById(R.id.edit_text_out);
                String message = view.getText().toString();

                // With the box ticked, the string hello is sent as hello followed by carriage
                // return and line feed.
                if( chkAttachCRLF.isChecked() )
                    message += "\r\n";
                sendMessage(message);
                finish();
            }
        });

        mOutEditText.setSelectAllOnFocus(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPreferences();

        // Runs after loadPreferences, so the saved text or the default sentence replaces whatever
        // the field showed before.
        mOutEditText.setText( m_Message );
        chkAttachCRLF.setChecked( m_chkAttachCRLF );
    }

    @Override
	protected void onPause() {
        super.onPause();
        savePreferences();
    }

    /**
     * Sends a message.
     * @param message  A string of text to send.
     */
    private void sendMessage( String message )
    {
        // The text is put both into the intent's data URI and into the extra; the extra carries
        // the string itself.
        Uri URI = Uri.parse( "content://send_message/" + message );

        Intent result = new Intent( null, URI );
		result.putExtra( BT_MESSAGE_DATA, message );
		// Only records the result. The caller receives it when the activity finishes.
		setResult( Activity.RESULT_OK, result );
	}

    /**
     * The action listener for the EditText widget, to listen for the return key
     */
    private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // If the action is a key-up event on the return key, send the message
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                sendMessage(message);
            }
            if(D) Log.i(TAG, "END onEditorAction");
            return true;
        }
    };

    public void savePreferences()
    {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySharedPrefs.edit();

        String message = mOutEditText.getText().toString();
        editor.putString("bt_message_data", message);

        boolean f = chkAttachCRLF.isChecked();
        editor.putBoolean( "bt_message_chkAttachCRLF", f );

        // commit writes synchronously during onPause, so the values are stored before onResume
        // reads them again.
        editor.commit();
    }

    public void loadPreferences()
    {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These keys must match the ones written in savePreferences, or the saved state is never
        // found.
        m_Message = mySharedPrefs.getString("bt_message_data", "this text will be send to receiver");
        m_chkAttachCRLF = mySharedPrefs.getBoolean( "bt_message_chkAttachCRLF", false );
    }
}
