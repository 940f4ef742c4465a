/*
 * Lists the installed apps in a checkable, searchable list and lets the user back up the APKs of
 * the checked apps or ask the system to uninstall them. LoadApps reads and sorts the packages off
 * the UI thread, then installs a ListAdapter. Row clicks toggle the row's check box and keep three
 * parallel selection lists, which the Backup and Uninstall buttons read. Backups are copied on a
 * worker thread into an "App Manager Backup" folder on external storage, and that folder is
 * scanned so rows can be marked as backed up. A long press hands the row's package to the
 * application object and opens the detail screen.
 */
package com.solbenex.appsmanager.back;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The fragment is its own item-click listener, so a row tap goes straight to onItemClick.
 */
public class SystemAppList extends Fragment implements
AdapterView.OnItemClickListener {

	ListView apps;
	PackageManager packageManager;
	PackageInfo packageInfo;
	/**
	 * Holds the package of the most recently tapped row; onItemClick overwrites it on each tap.
	 */
	PackageInfo pi = new PackageInfo();
	ListAdapter adapter;
	EditText search_list;
	Button backup_btn, uninstall, select_all;
	TextView tvCount, selected_tv;
	/**
	 * pkg_name_l, file_name_l and file_path_l are parallel: onItemClick appends one app's package,
	 * label and APK path together, so the same index refers to the same app in each.
	 */
	ArrayList<String> pkg_name_l,file_path;
	/**
	 * file_name_auto collects the label of every installed package in LoadApps; apk_list collects
	 * the bare file names of backups, which the adapter compares against "label.apk".
	 */
	List<String> file_name_l,file_path_l,file_name_auto,apk_list;
	ArrayList<String> selectAll;
	List<PackageInfo> package_list;
	
	/***********    variables    ******************/
	boolean all = false;
	boolean select = false;
	/**
	 * Running count of checked rows shown in selected_tv, raised and lowered only by onItemClick.
	 */
	int count_apps=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		/*************   find view by ID   ********************/
		
		View view = inflater.inflate(R.layout.system_app_list, container, false);
		
		backup_btn = (Button) view.findViewById(R.id.button_backup);
		uninstall = (Button) view.findViewById(R.id.button_uninstall);
		
		tvCount = (TextView) view.findViewById(R.id.apps_count);
		selected_tv = (TextView)view.findViewById(R.id.tvSelectedApps);
		
		AdView ads = (AdView)view.findViewById(R.id.Ads1);
		AdRequest.Builder adReq = new AdRequest.Builder();
		AdRequest adRequest = adReq.build();
		ads.loadAd(adRequest);
		
		search_list = (EditText) view.findViewById(R.id.editText1_search);
		apps = (ListView) view.findViewById(R.id.listView1);
		// Multi-selection is kept in the row check boxes and the selection lists, not in the
		// ListView's choice state.
		apps.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Must be set before LoadApps runs, because its doInBackground reads this field.
		packageManager = getActivity().getPackageManager();
		pkg_name_l = new ArrayList<String>();
		file_name_l = new ArrayList<String>();
		file_path_l = new ArrayList<String>();
		selectAll = new ArrayList<String>();
		
		apk_list = new ArrayList<String>();
		package_list = new ArrayList<PackageInfo>();
		file_name_auto = new ArrayList<String>();
		
		/*****************    initialize List   ****************/
		
		new LoadApps().execute("package_list");
		
		// show selected apps count
		selected_tv.setText("Selected: " + count_apps );
		
		/*****************    enable filter   ****************/
		
		apps.setTextFilterEnabled(true);
		apps.setOnItemClickListener(this);
		// A long press builds a context menu, which onCreateContextMenu uses to open the detail
		// screen instead of showing items.
		registerForContextMenu(apps);

		/*****************  Backup app  ****************/
		backup_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// An empty file_path_l means no row is checked, so only a toast is shown.
				if(file_path_l.size() != 0){
				
				// The copies run on a worker thread, from copies of the selection lists; the
				// summary dialog follows on the UI thread.
				final List<String> paths = new ArrayList<String>(file_path_l);
				final List<String> names = new ArrayList<String>(file_name_l);
				// AsyncTask makes the counter written in doInBackground visible to onPostExecute
				// on the UI thread.
				new AsyncTask<Void, Void, String>() {
					int backuped = 0;

					@Override
					protected String doInBackground(Void... params) {
						String backups = "";
						for (int i = 0; i < paths.size(); i++) {
							// Only the apps whose copy succeeded are counted and listed, by the path
							// CreateBackup wrote.
							String backup = CreateBackup(v, paths.get(i),names.get(i), paths.size());
							if (backup != null) {
								// Each success adds a line, e.g. two backups give "\n /…/A.apk\n
								// /…/B.apk" with backuped at 2.
								backups = backups + "\n " + backup;
								backuped++;
							}
						}
						return backups;
					}

					@Override
					protected void onPostExecute(String backups) {
						// Rescans the backup folder so the rows rebound by notifyDataSetChanged
						// show "[Backuped]" for the new files.
						load_apk_files(new File(Environment.getExternalStorageDirectory().toString() + "/App Manager Backup"));
						adapter.notifyDataSetChanged();
						show_dialog(backups, backuped);
					}
				}.execute();
			}
			else{
				Toast.makeText(getActivity(),"Please select an item" , Toast.LENGTH_SHORT).show();
			}
			}
		});
		/*****************  Uninstall App    ****************/
		uninstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (pkg_name_l.size() != 0) {
					// Each package starts its own system uninstall screen, so several checked apps
					// open several prompts in turn.
					for (int i = 0; i < pkg_name_l.size(); i++) {
					
						onClickuninstall(v, pkg_name_l.get(i));
					}
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getActivity(), "Select an item 1st",	Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		search_list.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The Filter computes matches on a background thread and applies them in
				// publishResults on the UI thread.
				adapter.getFilter().filter(s);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		return view;
	}
	
	private void refresh_list() {

		// Takes every installed package unsorted, this app included, unlike the list loaded by
		// LoadApps.
		List<PackageInfo> package_list1 = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);	
		List<PackageInfo> package_list = new ArrayList<PackageInfo>();

		for (PackageInfo pi : package_list1) {
			package_list.add(pi);
		}
		
		adapter = new ListAdapter(getActivity(), package_list, packageManager);
		apps.setAdapter(adapter);
	}

	private boolean isSystemPackage(PackageInfo pkgInfo) {
        // True when the FLAG_SYSTEM bit is set in the app's flags.
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
   }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		// Since the menu is registered on a ListView, menuInfo carries the long-pressed row's
		// position in the current, possibly filtered, list.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Adapter adapter = apps.getAdapter();
		
		PackageInfo packageInfo = (PackageInfo) adapter.getItem(info.position);
		// The PackageInfo reaches AppDetail through the application object, so the application
		// class must be DataApp or this cast throws.
		DataApp appData = (DataApp) getActivity().getApplicationContext();
		appData.setPackageInfo(packageInfo);
		Intent appInfo = new Intent(getActivity().getApplicationContext(),AppDetail.class);
		
		// No menu items are added; the long press opens the detail screen directly.
		startActivity(appInfo);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		
		ListAdapter appInfoAdapter = (ListAdapter) parent.getAdapter();
		pi = (PackageInfo) appInfoAdapter.getItem(pos);
		CheckBox cb = (CheckBox)v.findViewById(R.id.checkbox1);
		// performClick flips the box and fires its listener, which stores the new state in the
		// adapter's mCheckStates; isChecked below then reads the flipped state.
		cb.performClick();
		
		if (cb.isChecked()) {
			file_name_l.add(pi.applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
			pkg_name_l.add(pi.packageName);
			file_path_l.add(pi.applicationInfo.publicSourceDir);
			
			count_apps++;
			selected_tv.setText("Selected: " + count_apps);
			
		} else if (!cb.isChecked()) {
			
			/*****************   app name remove    ****************/
			// at the package's index, so the lists stay parallel when two apps share a label
			file_name_l.remove(pkg_name_l.indexOf(pi.packageName));
				
			/*****************   package name remove    ****************/
			pkg_name_l.remove(pi.packageName);
			
			// Removes the first equal path string, so a path is dropped even if another entry
			// matches it too.
			file_path_l.remove(pi.applicationInfo.publicSourceDir);

			// The count is kept symmetric with the add branch, one decrement per unchecked row.
			count_apps--;
			selected_tv.setText("Selected: " + count_apps);
		}

	}
	
	/**
	 * Copies the APK at appPath to "<external storage>/App Manager Backup/<fileName>.apk" and
	 * returns that path, or null if any file step throws.
	 */
	public  String CreateBackup(View view, String appPath, String fileName,
			int num) {
		File apkFile = new File(appPath);
		Log.v("file--1"," "+ appPath+"----"+fileName);
		try {
			
			Log.d("file_name--2", " "+fileName);
			File backupDir = new File(Environment.getExternalStorageDirectory()
					.toString() + "/App Manager Backup");
			// mkdirs does nothing when the folder already exists.
			backupDir.mkdirs();

			File backupFile = new File(backupDir.getPath() + "/" + fileName + ".apk");
			// An existing file of the same name is kept, and the FileOutputStream below truncates
			// it, so a new backup replaces the old one.
			backupFile.createNewFile();

			InputStream in = new FileInputStream(apkFile);
			OutputStream out = new FileOutputStream(backupFile);

			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of file; a 2500-byte APK is copied as 1024, 1024 and 452
			// bytes.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			System.out.println("File copied..");
			return backupFile.getPath();
		} catch (FileNotFoundException ex) {
			System.out.println(ex.getMessage() + "(ex1) in the specified directory.");
		} catch (IOException e) {
			System.out.println("ex2" + e.getMessage());

		}
		// Reached only after an exception, telling the caller's loop not to count this app.
		return null;
	}
	
	private void show_dialog(String paths, int num) {
	
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		// set title
		alertDialogBuilder.setTitle(num + " App(s) Backuped");
		
		// set dialog message: paths holds each backup file's path on a line of its own
		alertDialogBuilder.setMessage("File Path : " + paths);
	
		alertDialogBuilder.setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
							}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// The dialog shows the success count in its title and each written path in its message.
		alertDialog.show();
	}

	public void onClickuninstall(View view, String pname) {
		
		// A "package:" URI names the app for ACTION_DELETE, which opens the system's uninstall
		// confirmation rather than removing the app here.
		Uri uri = Uri.fromParts("package", pname, null);
		Intent it = new Intent(Intent.ACTION_DELETE, uri);
		startActivity(it);
		
	}
	/**
	 * Walks dir and all its subfolders, appending the name, not the path, of each file ending in
	 * ".apk"; a null listFiles result, as for a missing folder, adds nothing.
	 */
	private void load_apk_files( File dir) {
		String apkPattern = ".apk";
		
	File[] listFile = dir.listFiles();
	if(listFile != null){
	for(int i=0; i < listFile.length; i++ ){
		if (listFile[i].isDirectory()) {
		load_apk_files(listFile[i]);
	   
	   } else
	   {
	    if (listFile[i].getName().endsWith(apkPattern))
	    	apk_list.add(listFile[i].getName());
	   }
	   
	  }
	 }
	}
		
	/**
	 * Adapter over a filterable view of the loaded packages; packageList is what is shown, while
	 * allPackages keeps the full list and keys the check states.
	 */
	private class ListAdapter extends BaseAdapter implements Filterable {
		Activity context;
		List<PackageInfo> packageList,allPackages;
		PackageManager packageManager;
		boolean itemChecked[];
		/**
		 * Maps an app's index in allPackages to its checked state, so checks survive row recycling
		 * and filtering.
		 */
		SparseBooleanArray mCheckStates;
		boolean selected;

		public ListAdapter(Activity context, List<PackageInfo> packageList,
				PackageManager packageManager) {
			this.context = context;
			this.packageList = packageList;
			// allPackages keeps the full list for the adapter's lifetime; filtering only
			// replaces packageList, so an empty query restores every row.
			this.allPackages = packageList;
			this.packageManager = packageManager;
			itemChecked = new boolean[packageList.size()];

			mCheckStates = new SparseBooleanArray(packageList.size());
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

		public boolean isChecked(int position) {
			return mCheckStates.get(position, false);
		}

		public void setChecked(int position, boolean isChecked) {
			mCheckStates.put(position, isChecked);

		}

		public void toggle(int position) {
			setChecked(position, !isChecked(position));
		}

		/**
		 * Caches a row's child views on the row through its tag, so a recycled row skips the
		 * findViewById calls.
		 */
		class ViewHolder {
			TextView apkName;
			CheckBox ck1;
			TextView size;
			ImageView img;
			TextView backup;
		}

		@SuppressLint("ViewTag")
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = context.getLayoutInflater();
			ViewHolder holder;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.list_item_system, null);
				holder = new ViewHolder();
				holder.apkName = (TextView) convertView.findViewById(R.id.textView1_applist);
				holder.size = (TextView) convertView.findViewById(R.id.textView1_size);
				holder.ck1 = (CheckBox) convertView.findViewById(R.id.checkbox1);

				holder.backup = (TextView) convertView.findViewById(R.id.tv_backup);
				holder.img =  (ImageView) convertView.findViewById(R.id.imageView1_list);

				// The backup folder is scanned when a row view is inflated and after a backup, not
				// when a view is reused.
				File backupDir = new File(Environment.getExternalStorageDirectory().toString() + "/App Manager Backup");
				load_apk_files(backupDir);
			
			convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Position indexes the shown list, which may be a filtered subset of allPackages.
			PackageInfo packageInfo = (PackageInfo) getItem(position);

			Drawable appIcon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
			String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();

			File f = new File(packageInfo.applicationInfo.publicSourceDir);
			// Integer division gives whole kilobytes first: 5,500,000 bytes gives 5371 KB, then
			// 5371 / 1024.0 ≈ 5.245, shown as "5.25MB".
			double appsize = (f.length() / 1024) / 1024.0;

			// The tag is set before setChecked because setChecked fires the listener left on a
			// recycled view, and that listener reads the tag to choose which key to write; set in
			// this order, it writes the current row's own stored state back unchanged. The key is
			// the app's place in the full list, so a filtered list keeps each app's own state.
			int key = allPackages.indexOf(packageInfo);
			holder.ck1.setTag(key);
			holder.ck1.setChecked(mCheckStates.get(key, false));
			holder.img.setBackgroundDrawable(appIcon);
			holder.apkName.setText(appName);

			/******************* check apk file exists or not ***********************/
			
				if (apk_list.contains(appName+ ".apk")) 
				
					holder.backup.setText("[Backuped]");
				
				else 
					holder.backup.setText("");

			NumberFormat fr = new DecimalFormat("#0.00");
			holder.size.setText(fr.format(appsize) + "MB");

			// A fresh listener is set on each bind, replacing the one from the row's previous app.
			holder.ck1
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {

							// Reads the tag at fire time, so the state goes under the key of
							// whichever app the box is bound to now.
							mCheckStates.put((Integer) buttonView.getTag(),
									isChecked);
							
						}
					});
			return convertView;
		}

		/********************* search list ***************************/

		private ItemsFilter mFilter;
		private final Object mLock = new Object();
		public ArrayList<ClipData.Item> mItems;
		@Override
		public Filter getFilter() {
			// Created once and reused, so every search goes through the same ItemsFilter.
			if (mFilter == null) {
				mFilter = new ItemsFilter();
			}
			return mFilter;
		}
		private class ItemsFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				// Both the query and each label are lower-cased, so "cam" matches "Camera".
				String filterString = prefix.toString().toLowerCase();

				FilterResults results = new FilterResults();
				ArrayList<PackageInfo> FilteredList = new ArrayList<PackageInfo>();
				if (mItems == null) {
					synchronized (mLock) {
						mItems = new ArrayList<ClipData.Item>();
					}
				}

				// An empty query restores the full list without scanning any labels.
				if (prefix == null || prefix.length() == 0) {
					results.values = allPackages;
					results.count = allPackages.size();
				} else {
					PackageInfo data;

					// Always searches allPackages, not the current result, so each query starts
					// from every app, e.g. shortening "came" to "cam" finds matches the previous
					// query had dropped.
					for (int i = 0; i < allPackages.size(); i++) {

						try {
							data = allPackages.get(i);
							if (data.applicationInfo
									.loadLabel(getActivity().getPackageManager()).toString()

									.toLowerCase().contains(filterString))
								FilteredList.add(data);
						} catch (Exception e) {
							Toast.makeText(getActivity(),"exception e" + e.toString(),Toast.LENGTH_SHORT).show();
						}
					}
					results.values = FilteredList;
					results.count = FilteredList.size();
				} 
				return results;
			}
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				/******** update the total app count ***********/

				tvCount.setText("Total Apps: " + results.count);
				// Check states are keyed by place in the full list, so they hold across filtering.
				packageList = (List<PackageInfo>) results.values;
				notifyDataSetChanged();
			}
		}
	}
	
	private class LoadApps extends AsyncTask<String, Void , List<PackageInfo>>{
		
		private ProgressDialog progress = null;
		
		@Override
		protected void onPreExecute() {
			
			// Shown before the background work starts and dismissed in onPostExecute once the
			// adapter is in place.
			progress = ProgressDialog.show(getActivity(), "System Apps", "Loading application list...");				
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			
			super.onProgressUpdate(values);
		}
		@Override
		protected List<PackageInfo> doInBackground(String... params) {
			// GET_PERMISSIONS also fills each PackageInfo with the app's permission data.
			List<PackageInfo> package_list1 = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);	
			package_list = new ArrayList<PackageInfo>();
			
			final PackageManager PM = getActivity().getPackageManager();
			
			// skip this app's own package
			for (PackageInfo pi : package_list1) {
				
				// Keeps every package but this app's own, compared without regard to case.
				if(!pi.applicationInfo.packageName.equalsIgnoreCase(getActivity().getPackageName()))	
				     package_list.add(pi);
				// Outside the if, so labels are collected for every package, this app's own
				// included, in unsorted order.
				file_name_auto.add(pi.applicationInfo.loadLabel(PM).toString());
			}
            // sort by app label
			Collections.sort(package_list, new Comparator<PackageInfo>(){
				public int compare(PackageInfo arg0, PackageInfo arg1) {
					// String.compareTo is case-sensitive, so upper-case labels sort before
					// lower-case ones, e.g. "Zoom" before "camera"; labels are reloaded on each
					// comparison.
					return arg0.applicationInfo.loadLabel(PM).toString().compareTo(arg1.applicationInfo.loadLabel(PM).toString());
				}	
			});		
			
			return package_list;
		}
		@Override
		protected void onPostExecute(List<PackageInfo> result) {
		
			// The adapter's allPackages becomes this sorted result, fixing the keys used for check
			// states until a new adapter is built.
			adapter = new ListAdapter(getActivity(), result, packageManager);
			
			tvCount.setText("Total Apps: " + result.size());
			apps.setAdapter(adapter);
			ArrayAdapter<String> adapter2 = 
					new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, file_name_auto);
			// Closes the dialog opened in onPreExecute after the list is ready.
			progress.dismiss();
		}		
	}
}
