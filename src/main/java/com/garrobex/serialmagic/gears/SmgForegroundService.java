/*
 * Keeps the app alive as a foreground service with one status notification, and owns the
 * device-manager instance. onCreate posts the first notification. Either the start action or the
 * first bind runs initapp, which starts a one-second timer and then builds the SDM instance and
 * reads the device lists from its handler. On each tick, updateNotif compares the connection time,
 * connected-device count and SMK post count with the values it cached, and re-posts the
 * notification only when one of them changed. The stop action or onDestroy tears down the SDM
 * instance and the timer, and sdmHandler being non-null marks that initialization has already run.
 */
package com.garrobex.serialmagic.gears;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garrobex.serialdevicemanager.devicemanager.ScannerCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.util.Timer;
import java.util.TimerTask;

public class SmgForegroundService extends Service {
    /**
     * These cached values are the ones last shown in the notification; updateNotif compares
     * against them to skip posting when nothing changed.
     */
    String sTAG = "ServiceSMG";
    String sConnectionTimeLocal = "00:00";
    int iSMKpostLocal = 0;
    int ConnectedDevicesSizeLocal = 0;
    /**
     * The same binder is returned from every onBind, giving clients in this process a direct
     * reference to the service.
     */
    private final IBinder mBinder = new LocalBinder();

    SDM sdm;

    Timer timer_notif_update;
    TimerTask task_timer_notif_update;

    Intent notificationIntent;
    PendingIntent pendingIntent;
    public static final String CHANNEL_ID = "FSChannelSMG";



    /**
     * These lists stay null until initSDM assigns them from the handler's getters, so onCreate and
     * updateNotif check them for null before use.
     */
    SearchableList<SioDevice> mKnownDevices;
    SearchableList<SioDevice> mActiveDevices;
    SearchableList<SioDevice> mConnectedDevices;
    SearchableList<SioDevice> mLastConnectedAdressesOnCurSession;
    SearchableList<SioDevice> reconnectList;
    ScannerCommonParams mCommonScanParams;
    /**
     * A non-null value means initapp has already run; onStartCommand and onBind check it so the
     * SDM instance is not created twice, and releaseResources clears it.
     */
    iSdmHandler sdmHandler;
    String regKey;
    public static int mBuildInReader = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(sTAG, "onCreate");

