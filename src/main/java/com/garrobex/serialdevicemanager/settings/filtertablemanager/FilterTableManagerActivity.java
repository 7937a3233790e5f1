/*
 * Lists every filter table with its name, mode label, tag count and an OFF mark when it is
 * inactive. The list is rebuilt in onResume and again after each dialog action. The tables field
 * and the adapter lines share the same order, and the click handlers index the field by row
 * position, so both are replaced together in refreshList.
 */
package com.garrobex.serialdevicemanager.settings.filtertablemanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.settings.TableFiltersSettingsActivity;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

import java.util.ArrayList;

/**
 * The list of filter tables. A tap edits a table's tags (TableFiltersSettingsActivity, extra
 * "edit_table"), the button creates one ("create_table"), a long press turns a table on or off or
 * deletes it.
 */
public class FilterTableManagerActivity extends MainBroadcastActivity {
    ListView listView;
    /**
     * Holds the tables in the same order as the list rows and is replaced on every refresh, so
     * position N of the list is always tables.get(N).
     */
    ArrayList<FilterTable> tables = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_table_manager_sdm);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);
        listView = (ListView) findViewById(R.id.lv_filter_tables);
        TextView emptyTV = (TextView) findViewById(android.R.id.empty);
        emptyTV.setText(R.string.tap_plus_to_add_table_sdm);
        listView.setEmptyView(emptyTV);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, TableFiltersSettingsActivity.class);
            // The editor is told which table to open only by its name.
            intent.putExtra("edit_table", tables.get(position).getName());
            startActivity(intent);
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            showTableDialog(tables.get(position));
            return true;
        });
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add_table);
        fab.setOnClickListener(view -> {
            Intent intent = new Intent(this, TableFiltersSettingsActivity.class);
            // No table is passed in create mode. Any table the editor stores appears here when
            // this screen resumes.
            intent.putExtra("create_table", true);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume, not only in onCreate, picks up tables added or changed in
        // the editor.
        refreshList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshList() {
        FilterTableManager manager = FilterTableManager.getInstance(this);
        tables = manager.getTables();
        ArrayList<String> lines = new ArrayList<>();
        for (FilterTable table : tables) {
            // Each row takes two lines. An inactive table "Dock" with three tags reads "Dock",
            // then its mode label followed by ", 3 tags, OFF". A null mode leaves the label empty.
            // Counting the tags costs one database read per table.
            lines.add(String.format("%s\n%s, %d tags%s", table.getName(),
                    table.getMode() != null ? FilterMode.labelOf(table.getMode().code) : "",
                    manager.getTableRows(table.getName()).size(), table.isActive() ? "" : ", OFF"));
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }

    private void showTableDialog(FilterTable table) {
        // Index 0 toggles the table and index 1 deletes it, matching the which values checked in
        // the handler.
        String[] items = {table.isActive() ? "Turn off" : "Turn on", "Delete"};
        new AlertDialog.Builder(this)
                .setTitle(table.getName())
                .setItems(items, (dialog, which) -> {
                    SdmHandler.gLogger.putt("FilterTableManagerActivity.showTableDialog %s %d\n", table.getName(), which);
                    if (which == 0) {
                        // The flipped state is stored through saveTable, which updates the
                        // existing table because its name is already present.
                        table.setActive(!table.isActive());
                        FilterTableManager.getInstance(this).saveTable(table);
                    } else {
                        FilterTableManager.getInstance(this).removeTable(table.getName());
                    }
                    // Rereads the tables from the database so the rows and the tables field
                    // reflect the change.
                    refreshList();
                })
                .show();
    }
}
