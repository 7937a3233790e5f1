/*
 * Wraps an activity-result launcher so the result handler is chosen at each launch rather than at
 * registration. The factory registers a start-activity contract with the caller once. launch
 * stores the handler and starts the request. The registered lambda later passes the result to
 * whichever handler was stored last.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * The activity result API with the result handler given at launch time instead of at
 * registration. Register as a field initializer (before the activity starts).
 */
public class BetterActivityResult<Input, Result> {

    public interface OnActivityResult<O> {
        void onActivityResult(O result);
    }

    private final ActivityResultLauncher<Input> launcher;
    /**
     * Holds only the latest handler. It stays set after delivery, and a new launch replaces it.
     */
    private OnActivityResult<Result> onActivityResult;

    private BetterActivityResult(ActivityResultCaller caller, ActivityResultContract<Input, Result> contract) {
        launcher = caller.registerForActivityResult(contract, result -> {
            // A result that arrives while no handler is stored, as on a fresh instance, is
            // dropped.
            if (onActivityResult != null)
                onActivityResult.onActivityResult(result);
        });
    }

    public static BetterActivityResult<Intent, ActivityResult> registerActivityForResult(ActivityResultCaller caller) {
        return new BetterActivityResult<>(caller, new ActivityResultContracts.StartActivityForResult());
    }

    public void launch(Input input, OnActivityResult<Result> onActivityResult) {
        this.onActivityResult = onActivityResult;
        launcher.launch(input);
    }
}
