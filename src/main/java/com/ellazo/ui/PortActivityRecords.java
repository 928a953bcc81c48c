/*
 * Lists recorded audio and video files, newest first, opens them, and lets the user select several
 * files to delete or share. onCreate takes the path list from the "sdfaf" extra, or scans
 * FileUtils.getRecordDir when that extra is absent. collectRecordItems then wraps the matching
 * paths in CheckableHolder items, and RecordFileAdapter shows them. The ListView's choice mode
 * also serves as the selection-mode flag: a long click switches to CHOICE_MODE_MULTIPLE, and
 * exitSelectMode leaves it and clears every check. listRecordPaths and openRecordFiles are static
 * and need no instance.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.R;

import app.list.RecordFileAdapter;
import app.net.CheckableHolder;
import app.net.CheckableUtils;
import app.net.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class PortActivityRecords extends EllaZoBaseActivity implements View.OnClickListener,
	AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{

	/**
	 * This is the adapter's backing list, edited in place and followed by notifyDataSetChanged, so
	 * it must stay the same list object.
	 */
	ArrayList<CheckableHolder<File>> items = new ArrayList<CheckableHolder<File>>();
	/**
	 * Holds the paths from the "sdfaf" extra, or from a scan of the record directory when the
	 * extra is missing.
	 */
	ArrayList<String> filePaths;
	RecordFileAdapter adapter = null;
	ListView listView;
	Toolbar toolbar = null;

	/**
	 * 根据路径名列表，筛选文件列表
	 * @param list
	 * @param filePaths
	 */
	private void collectRecordItems(ArrayList<CheckableHolder<File>> list,ArrayList<String> filePaths) {
		// A null list makes the method do nothing; filePaths itself must be non-null.
		if(list != null){
			File f;
			String path;
			for(int i=0;i<filePaths.size();i++){
				path = filePaths.get(i);
				f=null;
				try {
					f = new File(path);
				} catch (Exception e) {
				}
				// Directories and any other suffix are dropped; paths ending in "avi" or ".mp4"
				// take one branch and ".wav" or ".mp3" the other, but both add the same holder,
				// e.g. [a.txt, b.mp3] keeps only b.mp3.
				if(!f.isDirectory()){
					if(path.endsWith("avi") || path.endsWith(".mp4")){
						list.add(new CheckableHolder<File>(f));
					}else if(path.endsWith(".wav") || path.endsWith(".mp3")){
						list.add(new CheckableHolder<File>(f));
					}
				}
			}
			// newest first
			Collections.sort(list, new Comparator<CheckableHolder<File>>() {
				@Override
				public int compare(CheckableHolder<File> a,
						CheckableHolder<File> b) {
					File f0 = a.getValue();
					File f1 = b.getValue();
					// A holder with a null file compares equal to every other, so the stable sort
					// leaves it where it was.
					if(f0 != null && f1 != null){
						// Newer files sort first; equal times compare as equal.
						return Long.compare(f1.lastModified(), f0.lastModified());
					}
					return 0;
				}
			});
		}
	}

	/**
	 * Scans one directory level and returns the absolute paths of its audio and video files,
	 * newest first. A missing or unreadable directory (listFiles gives null) or any exception
	 * yields an empty list, never null.
	 */
	public static ArrayList<String> listRecordPaths(String target){
		ArrayList<String> filePaths = new ArrayList<String>();
		try {
			File[] files=new File(target).listFiles();
			if(files!=null){
				// newest first
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						return Long.compare(b.lastModified(), a.lastModified());
					}
				});
				String path;
				for(int i=0;i<files.length;i++){
					path = files[i].getAbsolutePath();
					if(!files[i].isDirectory()){
						if(path.endsWith("avi") || path.endsWith(".mp4")){
							filePaths.add(path);
						}else if(path.endsWith(".mp3") || path.endsWith(".wav")){
							filePaths.add(path);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return filePaths;
	}

	/**
	 * Dispatches by count. One audio path opens PortActivityRecordPlayer with the list as
	 * "play_set" and index 0. One video path goes to an external ACTION_VIEW viewer. Several paths
	 * restart this activity with them as "sdfaf". An empty list shows a toast.
	 */
	public static void openRecordFiles(Activity activity,ArrayList<String> filePathList){
		if(filePathList.size() == 1){
			String f = filePathList.get(0);
			if(f!=null && f.endsWith(".wav") || f.endsWith(".mp3")){
				Intent intent = new Intent(activity,PortActivityRecordPlayer.class);
				intent.putExtra("play_set", filePathList);
				intent.putExtra("item", 0);
				activity.startActivity(intent);
			}else if(f.endsWith(".mp4") || f.endsWith("avi")){
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// The content Uri from FileUtils, together with
					// FLAG_GRANT_READ_URI_PERMISSION, lets the receiving viewer read the file; any
					// exception, such as no app to handle the intent, is swallowed.
					Uri uri = FileUtils.getFileUri(activity, new File(f));
					activity.grantUriPermission(activity.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setDataAndType(uri, activity.getContentResolver().getType(uri));
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 临时权限
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				} catch (Exception e) {
				}
			}
		}else if(filePathList.size() > 1){
			Intent intent = new Intent(activity, PortActivityRecords.class);
			intent.putExtra("sdfaf", filePathList);
			activity.startActivity(intent);
		}else{
			Toast.makeText(activity, R.string.record_cannot_find, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Delete removes the checked holders from the list before deleting their files, so the
			// list no longer holds entries for deleted files.
			case R.id.bottombar_right:{
				ArrayList<CheckableHolder<File>> checkedItems = new ArrayList<CheckableHolder<File>>();
				for(CheckableHolder<File> file : items){
					if(file.isChecked())
						checkedItems.add(file);
				}
				items.removeAll(checkedItems);
				for(CheckableHolder<File> file : checkedItems){
					file.getValue().delete();
				}
				checkedItems.clear();
				exitSelectMode();
			}
			break;
			// Share acts only when exactly one file is checked; with two or more a toast asks for
			// one, and with none nothing happens and select mode stays on.
			case R.id.bottombar_left:{
				ArrayList<CheckableHolder<File>> checkedItems = new ArrayList<CheckableHolder<File>>();
				for(CheckableHolder<File> file : items){
					if(file.isChecked())
						checkedItems.add(file);
				}
				if(checkedItems.size()==1){
					CheckableHolder<File> item = checkedItems.get(0);
					File f = null;
					if(item!=null) f=item.getValue();
					if(f!=null){
						FileUtils.shareFile(PortActivityRecords.this,f);
						exitSelectMode();
					}
				}else if(checkedItems.size() > 1){
					Toast.makeText(this, R.string.share_one, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			default: break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordfiles);
		toolbar = (Toolbar) findViewById(R.id.toolBar);
		// The adapter receives the same items list that collectRecordItems fills below, so the
		// notifyDataSetChanged after it is what makes the rows appear.
		adapter = new RecordFileAdapter(this,items);
		listView = (ListView) findViewById(R.id.recordfiles_listview);
		// Every mode other than CHOICE_MODE_MULTIPLE counts as normal mode in the click, key and
		// menu handlers.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		filePaths = getIntent().getStringArrayListExtra("sdfaf");
		if(filePaths == null){
			filePaths = listRecordPaths(FileUtils.getRecordDir(this));
		}
		collectRecordItems(items, filePaths);
		adapter.notifyDataSetChanged();
		if(toolbar != null){
			toolbar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
			toolbar.setTitle(R.string.title_record);
			toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
			toolbar.setNavigationIcon(R.drawable.nav_back_ico);
			toolbar.setTitleMarginStart(0);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_records, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckableHolder<File> item = items.get(position);
		File file = item.getValue();
		// In select mode a tap toggles the row, and the select menu entry reads clear-all once
		// every item is checked and select-all otherwise; in normal mode the tap opens that one
		// file.
		if(listView.getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE){
			item.toggle();
			if(items!=null && CheckableUtils.allChecked(items)){
				toolbar.getMenu().findItem(R.id.menu_records_select).setTitle(R.string.clear_all);
			}else{
				toolbar.getMenu().findItem(R.id.menu_records_select).setTitle(R.string.select_all);
			}
			adapter.notifyDataSetChanged();
		}else{
			ArrayList<String> filePathList = new ArrayList<String>();
			filePathList.add(file.getAbsolutePath());
			openRecordFiles(this, filePathList);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		// In normal mode a long click checks the pressed row and enters select mode; it always
		// returns true to consume the event.
		if(listView.getChoiceMode()!=ListView.CHOICE_MODE_MULTIPLE){
			items.get(position).setChecked(true);
			enterSelectMode();
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While in select mode, Back leaves select mode instead of closing the activity.
		if(KeyEvent.KEYCODE_BACK==keyCode && listView.getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE){
	   		exitSelectMode();
	   		return true;
		}
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if(listView.getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE){
		       		exitSelectMode();
				}else{
					finish();
				}
			break;
			case R.id.menu_records_select:
				// The entry toggles: if all items are checked it unchecks them all, otherwise it
				// checks them all, so 2 of 3 checked becomes 3 of 3.
				if(items!=null && CheckableUtils.allChecked(items)){
					CheckableUtils.setAllChecked(items, false);
					item.setTitle(R.string.select_all);
				}else{
					CheckableUtils.setAllChecked(items, true);
					item.setTitle(R.string.clear_all);
				}
				adapter.notifyDataSetChanged();
			break;
			default: break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the bottom bar with the share and delete handlers and reveals the select menu entry;
	 * the toolbar menu must already be inflated, because findItem is called on it.
	 */
	void enterSelectMode(){
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		findViewById(R.id.recordfiles_bootombar).setVisibility(View.VISIBLE);
		TextView btn = (TextView) findViewById(R.id.bottombar_left);
		btn.setVisibility(View.VISIBLE);
		btn.setText(R.string.share_record);
		btn.setOnClickListener(this);
		findViewById(R.id.bottombar_right).setOnClickListener(this);
		toolbar.getMenu().findItem(R.id.menu_records_select).setVisible(true);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sets CHOICE_MODE_NONE, hides the bar and the menu entry, and unchecks every item so the next
	 * select mode starts empty.
	 */
	void exitSelectMode(){
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		findViewById(R.id.recordfiles_bootombar).setVisibility(View.GONE);
		toolbar.getMenu().findItem(R.id.menu_records_select).setVisible(false);
		CheckableUtils.setAllChecked(items, false);
		adapter.notifyDataSetChanged();
	}



}
