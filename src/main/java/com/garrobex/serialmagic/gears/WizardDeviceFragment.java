package com.garrobex.serialmagic.gears;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.util.ArrayList;
import java.util.List;

/**
 * First wizard page: lists the devices the device manager knows and the Bluetooth devices paired
 * in Android that it does not know yet (type 0, which connect takes as SPP). A tap sends message 17
 * (connect to) through the wizard to the main screen, which connects, or disconnects a device
 * that is already connected. The wizard passes the connection state back through setDeviceStatus.
 */
public class WizardDeviceFragment extends Fragment {
	/**
	 * Rows map to this list by position: the adapter is filled from it in the same order, so a
	 * row's index is its device's index.
	 */
	private final List<SioDevice> m_devices = new ArrayList<SioDevice>();
	private ArrayAdapter<String> m_adapter = null;
	/** Address of the device picked on this page; savePreferences keeps it as "last_addr". */
	private String m_strAddr = "";
	private String m_strStatusAddr = "";
	/**
	 * Shown only next to the device whose address equals m_strStatusAddr.
	 */
	private int m_iState = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wizard_device, container, false);
		ListView lvDevices = (ListView) view.findViewById(R.id.lvWizardDevices);
		lvDevices.setEmptyView(view.findViewById(R.id.tvWizardNoDevices));
		m_adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		lvDevices.setAdapter(m_adapter);
		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes m_devices because updateList fills both in the same order.
				connectTo(m_devices.get(position));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on resume picks up devices paired in Android settings while the page was
		// away.
		updateList();
	}

	private void connectTo(SioDevice dev) {
		SerialMagicGearsApp.gLogger.putt("WizardDeviceFragment.connectTo: %s %s\n", dev.getDeviceName(), dev.getDeviceAddr());
		// Remembered so savePreferences can store the last device picked.
		m_strAddr = dev.getDeviceAddr();
		Bundle data = new Bundle();
		data.putString("device_addr", dev.getDeviceAddr());
		data.putString("device_name", dev.getDeviceName());
		data.putInt("device_type", dev.getDeviceType());
		data.putInt("ble_type", dev.getBLEtype());
		data.putString("ble_name", dev.getBleName());
		((WizardInterface) getActivity()).wizardSendMessage(17, data);
	}

	public void setDeviceStatus(String strAddr, int iState) {
		m_strStatusAddr = strAddr;
		m_iState = iState;
		// The new state shows at once. Before onCreateView, updateList returns without effect.
		updateList();
	}

	public void savePreferences() {
		// With nothing picked, nothing is written and any earlier last_addr is kept.
		if (m_strAddr.length() > 0) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.putString("last_addr", m_strAddr);
			// commit writes synchronously, so the address is saved before this returns.
			editor.commit();
		}
	}

	/** Rebuilds the rows; the device whose state came last shows that state. */
	private void updateList() {
		// Before onCreateView there is no list to fill.
		if (m_adapter == null)
			return;
		m_devices.clear();
		// The fragment must be hosted by WizardActivity. Without a handler the list stays empty.
		iSdmHandler sdmHandler = ((WizardActivity) getActivity()).sdmHandler;
		if (sdmHandler != null) {
			SearchableList<SioDevice> known = sdmHandler.getKnownDeviceList();
			// Known devices come first, then paired ones.
			m_devices.addAll(known);
			BluetoothAdapter adapter = sdmHandler.getBluetoothAdapter(getActivity());
			// From Android 12 getBondedDevices needs BLUETOOTH_CONNECT. Without it, only known
			// devices are listed.
			if (adapter != null && CheckPermissionsBluetooth.hasBluetoothConnectPermissions(getActivity()))
				for (BluetoothDevice bt : adapter.getBondedDevices())
					if (known.get(bt.getAddress()) == null)
						m_devices.add(new SioDevice(bt.getName(), bt.getAddress(), "", 0, 0, true, -1));
		}
		m_adapter.clear();
		for (SioDevice dev : m_devices) {
			String strRow = dev.getDeviceName() + "\n" + dev.getDeviceAddr();
			// Only the matching row gets the state appended after two spaces.
			if (dev.getDeviceAddr().equals(m_strStatusAddr))
				strRow += "  " + SioDevice.getStateString(m_iState);
			m_adapter.add(strRow);
		}
	}
}
