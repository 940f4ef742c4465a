/*
 * Lists the device's user-installed apps, leaving out system packages and this app itself, and
 * lets the user pick several to back up as APK copies or to uninstall. LoadApps queries and sorts
 * the packages off the UI thread and then installs a fresh ListAdapter, whose rows show an icon,
 * label, size, checkbox and backup marker. Row clicks keep three parallel lists of package names,
 * labels and APK paths in step with the checkboxes, and the Backup and Uninstall buttons work
 * through those lists. The search box narrows the adapter through its filter. A long press hands
 * the package to the detail screen through the application object.
 */
package com.solbenex.appsmanager.back;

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

public class UserAppList extends Fragment 
implements AdapterView.OnItemClickListener{

	/**
	 * Holds the package of the most recent row click; onItemClick uses it in both the add branch
	 * and the remove branch.
	 */
	PackageInfo pi = new PackageInfo();
	Button uninstall;
	Button backup_btn;
	TextView count;
	ListView apps;
	ListAdapter adapter;
	List<PackageInfo> package_list;
	PackageInfo packageInfo;
	PackageManager packageManager;
	boolean all = false;
	boolean select = false;
	TextView selected_tv;
	/**
	 * Tracks the size of pkg_name_l, because it rises and falls in the same click branches that
	 * add and remove entries.
	 */
	int count_apps = 0;
	Button select_all;
	/**
	 * Index i of pkg_name_l, file_name_l and file_path_l describes the same selected app, and the
	 * backup task reads labels and paths in pairs by that index.
	 */
	List<String> pkg_name_l;
	List<String> file_name_l;
	List<String> file_path_l;
	List<String> selectAll;
	/**
	 * Holds the file names of the .apk files found under the backup folder; rows compare their
	 * label against it to decide whether to show the backup marker.
	 */
	List<String> apk_list;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.user_app_list, container, false);
		backup_btn = (Button) view.findViewById(R.id.button_backup_user);
		uninstall = (Button) view.findViewById(R.id.button_uninstall_user);
		count = (TextView) view.findViewById(R.id.apps_count_user);
		selected_tv = (TextView) view.findViewById(R.id.tvSelectedApps_user);

		//Ads
		AdView ads = (AdView) view.findViewById(R.id.Ads2);
		AdRequest.Builder adReq = new AdRequest.Builder();
		AdRequest adRequest = adReq.build();
		ads.loadAd(adRequest);

		EditText search_user_list = (EditText) view.findViewById(R.id.editText1_search_user); 
		apps = (ListView) view.findViewById(R.id.listView1_user);
		// Several apps can be picked at once because picks are tracked by the checkboxes and the
		// selection lists, not by the ListView's own choice state.
		apps.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		packageManager = getActivity().getPackageManager();
        pkg_name_l = new ArrayList<String>();
        file_name_l = new ArrayList<String>();
        file_path_l = new ArrayList<String>();
        selectAll = new ArrayList<String>();
        apk_list = new ArrayList<String>();

        // Starts empty; LoadApps later reassigns this field with the filtered, sorted list.
        package_list = new ArrayList<PackageInfo>();

        // AsyncTask
        new LoadApps().execute("user");

        selected_tv.setText("Selected: " + count_apps);
		apps.setOnItemClickListener(this);
		// With this registration, a long press on a row calls onCreateContextMenu, which opens the
		// detail screen.
		this.registerForContextMenu(apps);
		backup_btn.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// An empty path list means nothing is selected, so no task is started and only a
				// hint is shown.
				if(file_path_l.size()!= 0)
				{
					// The APKs are copied in turn on a worker thread, from copies of the selection
					// lists; the summary dialog follows on the UI thread.
					final List<String> paths = new ArrayList<String>(file_path_l);
					final List<String> names = new ArrayList<String>(file_name_l);
					new AsyncTask<Void, Void, String>() {
						int backuped = 0;

						@Override
						protected String doInBackground(Void... params) {
							String backups = "";
							for(int i = 0; i <paths.size(); i++)
							{
								// Only the apps whose copy succeeded are counted and listed, by the path
								// CreateBackup wrote.
								String backup = CreateBackup(v, paths.get(i), names.get(i), paths.size());
								if (backup != null)
								{
									backups = backups + "\n " + backup;
									backuped++;
								}
							}
							return backups;
						}

						@Override
						protected void onPostExecute(String backups) {
							// The backup folder is rescanned before notifyDataSetChanged so that
							// the rebound rows show the marker for the copies just written.
							load_apk_files(new File(Environment.getExternalStorageDirectory().toString() + "/App Manager Backup"));
							adapter.notifyDataSetChanged();
							show_dialog(backups, backuped);
						}
					}.execute();
				}
				else {
					Toast.makeText(getActivity(), "Please select an item", Toast.LENGTH_SHORT).show();	
				}
			}
			
		}
		);

		//   Button Uninstall
		uninstall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				// For each selected package, onClickuninstall starts a separate delete request,
				// and each one opens the platform's uninstall prompt.
				if(pkg_name_l.size()!=0)
				{
					for(int i = 0; i<pkg_name_l.size(); i++)
				{
					onClickuninstall(arg0, pkg_name_l.get(i));
				}
				adapter.notifyDataSetChanged();	
				}
				else
				{
					Toast.makeText(getActivity(), "Select an item 1st", Toast.LENGTH_SHORT).show();
				}

			}
		});

		//  Search Edit Text Box
		search_user_list.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) 
			{
				// The whole current text is passed on every change, and the filter always searches
				// allPackages, so a result never depends on the previous query.
				adapter.getFilter().filter(cs);

			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) 
			{

			}
			@Override
			public void afterTextChanged(Editable s) 
			{ }
		});
		return view;
		
	}	//    OnCreate View end

	/**
	 * Rebuilds the adapter from every installed package, system ones included, without sorting.
	 * The local list shadows the package_list field, so that field is left unchanged.
	 */
	private void refresh_list()
	{
		List<PackageInfo> package_list1 = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		List<PackageInfo> package_list = new ArrayList<PackageInfo>();
		for (PackageInfo pi : package_list1) {
			package_list.add(pi);

		}
		adapter = new ListAdapter(getActivity(), package_list, packageManager);
		apps.setAdapter(adapter);

	}

	/**
	 * Returns true when the FLAG_SYSTEM bit is set in the app's flags; LoadApps uses this to drop
	 * system apps.
	 */
	private boolean isSystemPackage(PackageInfo pkgInfo) {
	    return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}
	  

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info;
		
		// menuInfo carries the position of the long-pressed row, and getItem resolves it against
		// the adapter's current list, which may be filtered.
		info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Adapter adapter = apps.getAdapter();
		PackageInfo packageInfo = (PackageInfo) adapter.getItem(info.position);
		// The PackageInfo reaches AppDetail through the application object rather than the intent,
		// so this cast needs the app's Application class to be DataApp.
		DataApp appData = (DataApp) getActivity().getApplicationContext();
		appData.setPackageInfo(packageInfo);

		Intent appInfo = new Intent(getActivity().getApplicationContext(),AppDetail.class);
		startActivity(appInfo);
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
	{
		ListAdapter appInfoAdapter = (ListAdapter) parent.getAdapter();
		pi = (PackageInfo) appInfoAdapter.getItem(pos);
		CheckBox cb = (CheckBox) v.findViewById(R.id.checkbox1_user);
		// The click toggles the checkbox first, and its change listener records the new state
		// under the box's tag, so isChecked() below already reads the toggled value.
		cb.performClick();
		
		// When the box is now checked, the app's label, package name and APK path are appended to
		// the three lists.
		if(cb.isChecked())
		{
			file_name_l.add(pi.applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
			pkg_name_l.add(pi.packageName);
			file_path_l.add(pi.applicationInfo.publicSourceDir);
			count_apps ++;
			selected_tv.setText("Selected: "+ count_apps );
		}
		
		else if(!cb.isChecked())
		{
			// The name goes at the package's index, so the three lists stay parallel when two
			// selected apps share a label.
			file_name_l.remove(pkg_name_l.indexOf(pi.packageName));
			pkg_name_l.remove(pi.packageName);
			file_path_l.remove(pi.applicationInfo.publicSourceDir);
			count_apps--;
			selected_tv.setText("Selected: "+ count_apps );
		}
	}
	
	/**
	 * Copies one APK into the backup folder on external storage, naming the copy after the given
	 * label plus ".apk". It returns the written path, or null when opening, creating or copying
	 * fails.
	 */
	public String CreateBackup(View view, String appPath, String fileName, int num) 
	{
		File apkFile = new File(appPath);
		Log.v("file--1", " "+appPath+"----"+fileName);

		try{
			Log.d("file_name--2", " "+fileName );
            File backupDir=new File(Environment.getExternalStorageDirectory().toString()+"/App Manager Backup");
            backupDir.mkdirs();
            // The name comes from the label, so backing up the same app again, or another app with
            // the same label, writes to the same file, and FileOutputStream truncates it first.
            File backupFile=new File(backupDir.getPath() + "/"+fileName+".apk");
            backupFile.createNewFile();

            InputStream in = new FileInputStream(apkFile);
            OutputStream out = new FileOutputStream(backupFile);

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop, and each pass writes only the
            // len bytes actually read, at most 1024.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            System.out.println("File copied..");
            return backupFile.getPath();
        }
        catch(FileNotFoundException ex){
            System.out.println(ex.getMessage() + "(ex1) in the specified directory.");
        }
        
        catch(IOException e){
            System.out.println("ex2"+e.getMessage());
        }
        return null;
	} //  Create Backup End Here

		private void show_dialog(String paths, int num)
		  {
		    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
		            getActivity());
		    // The title shows the success count; for example, num 2 gives "2 App(s) Backuped".
		    alertDialogBuilder.setTitle(num + " App(s) Backuped");
		    // paths holds each backup file's path on a line of its own.
		    alertDialogBuilder.setMessage("File Path : " + paths);
		    alertDialogBuilder
		        .setNegativeButton("Close",new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,int id) {
		                        dialog.cancel();
		                    }
		                });
		 
		    
		    AlertDialog alertDialog = alertDialogBuilder.create();
		    alertDialog.show();
		  }

	public void onClickuninstall(View view, String pname) 
    {
    	// Builds a package-scheme URI, for example package:com.example.app, which tells the DELETE
    	// action which app to remove.
    	Uri uri = Uri.fromParts("package",pname, null);
    	Intent it = new Intent("android.intent.action.DELETE",uri);
    	startActivity(it);
    }

	
	/**
	 * Binds PackageInfo rows and stores checkbox states in mCheckStates_user. packageList is what
	 * the list shows and is swapped by the filter, while the state keys stay tied to allPackages.
	 */
	private class ListAdapter extends BaseAdapter implements Filterable
	{
		class ViewHolder
		{
			TextView apkName;
			TextView size;
			TextView backup;
			CheckBox ck1;
			ImageView img;
		}
		
		Activity context;
		List<PackageInfo> packageList;
		List<PackageInfo> allPackages;
		SparseBooleanArray mCheckStates_user;
		PackageManager packageManager;
		boolean[] itemChecked;
		boolean selected;
		private ItemsFilter mFilter;

		public ArrayList<ClipData.Item> mItems;

		private final Object mLock = new Object();
		public ListAdapter(Activity context, List<PackageInfo> packageList,
				PackageManager packageManager) 
		{
			super();
			this.context = context;
			this.packageList = packageList;
			// Both fields start as the same list; filtering replaces only packageList, so
			// allPackages keeps the full set to search and restore from.
			this.allPackages = packageList;
			this.packageManager = packageManager;
			// Both start empty of checks, so every new adapter begins with no box ticked.
			itemChecked = new boolean[packageList.size()];
			mCheckStates_user = new SparseBooleanArray(packageList.size());
		}

		@Override
		public int getCount() 
		{
			return this.packageList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return this.packageList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
		return 0;
		}
		
		 /**
		  * isChecked, setChecked and toggle read and write the same array that the checkbox
		  * listener fills, and they return false for any key never stored.
		  */
		 public boolean isChecked(int position) {
		        return mCheckStates_user.get(position, false);
		    }

		    public void setChecked(int position, boolean isChecked) {
		        mCheckStates_user.put(position, isChecked);

		    }

		    public void toggle(int position) {
		        setChecked(position, !isChecked(position));
		    }


		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			
			PackageInfo pInfo = (PackageInfo) this.getItem(position);
			
			 // The row for this app's own package is reported as disabled, matched without regard
			 // to case; LoadApps already leaves that package out of the list.
			 return !pInfo.applicationInfo.packageName.equalsIgnoreCase(getActivity().getPackageName());
			//	as the usual return value for any other rows is 'true' so no need to add else

		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			
			// A null convertView means a fresh row: it is inflated, and its child views are cached
			// in a ViewHolder kept as the row's tag. Recycled rows only fetch that holder.
			if (row == null) 
			{
				LayoutInflater inflater = context.getLayoutInflater();
				row = inflater.inflate(R.layout.list_item_user, null);
				holder = new ViewHolder();
				holder.apkName = (TextView) row.findViewById(R.id.textView1_user);

				holder.img = (ImageView) row.findViewById(R.id.imageView1_list_user);
				holder.size = (TextView) row.findViewById(R.id.textView1_size_user);
				holder.backup = (TextView) row.findViewById(R.id.tv_backup_user);
				holder.ck1 = (CheckBox) row.findViewById(R.id.checkbox1_user);
				File backupDir=new File(Environment.getExternalStorageDirectory().toString()+"/App Manager Backup");
				// The backup folder is rescanned when a new row view is inflated and after a
				// backup; recycled rows use the names already collected in apk_list.
				load_apk_files(backupDir);
				row.setTag(holder);
			} else 
			{
				holder = (ViewHolder) row.getTag();
				
				
			}
			final PackageInfo packageInfo = (PackageInfo) this.getItem(position);
			
			Drawable appIcon = packageManager
					.getApplicationIcon(packageInfo.applicationInfo);
			final String appName = packageManager.getApplicationLabel(
					packageInfo.applicationInfo).toString();
			final  File f = new File(packageInfo.applicationInfo.publicSourceDir);	
		    long size =  f.length();
			// Integer division by 1024 comes first, then division by 1024.0. For example,
			// 5,500,000 bytes gives 5371, then 5.245..., which the format below shows as "5.25MB".
			double appsize = size/1024/1024.0;
			// The tag has to be set before setChecked, because a recycled row still carries the
			// listener from its previous binding, and that listener reads its key from the
			// tag. The key is the app's place in the full list, so a filtered list shows and
			// toggles each app's own state.
			int key = allPackages.indexOf(packageInfo);
			holder.ck1.setTag(key);
			holder.ck1.setChecked(mCheckStates_user.get(key, false));
			holder.apkName.setText(appName);
			holder.img.setImageDrawable(appIcon);
			// A match is by file name only, using the same label plus ".apk" that CreateBackup
			// writes.
			if (apk_list.contains(appName+".apk")) 
			{
				holder.backup.setText("[Backuped]");
			}
			else
				holder.backup.setText("");
			
			NumberFormat fr = new DecimalFormat("#0.00");
			holder.size.setText(fr.format(appsize)+"MB");
			// A new listener is attached on every bind, after setChecked, so this binding's
			// listener only sees later changes such as the performClick from onItemClick.
			holder.ck1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	        {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	            {
	                mCheckStates_user.put((Integer) buttonView.getTag(), isChecked);    
	            }
	        });

			return row;
		}
		
		@Override
		public Filter getFilter() 
		{
			// The filter is created on first use and reused for every later search.
			if (mFilter == null) 
			{
				mFilter = new ItemsFilter();
			}

			return mFilter;
		}
		
		private class ItemsFilter extends Filter 
		{
			@Override
			protected FilterResults performFiltering(CharSequence prefix) 
			{
				// Matching is a case-insensitive substring test; for example, the query "map"
				// matches the label "City Map" once both are lowercased.
				String filterString = prefix.toString().toLowerCase();
				FilterResults results = new FilterResults();
				ArrayList<PackageInfo> FilteredList = new ArrayList<PackageInfo>();

				if (mItems == null)
				{
					synchronized (mLock) 
					{
						mItems = new ArrayList<ClipData.Item>();
					}
				}

				// An empty query returns allPackages itself, which restores the full list.
				if (prefix == null || prefix.length() == 0) 
				{
					results.values = allPackages;
					results.count = allPackages.size();
				}

				else 
				{
					for (int i = 0; i < allPackages.size(); i++)
						{
							
							try{
								PackageInfo data = allPackages.get(i);
								
								if (data.applicationInfo.loadLabel(getActivity().getPackageManager()).toString().toLowerCase().contains(filterString))
									{
										FilteredList.add(data);
									}
							}
							catch(Exception e)
							{
								// A package whose label can't be read is reported and skipped, and
								// the loop goes on with the rest.
								Toast.makeText(getActivity(), "exception e"+e.toString(), Toast.LENGTH_SHORT).show();
							}
						}

					results.values = FilteredList;
					results.count = FilteredList.size();

				}
				return results;
			}
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) 
				{
					// Runs on the UI thread, and the total label then counts only the matching
					// apps.
					count.setText("Total Apps: "+ results.count);
					packageList = (List<PackageInfo>) results.values;
					notifyDataSetChanged();
				}
		}
		
		
	}
	/**
	 * Walks dir recursively and appends to apk_list every file name ending in ".apk". listFiles
	 * returns null for a missing or unreadable folder, in which case nothing is added.
	 */
	private void load_apk_files(File dir) 
	{
	    String apkPattern = ".apk";
	    File[] listFile = dir.listFiles();
	    if(listFile != null)
	    {

	    for (int i1 = 0; i1 < listFile.length; i1++)
	    {
	            // if directory call the same method again
	            if (listFile[i1].isDirectory())
	            {
	            	load_apk_files(listFile[i1]);
					
	            } 
	            else 
	            {
	                if (listFile[i1].getName().endsWith(apkPattern))
	                {
	                   apk_list.add(listFile[i1].getName());	
	                
	                }
	            }

	    }
    }	   
	}
	
	/**
	 * Runs the package query off the UI thread behind an indeterminate progress dialog, then
	 * installs a new adapter from the result.
	 */
	private class LoadApps extends AsyncTask<String, Void, List<PackageInfo>>
	{
		private ProgressDialog progress = null;

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(UserAppList.this.getActivity(), "User Apps", "Loading application list...", true);

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}


		@Override
		protected List<PackageInfo> doInBackground(String... params) {
			final List<PackageInfo> package_list1 = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
			package_list = new ArrayList<PackageInfo>();
			for (PackageInfo pi : package_list1) {
				// A package is kept only when it is not a system package and is not this app.
				if(!isSystemPackage(pi) && !pi.applicationInfo.packageName.equalsIgnoreCase(getActivity().getPackageName()))
					package_list.add(pi);

			}
			//compare function for sorting packages
			final  PackageManager PM = getActivity().getPackageManager();
			// Sorts by label with String.compareTo, which is case-sensitive; for example, "Zebra"
			// sorts before "apple" because uppercase letters have lower code points.
			Collections.sort(package_list, new Comparator<PackageInfo>() {
				@Override
				public int compare(PackageInfo arg0, PackageInfo arg1) {
					return arg0.applicationInfo.loadLabel(PM).toString().compareTo(arg1.applicationInfo.loadLabel(PM).toString());
				}
			});

			return package_list;
		}
		@Override
		protected void onPostExecute(List<PackageInfo> result) {

			// Replacing the adapter drops any checkbox states held by the previous one.
			adapter = new ListAdapter(UserAppList.this.getActivity(), result, packageManager);
			// Apps Count
			count.setText("Total Apps: " + result.size());
			apps.setAdapter(adapter);
			progress.dismiss();
		}
	}
}
