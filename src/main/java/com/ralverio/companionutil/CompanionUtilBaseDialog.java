package com.ralverio.companionutil;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public abstract class CompanionUtilBaseDialog extends Dialog {

	public CompanionUtilBaseDialog(Context context, int theme) {
		super(context, theme);
		// The no-title feature must be requested before any content view is set, so it stays in
		// the constructor.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	// Resources are looked up by name at runtime instead of through R.
	public int R_layout(String filename) {
		return CompanionUtilResource.getResourceId(getContext(), "layout", filename);
	}

	public int R_id(String filename) {
		return CompanionUtilResource.getResourceId(getContext(), "id", filename);
	}
}
