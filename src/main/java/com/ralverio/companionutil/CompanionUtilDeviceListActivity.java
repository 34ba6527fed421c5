/*
 * Builds one row per console from two parallel arrays, the name and a localized on or standby
 * label, and returns the position of the row the user taps so the caller can map it back to its
 * own list.
 */
package com.ralverio.companionutil;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The consoles that answered the search, by name and state; returns the position of the one
 * the user picks.
 */
public class CompanionUtilDeviceListActivity extends CompanionUtilBaseListActivity {
	/**
	 * The names and standby arrays are read by the same index, so they must be the same length.
	 */
	static final String EXTRA_NAMES = "com.ralverio.companionutil.extra.NAMES";
	static final String EXTRA_STANDBY = "com.ralverio.companionutil.extra.STANDBY";
	static final String EXTRA_POSITION = "com.ralverio.companionutil.extra.POSITION";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout, string and view ids are looked up by name through the base class's helpers.
		setContentView(R_layout("companionutil_layout_activity_device_list"));

		String[] names = getIntent().getStringArrayExtra(EXTRA_NAMES);
		boolean[] standby = getIntent().getBooleanArrayExtra(EXTRA_STANDBY);
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < names.length; i++) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", names[i]);
			// Each true flag shows the standby text, and each false flag the on text.
			row.put("state", getString(R_string(standby[i] ? "companionutil_string_standby" : "companionutil_string_on")));
			rows.add(row);
		}
		setListAdapter(new SimpleAdapter(this, rows, R_layout("companionutil_layout_device_list_item"),
				new String[] { "name", "state" },
				new int[] { R_id("com_ralverio_companionutil_id_device_name"), R_id("com_ralverio_companionutil_id_device_state") }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row position equals the index in the names array the caller sent.
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_POSITION, position));
		finish();
	}
}
