/*
 * Maps a SeekBar's step index onto a persisted int and keeps the summary text in step with it, so
 * the bar counts steps while the stored value stays in real units.
 */
package com.talvovex.noheadsupnougat;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An int setting from min to max in steps of interval, shown with its units. Every change is
 * stored under the key at once, so the service reads it with getInt.
 */
public class SeekBarPreferenceAppCustomSet extends Preference implements SeekBar.OnSeekBarChangeListener {

	private final int mMin, mMax, mInterval;
	private final String mUnits;
	/**
	 * Holds mMin until onSetInitialValue restores a stored value or applies the default.
	 */
	private int mValue;
	/**
	 * Null until the first bind; setValue checks it, so values can be set before any view exists.
	 */
	private TextView mSummary;

	/** From XML: vibration intensity in ms. */
	public SeekBarPreferenceAppCustomSet(Context context, AttributeSet attrs) {
		this(context, attrs, 100, 1500, 100, "ms");
	}

	public SeekBarPreferenceAppCustomSet(Context context, AttributeSet attrs, int min, int max, int interval, String units) {
		super(context, attrs);
		mMin = min;
		mMax = max;
		mInterval = interval;
		mUnits = units;
		mValue = min;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing XML default falls back to mMin.
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// getPersistedInt gets the current value as its fallback, so with nothing stored the value
		// stays at mMin.
		setValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		mSummary = (TextView) view.findViewById(android.R.id.summary);
		mSummary.setText(mValue + " " + mUnits);
		mSummary.setVisibility(View.VISIBLE);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		// The bar counts steps, not units: with the XML constructor, (1500 - 100) / 100 = 14
		// steps.
		seekBar.setMax((mMax - mMin) / mInterval);
		// Integer division rounds down: a stored 250 shows as step (250 - 100) / 100 = 1.
		seekBar.setProgress((mValue - mMin) / mInterval);
		seekBar.setOnSeekBarChangeListener(this);
	}

	private void setValue(int value) {
		mValue = value;
		persistInt(mValue);
		if (mSummary != null) mSummary.setText(mValue + " " + mUnits);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user moves are stored, so the setProgress call in onBindView does not write back;
		// step 4 becomes 100 + 4 * 100 = 500 and is persisted at once.
		if (fromUser) setValue(mMin + progress * mInterval);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
