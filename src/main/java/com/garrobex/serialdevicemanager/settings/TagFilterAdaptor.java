/*
 * Backs the filter ListView over the shared FilterTagRow list: it draws each row (index, enabled
 * icon, tag, sound title) and runs one edit dialog used both to add (position -1) and to edit a
 * row. Row clicks change the list and report through the TagFilterInterface listener, which
 * persists the change. One dialog is open at a time; dialogShowing, dialogEditText, soundLabel and
 * soundUri hold its state, are set when it opens and are cleared by its buttons. The hosting
 * activity must be TableFiltersSettingsActivity, since the sound label opens its ringtone picker
 * and the result comes back through setSoundUri.
 */
package com.garrobex.serialdevicemanager.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTable;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableManager;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.util.List;

public class TagFilterAdaptor extends ArrayAdapter<FilterTagRow> {
    Activity activity;
    List<FilterTagRow> rows;
    FilterTableManager tableManager;
    /**
     * The sound text view of the open dialog, or null when no dialog is open. The activity reads
     * it, and setSoundUri writes the picked title into it.
     */
    public TextView soundLabel = null;
    /**
     * Guards against opening a second dialog. While it is true, new values go into the existing
     * dialog's field.
     */
    boolean dialogShowing = false;
    EditText dialogEditText;
    /**
     * Sound picked for the open dialog, as a URI string. An empty string means no sound. It is
     * saved into the row on OK and reset by every button.
     */
    String soundUri = "";

    public interface TagFilterInterface {
        void onRowRemoved(FilterTagRow row);

        void onRowUpdated(FilterTagRow row);

        void onRowAdded(FilterTagRow row);

        void onDisableRequested();
    }

    /**
     * Caches a row's views in the view's tag, so recycled views skip findViewById.
     */
    static class ViewHolder {
        private TextView indexText;
        private ImageView filterIcon;
        private TextView epcText;
        private TextView soundText;
        private ImageView deleteIcon;
    }

    public TagFilterAdaptor(Activity consumerDB, List<FilterTagRow> rows, FilterTableManager tableManager, FilterTable table) {
        // Passing the shared list to ArrayAdapter makes the count follow additions and removals
        // made through it.
        super(consumerDB, R.layout.activity_tag_filters_settings_sdm, rows);
        this.activity = consumerDB;
        this.rows = rows;
        this.tableManager = tableManager;
    }

    TagFilterInterface listener = null;

    public void setListener(TagFilterInterface listener) {
        this.listener = listener;
    }

    /**
     * Click listeners are set again on every bind, because a recycled view may now show a
     * different position. Each lambda captures the position it was bound with.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.row_filter_item_sdm, parent, false);
            holder = new ViewHolder();
            holder.indexText = rowView.findViewById(R.id.TVN);
            holder.filterIcon = rowView.findViewById(R.id.IVfilter);
            holder.epcText = rowView.findViewById(R.id.ET_EPC);
            holder.deleteIcon = rowView.findViewById(R.id.IVdel);
            holder.soundText = rowView.findViewById(R.id.tv_tag_sound);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Toggles the row's enabled flag, writes the row back and reports it as updated. The owner
        // then saves it and redraws the icon.
        holder.filterIcon.setOnClickListener(v -> {
            FilterTagRow row = rows.get(position);
            row.setEnabled(!row.isEnabled());
            SdmHandler.gLogger.putt("OnClick.Filter pos:%d Enable:%B  EPC:%s\n", position,
                    row.isEnabled(), row.getEpc());
            rows.set(position, row);
            listener.onRowUpdated(row);
        });
        View.OnClickListener onEditTextClickListener
                = v -> {
            FilterTagRow row = rows.get(position);
            showEditDialog(position,
                    row.getEpc(), row.getSound(), row.isEnabled());
        };
        holder.epcText.setOnClickListener(onEditTextClickListener);
        holder.soundText.setOnClickListener(onEditTextClickListener);
        // The bounds check drops clicks whose captured position is past the end of a list that has
        // shrunk. The listener is told first, then the row leaves the shared list.
        holder.deleteIcon.setOnClickListener(v -> {
            if (position >= 0 && position < rows.size()) {
                FilterTagRow row = rows.get(position);
                SdmHandler.gLogger.putt("OnClick.Remove pos:%d Enable:%B  EPC:%s\n", position,
                        row.isEnabled(), row.getEpc());
                listener.onRowRemoved(row);
                rows.remove(position);
            }
        });
        FilterTagRow row = rows.get(position);
        // Shown 1-based: position 0 reads "1".
        holder.indexText.setText(String.format("%s", position + 1));
        if (row.isEnabled()) {
            holder.filterIcon.setImageResource(R.drawable.ic_filter);
        } else {
            holder.filterIcon.setImageResource(R.drawable.ic_filter_off);
        }
        holder.epcText.setText("Tag:" + row.getEpc());
        holder.deleteIcon.setImageResource(R.drawable.ic_remove_circle);
        // A null sound is replaced by an empty string in the row itself, so the length test below
        // and later dialogs can use it safely.
        if (row.getSound() == null)
            row.setSound("");
        if (row.getSound().length() > 0) {
            Uri uri = Uri.parse(row.getSound());
            Ringtone r = RingtoneManager
                    .getRingtone(activity.getApplicationContext(), uri);
            String title = r.getTitle(activity.getApplicationContext());
            holder.soundText.setText("Sound:" + title);
        } else
            holder.soundText.setText("");
        return rowView;
    }

    public List<FilterTagRow> getRows() {
        return rows;
    }

    /**
     * Keeps the URI string for the next OK and shows its ringtone title on the open dialog. When
     * no dialog is open, the label is null and only the string is kept.
     */
    public void setSoundUri(Uri uri) {
        this.soundUri = uri.toString();
        Ringtone r = RingtoneManager
                .getRingtone(activity.getApplicationContext(), uri);
        String title = r.getTitle(activity.getApplicationContext());
        if (this.soundLabel != null)
            this.soundLabel.setText(title);
    }