        // The flags make a tap on the notification bring an existing SerialMagicGears activity
        // forward instead of stacking a new copy; the immutability flag is required on newer
        // Android versions.
        notificationIntent = new Intent(this, SerialMagicGears.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // On Android 8 and later the channel must exist before a notification is posted to it.
        createNotificationChannel();


        String sTitle = "Connected:";
        String sMess = String.format("Connection time: %s", SerialMagicGearsApp.getInstance().sConnectionTime);
        if (mConnectedDevices != null) {
            sTitle = String.format("Connected: %d", mConnectedDevices.size());
        }
        // decodeResource can return null, so the large icon is set only when decoding succeeded.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_smg_transp);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(sMess)
                .setContentText(sTitle)
                .setSmallIcon(R.drawable.ic_menu_device_manager_white)
                .setContentIntent(pendingIntent);
        if (icon != null) {
            notificationBuilder.setLargeIcon(icon);
        }
        // Id 1 is also used by updateNotif, so each update replaces this notification rather than
        // adding another one.
        startForeground(1, notificationBuilder.build());

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This placeholder is only for the log line when the intent is null.
        String sAction = "null";
        Log.d(sTAG, "onStartCommand");
        if (intent != null) {
            sAction = intent.getAction();
            Log.d(sTAG, String.format("onStartCommand:%s  flags:%d  startId:%d", sAction, flags, startId));
            if (sAction.equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {
                Log.d(sTAG, "onStartCommand. STARTFOREGROUND_ACTION");
                // A repeated start action leaves the running instance as it is.
                if (sdmHandler != null) {
                    Log.d(sTAG, "Service already started!!!");
                } else {
                    initapp();
                }
            } else if (sAction.equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
                Log.d(sTAG, "onStartCommand. STOPFOREGROUND_ACTION");
                // Removes the notification, releases the SDM instance and the timer, then stops;
                // onDestroy calls releaseResources again, which is harmless because it null-checks
                // every field.
                stopForeground(true);
                releaseResources();
                stopSelf();
                SerialMagicGearsApp.gLogger.putt("Service : stop !!!!!!!!!\n\n\n\n\n");
            }
        } else {
            Log.d(sTAG, String.format("onStartCommand:%s  flags:%d  startId:%d", sAction, flags, startId));
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so a start action runs initapp again.
        return START_REDELIVER_INTENT;
    }

    public class LocalBinder extends Binder {
        SmgForegroundService getService() {
            return SmgForegroundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(sTAG, "onBind");
        // Binding alone initializes the service, so a client may bind without first sending the
        // start action.
        if (sdmHandler == null) {
            initapp();
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(sTAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SerialMagicGearsApp.gLogger.putt("Service: onDestroy !!!!!!!!!\n\n\n\n\n");
        Log.d(sTAG, "onDestroy");
        releaseResources();
    }

    /**
     * Can be called more than once: after the first call sdm and both timer fields are null, so
     * later calls do nothing beyond clearing sdmHandler.
     */
    private void releaseResources() {
        Log.d(sTAG, "releaseResources");
        if (sdm != null) {
            sdm.deinit();
            sdm = null;
        }
        sdmHandler = null;
        stopUpdateNotifyTimer();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "SMG Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // The channel has no sound, so the frequent re-posts from updateNotif stay silent.
            serviceChannel.setSound(null, null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    void initapp() {
        // The timer starts first and its first tick runs at once on the timer thread, possibly
        // before initSDM sets mConnectedDevices; updateNotif handles that null.
        startUpdateNotifyTimer();
        initSDM();
    }

    void initSDM() {
        Log.d(sTAG, "initSDM");
        sdm = SDM.createInstance(SerialMagicGearsApp.MainContext, Constants.FOLDER_PATH, Constants.LOG_FULLPATH, this);
        sdmHandler = sdm.sdmHandler;
        this.mKnownDevices = sdmHandler.getKnownDeviceList();
        this.mActiveDevices = sdmHandler.getActiveDeviceList();
        this.mConnectedDevices = sdmHandler.getConnectedDeviceList();
        this.mCommonScanParams = sdmHandler.getScannerCommonSettings();

        // Registers the two four-part constant sets with the handler under indices 1 and 2.
        sdmHandler.setMD5(1, Constants.MD5_COMMON[0], Constants.MD5_COMMON[1], Constants.MD5_COMMON[2], Constants.MD5_COMMON[3]);
        sdmHandler.setMD5(2, Constants.MD5_POWER[0], Constants.MD5_POWER[1], Constants.MD5_POWER[2], Constants.MD5_POWER[3]);
        // The handler's version info is stored on the application class for other code to read.
        SerialMagicGearsApp.SDM_VER_INFO = sdmHandler.getSDMVersionInfo();

    }

    /**
     * Runs every second on the Timer's background thread.
     */
    private void updateNotif() {
        int iconndev = 0;
        if (mConnectedDevices != null) {
            iconndev = mConnectedDevices.size();
        }

        // Example: cached "00:05", 2 devices, 3 posted, with the same current values, returns
        // early; when the device count becomes 3, a new notification is built.
        if (sConnectionTimeLocal.equals(SerialMagicGearsApp.getInstance().sConnectionTime) && ConnectedDevicesSizeLocal == iconndev && iSMKpostLocal == SerialMagicGearsApp.getInstance().iSMKpost) {
            return;
        }

        // The cache is updated before posting, so the next tick compares against what is now
        // shown.
        sConnectionTimeLocal = SerialMagicGearsApp.getInstance().sConnectionTime;
        iSMKpostLocal = SerialMagicGearsApp.getInstance().iSMKpost;
        ConnectedDevicesSizeLocal = iconndev;

        String sTitle = String.format("Connection time: %s", sConnectionTimeLocal);
        String sContentText = String.format("Connected:%d SMK posted:%d", ConnectedDevicesSizeLocal, iSMKpostLocal);

        if (SerialMagicGearsApp.gLogger != null) {
            SerialMagicGearsApp.gLogger.putt(String.format("Connection time: %s  Connected:%d SMK posted:%d\n", sConnectionTimeLocal, ConnectedDevicesSizeLocal, iSMKpostLocal));
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_smg_transp);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(sTitle)
                .setContentText(sContentText)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_menu_device_manager_white)
                .setContentIntent(pendingIntent);
        if (icon != null) {
            notificationBuilder.setLargeIcon(icon);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, notificationBuilder.build());
    }

    public void startUpdateNotifyTimer() {
        task_timer_notif_update = new TimerTask() {
            public void run() {
                updateNotif();
            }
        };
        timer_notif_update = new Timer();
        try {
            // The first run is immediate, then repeats every 1000 ms on the single Timer thread.
            timer_notif_update.schedule(task_timer_notif_update, 0, 1000);
        } catch (Exception e) {
        }
    }

    public void stopUpdateNotifyTimer() {
        // Both the task and the Timer are cancelled; cancelling the Timer ends its background
        // thread.
        if (task_timer_notif_update != null) {
            task_timer_notif_update.cancel();
            task_timer_notif_update = null;
        }
        if (timer_notif_update != null) {
            timer_notif_update.cancel();
            timer_notif_update = null;
        }
    }


}
