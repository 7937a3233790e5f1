package com.garrobex.serialmagic.gears;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

// perform the xml-rpc POST request that asks ISL to approve this device: the same call as the
// validation, under the method iscanlist.approveMobileDevice.
public class IslApproveMobileDeviceTask extends IslValidateMobileDeviceTask {

	IslApproveMobileDeviceTask(Context ctx) {
		super(ctx);
	}

	@Override
	String createXml() {
		// Depends on the parent's XML holding the method name exactly. Otherwise the replace
		// changes nothing and the validation call goes out.
		return super.createXml().replace("iscanlist.validateMobileDevice", "iscanlist.approveMobileDevice");
	}

	@Override
	protected void onPostExecute(String result) {
		// The server's message goes back as message 16, which the main activity shows in an alert.
		Bundle bundle = new Bundle();
		bundle.putString("message", result);
		Message msg = m_parentHandler.obtainMessage(16);
		msg.setData(bundle);
		msg.sendToTarget();
	}
}
