/*
 * Callbacks that wizard pages use to forward messages and reset the toast.
 */
package com.garrobex.serialmagic.gears;

import android.os.Bundle;

public interface WizardInterface {
	void wizardSendMessage(int iMsg, Bundle data);
	void ResetToast();
}
