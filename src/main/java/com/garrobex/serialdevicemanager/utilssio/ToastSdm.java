/*
 * Shows a toast with a custom inflated layout that has an optional icon, title and message. The
 * shorter overloads fill in an empty title and a null image, then all reach the five-argument
 * version. The last toast shown is kept in a static field, so cancel() on any instance also
 * cancels it.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.R;

public class ToastSdm extends Toast {

    /**
     * This field is shared by every caller and holds the toast created most recently; only
     * cancel() sets it back to null.
     */
    static Toast toast;

    public ToastSdm(Context context) {
        super(context);
    }

    public static void toastInfo(Context con, String title, String message, int duration, Drawable image) {
        LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_info_layout, null);
        // With a null image, the icon keeps whatever the layout defines.
        if(image != null) {
            ImageView toastIcon = (ImageView) layout.findViewById(R.id.toast_icon);
            toastIcon.setImageDrawable(image);
        }
        TextView toastTitle = (TextView) layout.findViewById(R.id.toast_info_title);
        // An empty title hides its view, and title must not be null.
        if(title.length() == 0){
            toastTitle.setVisibility(View.GONE);
        } else{
            toastTitle.setText(title);
        }

        TextView toastMessage = (TextView) layout.findViewById(R.id.toast_info_message);
        toastMessage.setText(message);
        // Each call creates a new toast and overwrites the reference without cancelling the
        // previous one.
        toast = new Toast(con);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    @Override
    public void cancel() {
        super.cancel();
        // Cancels both this instance and the most recent static toast.
        if(toast != null){
            toast.cancel();
            toast = null;
        }
    }

    public static void toastInfo(Context con, String title, String message, int duration) {
        toastInfo(con, title, message, duration, null);
    }

    public static void toastInfo(Context con, String message, int duration) {
        toastInfo(con, "", message, duration);
    }

    public static void toastInfo(Context con, int mres, int duration) {
        // mres is a string resource id, resolved before the string is passed down the overloads.
        String msgTxt = con.getResources().getString(mres);
        toastInfo(con, msgTxt, duration);
    }

}