    /**
     * A position of -1 means adding a new row. Any position of 0 or more edits that row. A new tag
     * that is already in any filter table is refused with a toast before any dialog opens.
     */
    public void showEditDialog(final int rowPosition, final String epc, final String sound,
                               final boolean enabled) {
        if (rowPosition == -1) {
            if (tableManager.containsTag(epc) == true) {
                showToast(String.format("'%s' is already in filter tables", epc), null);
                return;
            }
        }
        // For example, a second scan while a blank dialog is open fills that dialog instead of
        // stacking another one.
        if (this.dialogShowing) {
            // an open dialog only takes the new value while its field is still empty
            if (this.dialogEditText != null && this.dialogEditText.getText().toString().length() != 0)
                return;
            assert this.dialogEditText != null;
            this.dialogEditText.setText(epc);
        } else {
            this.dialogShowing = true;
            // Null arguments become empty strings, so the field and sound lookup below never see
            // null.
            final String tagEPC = (epc != null) ? epc : "";
            String tagSound = (sound != null) ? sound : "";
            SdmHandler.gLogger.putt("TagFilterAdaptor.showAlertEgit[position: %d] %s, %s, %B\n", rowPosition, tagEPC, tagSound, enabled);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setCancelable(false);
            LayoutInflater inflater = this.activity.getLayoutInflater();
            LinearLayout dialogLay = (LinearLayout) inflater.inflate(R.layout.filter_edit_dialog, null);
            builder.setView(dialogLay);
            // The dismiss listener is only installed from API 17. Each button also clears the same
            // state itself.
            if (Build.VERSION.SDK_INT >= 17)
                builder.setOnDismissListener(dialog -> {
                    this.dialogShowing = false;
                    this.dialogEditText = null;
                    this.soundLabel = null;
                    this.soundUri = "";
                });
            final TextView labelView = dialogLay.findViewById(R.id.tv_tag_sound_label);
            final EditText editText = dialogLay.findViewById(R.id.et_tag_value);
            this.dialogEditText = editText;
            final TextView dialogValueSound = dialogLay.findViewById(R.id.tv_tag_value_sound);
            final CheckBox enabledCheckBox = dialogLay.findViewById(R.id.chb_enabled);
            // Typed tags are forced to capitals, and OK upper-cases the value again before
            // checking it.
            editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            enabledCheckBox.setChecked(enabled);
            editText.setText(tagEPC);
            String title = "";
            this.soundUri = tagSound;
            if (tagSound.length() > 0) {
                Uri uri = Uri.parse(tagSound);
                Ringtone r = RingtoneManager
                        .getRingtone(activity.getApplicationContext(), uri);
                title = r.getTitle(activity.getApplicationContext());
            }
            dialogValueSound.setText(title);
            this.soundLabel = dialogValueSound;
            // The cast ties this adaptor to TableFiltersSettingsActivity, which starts the picker.
            // Its result reaches setSoundUri.
            View.OnClickListener onClickSound = v -> ((TableFiltersSettingsActivity) this.activity).pickRingtone();
            dialogValueSound.setOnClickListener(onClickSound);
            labelView.setOnClickListener(onClickSound);
            //Add action buttons
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setNeutralButton("Disable", null);
            // A blank value closes without a change. When adding, a value already in any table is
            // refused. Otherwise a new row with the picked sound and checkbox state is appended
            // and reported. When editing, the row at rowPosition gets the new tag text, sound and
            // enabled flag and is reported as updated.
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                this.dialogShowing = false;
                this.soundLabel = null;
                String value = this.dialogEditText != null ? this.dialogEditText.getText().toString().toUpperCase() : "";
                if (value.length() == 0) {
                    this.soundUri = "";
                    this.dialogEditText = null;
                    return;
                }
                if (rowPosition == -1) {
                    if (tableManager.containsTag(value) == true) {
                        showToast(String.format("'%s' is already in filter tables", value), null);
                        this.soundUri = "";
                        this.dialogEditText = null;
                        return;
                    }
                    FilterTagRow row = new FilterTagRow(value, this.soundUri, enabledCheckBox.isChecked());
                    rows.add(row);
                    listener.onRowAdded(row);
                } else if (rowPosition >= 0) {
                    FilterTagRow row = rows.get(rowPosition);
                    row.setEnabled(enabledCheckBox.isChecked());
                    row.setEpc(editText.getText().toString());
                    row.setSound(this.soundUri);
                    rows.set(rowPosition, row);
                    listener.onRowUpdated(row);
                }
                this.soundUri = "";
                this.dialogEditText = null;
            });
            // Cancel only clears the dialog state; the rows stay unchanged.
            builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
                this.soundLabel = null;
                this.dialogShowing = false;
                this.soundUri = "";
                this.dialogEditText = null;
            });
            // Clears the dialog state and asks the owner to stop collecting scanned tags.
            builder.setNeutralButton("Disable", (dialogInterface, i) -> {
                this.soundLabel = null;
                this.dialogShowing = false;
                this.soundUri = "";
                this.dialogEditText = null;
                listener.onDisableRequested();
            });
            builder.show();
        }
    }

    /**
     * Shows the text as a long toast.
     */
    public void showToast(String text, String title) {
        ToastSdm.toastInfo(activity, text, Toast.LENGTH_LONG);
    }
}
