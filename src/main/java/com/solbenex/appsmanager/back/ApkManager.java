/*
 * Lists every .apk file found below external storage in a fragment, and lets the user check rows
 * to install or delete those files. onCreateView resets the shared lists and starts LoadApkFiles,
 * whose background scan through load_apk_files fills the parallel name and path lists before
 * onPostExecute attaches a CustomListAdapter2 over them. Row clicks toggle the row's checkbox and
 * keep selected_file and count in step. The install and delete buttons then act on selected_file,
 * and a confirmed delete rescans storage and replaces the adapter. CustomListAdapter renders
 * installed PackageInfo entries in the same row layout.
 */
package com.solbenex.appsmanager.back;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as the list's item-click listener and as the click listener for the install and
 * delete buttons, with onClick dispatching on the clicked view's id.
 */
public class ApkManager extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Read by CustomListAdapter.getView; when true, every row it draws ends up checked whatever
	 * its own flag says.
	 */
	boolean all = false;

	CustomListAdapter2 adapter;
	Button install, delete;
	ListView lv;
	ListView apk_files;
	/**
	 * Filled in step with apk_absolutepath by load_apk_files, so index i of each list names the
	 * same file: this one holds bare file names, the other absolute paths.
	 */
	ArrayList<String> apk_list;
	ArrayList<String> apk_absolutepath;
	TextView total, selected_apps;
	/**
	 * Holds absolute paths, because the list's items are the adapter's path strings; install_apk
	 * and delete_files use them directly as file paths.
	 */
	ArrayList<String> selected_file;
	ImageView ivIcon;
	/**
	 * Mirrors selected_file.size() for the "Selected:" label; onItemClick raises or lowers it
	 * together with adding or removing a path.
	 */
	int count = 0;

	@Override
	public void onStart() {

		super.onStart();

		// Got to assign it's activity i.e, getActivity()
		EasyTracker.getInstance(getActivity()).activityStart(getActivity());
	}

	/**
	 * Stops tracking for the same host activity that onStart registered, so the two calls pair up
	 * over the fragment's visible lifetime.
	 */
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());

	}

	/**
	 * The lists are created here once; each new view empties them before load_apk_files appends
	 * to them.
	 */
	public ApkManager() {

		apk_list = new ArrayList<String>();
		apk_absolutepath = new ArrayList<String>();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.apk_manager, container, false);

		// TAKE WIDGETS REFERENCE
		AdView ads = (AdView) view.findViewById(R.id.Ads);
		AdRequest.Builder adReq = new AdRequest.Builder();
		AdRequest adRequest = adReq.build();

		ads.loadAd(adRequest);

		total = (TextView) view.findViewById(R.id.apps_count_apk);
		selected_apps = (TextView) view.findViewById(R.id.tvSelectedApps_apk);
		install = (Button) view.findViewById(R.id.button_install_apk);
		delete = (Button) view.findViewById(R.id.button_delete_apk);

		selected_file = new ArrayList<String>();
		// A view made again for this fragment scans again from empty lists and no selection.
		apk_list.clear();
		apk_absolutepath.clear();
		count = 0;

		lv = (ListView) view.findViewById(R.id.listView_apkfiles);
		// The scan runs off the UI thread; the list gets an adapter only when onPostExecute runs,
		// so until then it shows no rows.
		new LoadApkFiles().execute("jordan");

		selected_apps.setText("Selected: " + count);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(this);

		// BUTTON INSTAL LISTNER
		install.setOnClickListener(this);
		delete.setOnClickListener(this);

		return view;
	}

	/*** GET THE FILE NAMES IN A DIRECTORY *****/
	public ArrayList<String> GetFiles(String DirectoryPath) {
		// Returns only the names of the direct children, not paths and not recursively; the list
		// is empty when the directory has no entries or cannot be listed.
		ArrayList<String> MyFiles = new ArrayList<String>();
		File f = new File(DirectoryPath);
		// Creates the directory and any missing parents first, so a path that did not exist is
		// listed as an empty directory.
		f.mkdirs();
		File[] files = f.listFiles();
		if (files != null && files.length != 0) {
			for (int i = 0; i < files.length; i++)
				MyFiles.add(files[i].getName());
		}
		return MyFiles;
	}

	/*** CUSTOM LIST ADAPTER *****/
	public class CustomListAdapter extends BaseAdapter {

		Activity context;
		List<PackageInfo> packageList;
		PackageManager packageManager;
		/**
		 * One flag per package, sized once from the list passed in; the checkbox listener writes
		 * it and getView reads it back when the row is drawn again.
		 */
		boolean[] itemChecked;

		public CustomListAdapter(Activity context2,
				List<PackageInfo> packageList_2, PackageManager pm) {
			context = context2;
			packageList = packageList_2;
			packageManager = pm;
			itemChecked = new boolean[packageList_2.size()];
		}

		@Override
		public int getCount() {
			return packageList.size();
		}

		@Override
		public Object getItem(int position) {
			return packageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final ViewHolder holder;
			LayoutInflater inflater = context.getLayoutInflater();

			// Rows are inflated only when no recycled view is offered; the holder caches the child
			// lookups in the view's tag for reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_apkmanager,
						null);

				holder = new ViewHolder();
				holder.apkName = (TextView) convertView
						.findViewById(R.id.textView1_name_apk);
				holder.pkg_name = (TextView) convertView
						.findViewById(R.id.tv_ins_or_not);
				holder.size = (TextView) convertView
						.findViewById(R.id.textView1_size_apk);
				holder.ck1 = (CheckBox) convertView
						.findViewById(R.id.checkbox1_apk);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PackageInfo packageInfo = (PackageInfo) getItem(position);
			Drawable appIcon = packageManager
					.getApplicationIcon(packageInfo.applicationInfo);

			String appName = packageManager.getApplicationLabel(
					packageInfo.applicationInfo).toString();

			String pkgName = packageInfo.applicationInfo.packageName;

			// TAKE APPLICATION SIZE

			File f = new File(packageInfo.applicationInfo.publicSourceDir);
			// Bytes are first divided by 1024 as a long, dropping the remainder, then by 1024.0:
			// 5,500,000 bytes gives 5371 KB, then about 5.245, shown as "5.25MB"; a 900-byte file
			// shows "0.00MB".
			double appsize = ((f.length() / 1024L) / 1024.0);

			// Scales the icon to 140 by 140 pixels and draws it to the left of the label text.
			appIcon.setBounds(0, 0, 140, 140);
			holder.apkName.setCompoundDrawables(appIcon, null, null, null);
			holder.apkName.setCompoundDrawablePadding(10);

			// Net result of the checks below: the box ends checked when all is true or
			// itemChecked[position] is set. For example, with all false and itemChecked[2] true,
			// row 2 shows checked.
			holder.ck1.setChecked(all);
			holder.apkName.setText(appName);
			holder.pkg_name.setText(pkgName);

			NumberFormat fr = new DecimalFormat("#0.00");
			holder.size.setText(fr.format(appsize) + "MB");

			if (all) {

				holder.ck1.setChecked(all);
			} else {

				holder.ck1.setChecked(false);
			}

			if (itemChecked[position]) {
				holder.ck1.setChecked(true);
			} else {
				holder.ck1.setChecked(false);
			}

			if (all) {

				holder.ck1.setChecked(all);
			}

			// Records each toggle under this row's position, so a later getView for the same
			// position restores it.
			holder.ck1
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							if (holder.ck1.isChecked()) {

								itemChecked[position] = true;

							} else {
								itemChecked[position] = false;
							}
						}
					});

			return convertView;
		}

		private class ViewHolder {
			TextView apkName;
			TextView pkg_name;
			TextView size;
			CheckBox ck1;
		}
	}

	/*** END CUSTOM LIST ADAPTER *****/

	private boolean AppIsInstalledOrNot(Context context, PackageManager pm,
			String packageName) {

		boolean isInstalled = false;
		pm.getLaunchIntentForPackage(packageName);

		try {
			// getApplicationInfo throws when no package of that name is installed, leaving the
			// flag false; any other exception also yields false after its trace is printed.
			pm.getApplicationInfo(packageName, 0);
			isInstalled = true;

		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return isInstalled;

	}

	/**
	 * Renders each archive path as a row by parsing the file with getPackageArchiveInfo; checkbox
	 * state lives in mCheckStates, keyed by row position.
	 */
	public class CustomListAdapter2 extends BaseAdapter {

		Activity context;
		ArrayList<String> apkPaths;
		ArrayList<String> apkNames;

		boolean[] itemChecked;

		private final Object mLock = new Object();
		public ArrayList<ClipData.Item> mItems;

		/**
		 * Maps row position to checked state; positions never toggled read as false through the
		 * default passed to get.
		 */
		SparseBooleanArray mCheckStates;

		public CustomListAdapter2(Activity context2, ArrayList<String> apkList,
				ArrayList<String> apkNameList) {
			context = context2;
			// Each construction shown passes apk_absolutepath first, so apkPaths holds absolute
			// paths and getItem hands out a path.
			apkPaths = apkList;
			apkNames = apkNameList;
			itemChecked = new boolean[apkList.size()];
			mCheckStates = new SparseBooleanArray(apkList.size());
		}

		@Override
		public int getCount() {
			return apkPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return apkPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public String getItemValue(int i) {
			return apkPaths.get(i);

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final ViewHolder holder;
			LayoutInflater inflater = context.getLayoutInflater();

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.list_item_apkmanager,
						null);

				holder = new ViewHolder();
				holder.apkName = (TextView) convertView
						.findViewById(R.id.textView1_name_apk);
				holder.img = (ImageView) convertView
						.findViewById(R.id.imageView1_list_apk);
				holder.ins_or_not = (TextView) convertView
						.findViewById(R.id.tv_ins_or_not);
				holder.size = (TextView) convertView
						.findViewById(R.id.textView1_size_apk);
				holder.ck1 = (CheckBox) convertView
						.findViewById(R.id.checkbox1_apk);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Drawable icon = null;
			String name = "";
			String pkgName = "";

			// the tag carries the row position for the check listener
			holder.ck1.setTag(Integer.valueOf(position));
			PackageInfo packageInfo = getActivity().getPackageManager()
					.getPackageArchiveInfo(getItemValue(position),
							PackageManager.GET_ACTIVITIES);
			// Null when the file cannot be parsed as a package; the row then shows no label, icon
			// or size.
			if (packageInfo != null) {

				final ApplicationInfo appInfo = packageInfo.applicationInfo;
				// Pointing both source fields at the archive file lets loadIcon and loadLabel read
				// the resources from that file.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					appInfo.sourceDir = getItemValue(position);
					appInfo.publicSourceDir = getItemValue(position);
				}

				icon = appInfo.loadIcon(getActivity().getPackageManager());
				name = appInfo.loadLabel(getActivity().getPackageManager())
						.toString();
				pkgName = appInfo.packageName;

				holder.apkName.setText(name);
				holder.img.setBackgroundDrawable(icon);
				holder.ins_or_not.setText(pkgName);

				// sourceDir now equals the archive path, so the size is the file's own length,
				// converted the same way as in CustomListAdapter.
				File f = new File(appInfo.sourceDir);
				double appsize = ((f.length() / 1024L) / 1024.0);

				// This overwrites the package name set just above, so the view ends up showing
				// either "[Installed]" or nothing.
				if (AppIsInstalledOrNot(getActivity(), getActivity()
						.getPackageManager(), pkgName)) {
					holder.ins_or_not.setText("[Installed]");
				} else {
					holder.ins_or_not.setText("");
				}

				NumberFormat fr = new DecimalFormat("#0.00");
				holder.size.setText(fr.format(appsize) + "MB");
			} else {
				// A recycled row keeps nothing of the file it showed before.
				holder.apkName.setText(name);
				holder.img.setBackgroundDrawable(icon);
				holder.ins_or_not.setText(pkgName);
				holder.size.setText("");
			}

			// The tag was updated above, so a listener left over from a recycled view
			// writes this same value back under this row's position rather than under the old
			// one.
			holder.ck1.setChecked(mCheckStates.get(position, false));

			holder.ck1
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							mCheckStates.put((Integer) buttonView.getTag(),
									isChecked);
						}
					});
			return convertView;
		}

		private class ViewHolder {
			TextView apkName;
			TextView ins_or_not;
			TextView size;
			CheckBox ck1;
			ImageView img;
		}
	}

	// recursively collects every .apk file below the given directory
	private void load_apk_files(File dir) {

		// The match is case-sensitive: "app.apk" is collected, "APP.APK" is not.
		String apkPattern = ".apk";
		File[] listFile = dir.listFiles();

		if (listFile != null) {
			for (int i = 0; i < listFile.length; i++) {

				// Descends depth-first; listFiles returns null for an unreadable directory, and
				// the null check above then skips it.
				if (listFile[i].isDirectory()) {
					load_apk_files(listFile[i]);

				} else {
					if (listFile[i].getName().endsWith(apkPattern)) {

						// Both lists gain one entry in the same step, keeping their indexes
						// aligned for the adapter and the totals.
						apk_list.add(listFile[i].getName());
						apk_absolutepath.add(listFile[i].getAbsolutePath());

					}
				}

			}
		}
	}

	private void install_apk(String absolute_path_file) {

		// Builds a file URI with the package-archive MIME type so that startActivity hands the
		// file to the system installer.
		File sourceFile = new File(absolute_path_file);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(sourceFile);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");

		startActivity(intent);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is the adapter's absolute path, which is what selected_file stores.
		String itemString = (String) parent.getItemAtPosition(position);

		CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox1_apk);
		// performClick toggles the box and fires the adapter's listener that updates mCheckStates;
		// the new state is read just after.
		cb.performClick();

		// Clicking the same row twice first adds its path and raises count, then removes the path
		// and lowers count back to where it was.
		if (cb.isChecked()) {
			selected_file.add(itemString);
			count++;
			selected_apps.setText("Selected: " + count);
		} else if (!cb.isChecked()) {
			count--;
			selected_apps.setText("Selected: " + count);
			selected_file.remove(itemString);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.button_install_apk:

			if (selected_file.size() != 0) {

				// One installer screen is started per selected path, in selection order.
				for (int i = 0; i < selected_file.size(); i++) {

					install_apk(selected_file.get(i));
				}
			} else {

				Toast.makeText(getActivity(), "Select an item 1st",
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.button_delete_apk:

			// delete apk files
			delete_files();
			break;
		}
	}

	private void delete_files() {

		if (selected_file.size() != 0) {

			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("DELETE");
			alert.setIcon(R.drawable.ic_delete);
			// The list's toString joins the paths in brackets, separated by commas.
			String s = selected_file.toString();
			alert.setMessage("Do you really want \n to Delete these files..\n \n "
					+ s);
			alert.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							boolean deleted = true;
							for (int i = 0; i < selected_file.size(); i++) {

								File file = new File(selected_file.get(i));
								// delete() is called before the && so every file is still
								// attempted after an earlier failure; the flag only becomes false
								// once any delete fails.
								deleted = file.delete() && deleted;

								// Both lists are cleared before the rescan because load_apk_files
								// only appends to them.
								apk_absolutepath.clear();
								apk_list.clear();

								File f = Environment
										.getExternalStorageDirectory();
								load_apk_files(f);

								// The new adapter wraps the refilled lists, and setAdapter makes
								// the list redraw from them.
								adapter = new CustomListAdapter2(getActivity(),
										apk_absolutepath, apk_list);

								adapter.notifyDataSetChanged();
								lv.setAdapter(adapter);
							}

							// The new adapter shows every row unchecked, so the selection is emptied too.
							selected_file.clear();
							count = 0;
							selected_apps.setText("Selected: " + count);
							total.setText("Total Apps: " + apk_list.size());

							// False when any of the deletes failed.
							if (deleted) {
								Toast.makeText(getActivity(),
										"file deleted successfully",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity(),
										"can not delet file", Toast.LENGTH_SHORT)
										.show();
							}
						}
					});

			alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		} else {

			Toast.makeText(getActivity(), "Select an item 1st",
					Toast.LENGTH_SHORT).show();
		}

	}

	private void delete_apk(PackageInfo packageInfo) {

		// ACTION_DELETE on a "package:" URI asks the system to uninstall the installed package
		// with that name.
		Uri uri = Uri.fromParts("package", packageInfo.packageName, null);
		Intent it = new Intent(Intent.ACTION_DELETE, uri);
		startActivity(it);

	}

	private class LoadApkFiles extends AsyncTask<String, Void, ArrayList<String>> {

		// TAKE REF.. OF PROGRESS DIALOUG
		private ProgressDialog progress = null;

		@Override
		protected void onPreExecute() {

			// Shown on the UI thread before the scan starts; onPostExecute dismisses it once the
			// adapter is set.
			progress = ProgressDialog.show(getActivity(),
					"Apk Manager", "Loading backuped application list...");

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {

			super.onProgressUpdate(values);
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {

			// The scan starts at the external storage root, and the method returns the field list
			// itself, so result and apk_absolutepath are the same object.
			File f = Environment.getExternalStorageDirectory();
			load_apk_files(f);
			return apk_absolutepath;

		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {

			adapter = new CustomListAdapter2(getActivity(), result,
					apk_list);
			lv.setAdapter(adapter);
			// The total counts every collected .apk file, taken from the name list, which has the
			// same length as the path list.
			total.setText("Total Apps: " + apk_list.size());
			progress.dismiss();
		}

	}

	private void show_dialog(String s) {

		// s is parsed as the archive's path and is also inserted into the displayed backup path,
		// between the backup folder and ".apk".
		File file = new File(s);
		String filePath = file.getPath();
		Drawable icon = null;
		String name = "";

		PackageInfo packageInfo = getActivity().getPackageManager()
				.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);

		// When the file cannot be parsed, icon stays null and name stays empty, so the dialog
		// shows only the path line.
		if (packageInfo != null) {
			final ApplicationInfo appInfo = packageInfo.applicationInfo;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				appInfo.sourceDir = filePath;
				appInfo.publicSourceDir = filePath;
			}
			icon = appInfo.loadIcon(getActivity().getPackageManager());
			name = "name- "
					+ appInfo.loadLabel(getActivity().getPackageManager())
							.toString() + "\n Package name " + appInfo.packageName + "\n Source" + appInfo.sourceDir;

		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		// Setting Dialog Title
		alertDialogBuilder.setTitle(" App(s) Backuped");

		alertDialogBuilder.setIcon(icon);

		String ss = " "
				+ Environment.getExternalStorageDirectory().toString()
				+ "/App Manager Backup/" + s + ".apk \n\n" + name;

		// Setting Dialog Message
		alertDialogBuilder.setMessage("File Path : " + ss);

		alertDialogBuilder.setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

					}
				});

		// Showing Alert Message
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

}
