/*
 * Base list screen that, on creation, gives the shared image manager the application context and
 * offers helpers that resolve layout, id and string resource ids through CompanionUtilResource.
 */
package com.ralverio.companionutil;

import android.app.ListActivity;
import android.os.Bundle;

public abstract class CompanionUtilBaseListActivity extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context lets the enum singleton keep its context without holding this
		// activity.
		CompanionUtilCustomImageViewManager.INSTANCE.initialize(this.getApplicationContext());
	}

	// Resources are looked up by name at runtime instead of through R.
	public int R_layout(String filename) {
		return CompanionUtilResource.getResourceId(this, "layout", filename);
	}

	public int R_id(String filename) {
		return CompanionUtilResource.getResourceId(this, "id", filename);
	}

	public int R_string(String filename) {
		return CompanionUtilResource.getResourceId(this, "string", filename);
	}
}
