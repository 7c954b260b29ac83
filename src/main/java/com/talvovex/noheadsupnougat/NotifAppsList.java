/*
 * Lists launchable apps, each row showing whether it has custom settings, and opens a per-app
 * settings screen on tap. onCreate shows a loading dialog and runs refreshApps in the background.
 * refreshApps queries and sorts the launcher activities, then fills four parallel lists on the UI
 * thread and gives the adapter the package names. The adapter reads all four lists by row
 * position, so they must stay the same length and order. A tap records the row in currPos; when
 * the screen resumes, onResume rereads that row's preference and refreshes its label. blockMode
 * chooses between the "_customAll" and "_customSingle" preference keys.
 */
package com.talvovex.noheadsupnougat;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotifAppsList extends ListActivity {
	SharedPreferences myPreference;
	SharedPreferences.Editor editor;
	Context mContext;
	Boolean isSystem = false;
	final Handler handler = new Handler();
	public static final String EXCLUDE_LIST = "exclude_list";
	private static final int SDK_NUMBER = Build.VERSION.SDK_INT;

	private static final int MENU_DELETE = 0;
	String exType;
	/**
	 * Read from the intent extra "Type": 0 reads "_customAll" keys and 1 reads "_customSingle"
	 * keys; any other value leaves every row showing the default label.
	 */
	int blockMode = 0;
	String soundPkg = null;
	/**
	 * Sentinel meaning no row has been opened yet; onResume skips its refresh while it holds this
	 * value.
	 */
	int currPos = 9999999;

	private ArrayList<ComponentName> appsExclude = null;
	private boolean mSaved;
	private PackageManager mPackageManager;
	private AppsAdapter mAppsAdapter;
	private ArrayList<String> packageName = null;
	private ArrayList<String> appLabel = null;
	private ArrayList<Drawable> iconItems = null;
	/**
	 * Per-row label text, either the default or the custom string, index-aligned with packageName,
	 * appLabel and iconItems.
	 */
	private ArrayList<String> appCustom = null;
	Boolean items = true;
	AlertDialog progress;

	String appsFav2, appsExcl;
	int listitem, limit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.pref_select)); // Set title
		setContentView(R.layout.exclude_list);
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		editor = myPreference.edit();

		exType = this.getIntent().getStringExtra(Intent.EXTRA_TITLE);
		blockMode = this.getIntent().getIntExtra("Type",0);
		mPackageManager = getPackageManager();
		mAppsAdapter = new AppsAdapter(this, R.layout.notify_list_item);
		mAppsAdapter.setNotifyOnChange(true);
		setListAdapter(mAppsAdapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Loading apps:");
		builder.setMessage("Please wait while loading...");
		builder.setCancelable(true);
		progress = builder.create();
		// Dismissed by refreshApps once the rows are built, or earlier by onPause or
		// onBackPressed.
		progress.show();
		AsyncTask<Void, Void, Void> refreshAppsTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// The package query runs off the main thread; refreshApps then posts the list
				// building back to the UI thread.
				refreshApps();
				return null;
			}
		};
		refreshAppsTask.execute(null, null, null);

	}
	@Override
	public void onPause(){
		super.onPause();
		if (progress != null) progress.dismiss();
	}
	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs on first start, before the lists exist; the sentinel check prevents
		// indexing packageName then.
		if (currPos != 9999999) {
			String def = getResources().getString(R.string.defaultVal);
			String cus = getResources().getString(R.string.pref_app_custom);
			Boolean custom = false;

			if (blockMode == 0) custom = myPreference.getBoolean(packageName.get(currPos) + "_customAll",false);
			else if (blockMode == 1) custom = myPreference.getBoolean(packageName.get(currPos) + "_customSingle",false);



			String name;
			if (custom) name = cus;
			else name = def;
			// Removing and re-adding at the same index changes only this row's label and keeps
			// every other position aligned.
			appCustom.remove(currPos);
			appCustom.add(currPos, name);
			mAppsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		if (progress != null) progress.dismiss();
		finish();
	}


	private void delete() {
		for (int i = 0; i < getListView().getCount(); i++) {
			getListView().setItemChecked(i, false);
		}
		mSaved = false;
	}

	private void all() {
		for (int i = 0; i < getListView().getCount(); i++) {
			getListView().setItemChecked(i, true);
		}
		mSaved = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		boolean result = super.onMenuItemSelected(featureId, item);
		
		// The action-bar home button closes the screen.
		if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
		}
		
		return result;
	}
	/**
	 * The dialog cannot be dismissed by back or an outside tap; the positive button opens the pro
	 * store page through Helper.goPro.
	 */
	private void showDlg() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.d_info));
		builder.setMessage(getString(R.string.pro));
		builder.setPositiveButton(getString(R.string.pro_now), new OkOnClickListener());
		builder.setNegativeButton(android.R.string.ok, new CancelOnClickListener());
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	final class OkOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(final DialogInterface dialog, final int which) {
			Helper.goPro(NotifAppsList.this);
			dialog.dismiss();
		}
	}

	final class CancelOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(final DialogInterface dialog, final int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Fresh lists are assigned before the query, and sorting by display name puts the rows in
	 * alphabetical order.
	 */
	private void refreshApps() {
		appLabel = new ArrayList<String>();
		appCustom = new ArrayList<String>();
		packageName = new ArrayList<String>();
		iconItems = new ArrayList<Drawable>();
		try {

			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			final List<ResolveInfo> apps = mPackageManager.queryIntentActivities(mainIntent, 0);
				
			Collections.sort(apps, new ResolveInfo.DisplayNameComparator(mPackageManager));
				
			// The lists are filled on the UI thread, where getView also reads them.
			runOnUiThread(new Runnable() {
				
				public void run() {
					String def = getResources().getString(R.string.defaultVal);
					String cus = getResources().getString(R.string.pref_app_custom);
						for(final ResolveInfo app : apps) {
							Boolean custom = false;

							if (blockMode == 0) custom = myPreference.getBoolean(app.activityInfo.packageName + "_customAll",false);
							else if (blockMode == 1) custom = myPreference.getBoolean(app.activityInfo.packageName + "_customSingle",false);



							// The custom flag for this package and mode picks the row's label.
							if (custom) appCustom.add(cus);
							else appCustom.add(def);





							appLabel.add(app.loadLabel(mPackageManager).toString());
							packageName.add(app.activityInfo.packageName);
							iconItems.add(app.loadIcon(mPackageManager));
						}
						// The System apps row is inserted at index 0 in every list, under the key
						// prefix "com.talvovex.system".
						if (blockMode == 0) {// prepend a "System apps" entry
						Boolean custom = false;
						if (blockMode == 0) custom = myPreference.getBoolean("com.talvovex.system_customAll",false);
						else if (blockMode == 1) custom = myPreference.getBoolean("com.talvovex.system_customSingle",false);
						if (custom) appCustom.add(0, cus);
						else appCustom.add(0, def);

						appLabel.add(0, "System apps");
						packageName.add(0, "com.talvovex.system");
						try {
							// The settings app's icon marks the system row; if that package is
							// absent, the app's own launcher icon is used instead.
							iconItems.add(0, mPackageManager.getApplicationIcon("com.android.settings"));
						} catch (PackageManager.NameNotFoundException e) {
							iconItems.add(0, getResources().getDrawable(R.drawable.ic_launcher));
						}
					}
					// The adapter holds only package names, and getView looks up label, icon and
					// custom text by the same position. Clearing first stops a repeat refresh from
					// appending duplicates.
					mAppsAdapter.clear();
					mAppsAdapter.addAll(packageName);
					progress.dismiss(); 
				}
			});
		} catch(Exception e) {
			// A failure in the query or sort is reported with a toast posted to the main thread.
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "Android crashed, too many apps installed?", Toast.LENGTH_LONG).show();
				}
			});
			e.printStackTrace();
		}
	}

	/**
	 * Item ids are row positions, and hasStableIds reports them as stable.
	 */
	private class AppsAdapter extends ArrayAdapter<String> {
		private final LayoutInflater mInflater;
		
		public AppsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
			// Sets the activity's mContext, which the row listeners use to start screens and show
			// toasts.
			mContext = context;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			String item = getItem(position);
			View v = convertView;

			if (v == null) {
				v = mInflater.inflate(R.layout.notify_list_item, parent, false);
			}

			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView sound = (TextView) v.findViewById(R.id.sound);

			icon.setImageDrawable(iconItems.get(position));
			title.setText(appLabel.get(position));
			sound.setText(appCustom.get(position));
			// The row view is tagged with its package name.
			v.setTag(packageName.get(position));
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Remembers the row so onResume can refresh its label after SettingsApps
					// returns. The result itself is not inspected, since onActivityResult only
					// calls super.
					currPos = position;
					Intent intent = new Intent(mContext, SettingsApps.class);
					intent.putExtra(Intent.EXTRA_TITLE, packageName.get(position));
					intent.putExtra(Intent.EXTRA_TEXT, appLabel.get(position));
					intent.putExtra("Type", blockMode);
					// SettingsApps receives the package name, the label and the current mode under
					// "Type".
					startActivityForResult(intent, 10);
				}
			});

			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view)
				{
					// Shows the package name briefly. Returning true consumes the long press, so
					// the click listener does not also fire.
					currPos = position;
					Toast.makeText(mContext, packageName.get(position), Toast.LENGTH_SHORT).show();
					return true;
				}

				private void startActivityforResult(Intent intent, int i) {
					
				}
			});

			return v;
		}

	}
}
