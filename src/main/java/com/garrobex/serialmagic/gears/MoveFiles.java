/*
 * Copies a legacy folder into the app's external files directory on a background thread once, then
 * calls back the owner through endMoveFiles. preSetup reads the "bReadSettingsFromSDcard" flag in
 * the default shared preferences: if it is unset it starts the task, otherwise it calls
 * endMoveFiles directly. Either way the owner gets exactly one callback. When progress is
 * requested, a dialog opens in onPreExecute and is dismissed in onPostExecute before the callback.
 */
package com.garrobex.serialmagic.gears;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.garrobex.serialdevicemanager.utilssio.FileManager;

public class MoveFiles extends AsyncTask<Void, Void, Void> {
    iMoveFiles pMoveFiles;
    /**
     * Decides whether progressDialog is ever created; when false the dialog field stays null.
     */
    boolean showProgress = false;
    Context context;
    ProgressDialog progressDialog;


    public interface iMoveFiles {
        void endMoveFiles();
    }

    MoveFiles(Context c, iMoveFiles pInterface, boolean progr) {
        this.context = c;
        this.pMoveFiles = pInterface;
        this.showProgress = progr;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            this.progressDialog = ProgressDialog.show(context,
                    "Restoring data...",
                    "Please wait");
            this.progressDialog.setCanceledOnTouchOutside(true);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        restoreSettingsFromSDcard();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (showProgress) {
            // Dismissed only when showProgress is set, because only then was the dialog created in
            // onPreExecute.
            this.progressDialog.dismiss();
        }
        pMoveFiles.endMoveFiles();
    }

    void restoreSettingsFromSDcard() {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        boolean bReadSettingsFromSDcard = mySharedPrefs.getBoolean("bReadSettingsFromSDcard", false);
        // The copy runs only while the flag is false, so it happens once per install of the stored
        // preferences.
        if (false == bReadSettingsFromSDcard) {
            // one-time copy of the legacy folder into the app's external files directory
            String externalOldFilePath = "/sdcard/SMG_files";
            FileManager.copyDirectoryOrFile(externalOldFilePath,
                    context.getExternalFilesDir(null).getAbsolutePath(), false);
            bReadSettingsFromSDcard = true;
        }
        // The flag is written back on every run; when it was already true this rewrites the same
        // value.
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putBoolean("bReadSettingsFromSDcard", bReadSettingsFromSDcard);
        editor.apply();
    }

    public void preSetup() {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        boolean bReadSettingsFromSDcard = mySharedPrefs.getBoolean("bReadSettingsFromSDcard", false);
        if (false == bReadSettingsFromSDcard) {
            // An AsyncTask instance can execute only once, so preSetup must be called at most once
            // per MoveFiles object.
            this.execute();
        } else {
            pMoveFiles.endMoveFiles();
        }
    }
}
