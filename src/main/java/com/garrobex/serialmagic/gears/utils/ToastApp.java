/*
 * Shows a custom toast inflated from toast_app_layout with an optional icon, an optional title and
 * a message. The shorter overloads feed the five-argument toastInfo, supplying no icon, an empty
 * title or a message read from a string resource. The most recently shown toast is kept in a
 * static field, so calling cancel on any ToastApp also dismisses it.
 */
package com.garrobex.serialmagic.gears.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialmagic.gears.R;

public class ToastApp extends Toast {
    /**
     * Last toast built by toastInfo; each new call replaces this reference without cancelling the
     * earlier toast.
     */
    static Toast toast = null;

    public ToastApp(Context context) {
        super(context);
    }

    @Override
    public void cancel() {
        super.cancel();
        if(toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public static void toastInfo(Context context, String toastHeadline, String toastDescription, int duration, Drawable icon) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_app_layout, null);
        if(icon != null) {
            ImageView iv = (ImageView) layout.findViewById(R.id.toast_icon);
            iv.setImageDrawable(icon);
        }

        TextView textView1 = (TextView) layout.findViewById(R.id.toast_info_title);
        // An empty headline hides the title view; a null headline throws NullPointerException
        // here.
        if(toastHeadline.length() == 0) {
            textView1.setVisibility(View.GONE);
        } else {
            textView1.setText(toastHeadline);
        }
        TextView textView2 = (TextView) layout.findViewById(R.id.toast_info_message);
        textView2.setText(toastDescription);

        toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    public static void toastInfo(Context context, String toastHeadline, String toastDescription, int duration) {
        toastInfo(context, toastHeadline, toastDescription, duration, null);
    }

    public static void toastInfo(Context context, String toastDescription, int duration) {
        toastInfo(context, "", toastDescription, duration);
    }

    public static void toastInfo(Context context, int toastDescription, int duration) {
        String stoastDescription = context.getResources().getString(toastDescription);
        toastInfo(context, stoastDescription,duration);
    }
}
