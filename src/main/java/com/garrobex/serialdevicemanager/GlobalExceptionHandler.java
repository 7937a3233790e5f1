/*
 * Handles exceptions that no other code catches: it logs the thread, the message and the stack
 * trace, opening the log first when it is closed. It then shows the message in a toast and hands
 * the exception on to the platform's default handler.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    Context context;

    public GlobalExceptionHandler(Context c){
        context = c;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception){

        // The header lines are written only when this call is the one that opens the log.
        if(!SdmHandler.gLogger.isOpened() && SdmHandler.gLogger.open(ConstantsSdm.LOG_FULLPATH, true)){
            SdmHandler.gLogger.putt("=== Start log ===\n");
            SdmHandler.gLogger.putt("OS Version: %s\n", System.getProperty("os.version"));
        }

        SdmHandler.gLogger.putt("CustomUncaughtExceptionHandler.uncaughtException: \n\tThread %d \n\tMessage %s\r\n", thread.getId(), exception.getMessage());
        SdmHandler.gLogger.putt("Stack trace:\r\n%s\n", Log.getStackTraceString(exception));

        if(context != null) {
            // Posted to the main looper, because the crashing thread may have no looper of its own
            // for showing a toast.
            new Handler(Looper.getMainLooper()).post(() -> ToastSdm.toastInfo(context, "SDM exception:\n" + exception.getMessage(), Toast.LENGTH_LONG));
        }
        // re-throw critical exception further to the os (important)
        SdmHandler.androidDefaultUEH.uncaughtException(thread, exception);
        UtilsSDM.resetDefaultExceptionHandler();
    }
}
