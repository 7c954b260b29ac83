package com.talvovex.noheadsupnougat;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

/**
 * The category that the per-app settings XML holds; SettingsApps adds its entries to it.
 */
public class CustomCategory extends PreferenceCategory {

	public CustomCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
