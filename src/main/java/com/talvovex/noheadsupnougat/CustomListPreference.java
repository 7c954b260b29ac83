/*
 * A ListPreference that layout XML can inflate by this class name; it adds no behaviour.
 */
package com.talvovex.noheadsupnougat;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CustomListPreference extends ListPreference {

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
