/*
 * Shows the installer a list of contact groups built from the settings table, records the chosen
 * group and then opens MyGroup. onCreate opens the database through CompressedDatabaseHelper and
 * reads the installer's type, CD, special entry and rank through the getter methods to assemble
 * the list. Officers always see the senior and ADSP/DSP groups, while others see the four region
 * categories only when their rank is eligible. A tap either stores the tapped label directly or,
 * for the four categories, opens a dialog listing matching rows of the cdsb table. Every choice
 * ends by writing a name into the settings row latestGroup, starting MyGroup and finishing this
 * activity.
 */
package com.ralrivan.tnpolicecug;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.CompressedDatabaseHelper;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

public class Groups extends AppCompatActivity{
	ListView groupListView;
	ListView dialogListView;
	ArrayAdapter listAdapter;
	/**
	 * Labels shown in the main list, in display order; the click handler indexes this array by the
	 * tapped row id, so it must match the adapter's contents.
	 */
	String[] items = null;
	/**
	 * Created on each main-list tap and reused by the dialog handlers opened from that tap.
	 */
	Intent groupIntent;
	CompressedDatabaseHelper dbHelper;
	SQLiteDatabase database;
	/**
	 * Shared by the settings getters and the category dialogs; each query replaces the value
	 * stored here, and an open dialog's click handler reads whichever cursor the field holds at
	 * that moment.
	 */
	Cursor cursor;
	SimpleCursorAdapter cursorAdapter;
	/**
	 * Value of the InstallerType setting; only the exact string Officers selects the officers'
	 * list.
	 */
	String groupType;

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes whichever cursor was last stored in the shared field, then the helper that owns
		// the database.
		cursor.close();
		dbHelper.close();
	}

	/**
	 * Returns s_value of the settings row named InstallerCD, which is index 2 in the projection. A
	 * matching row must exist, because the first row is read without checking the result of
	 * moveToFirst.
	 */
	public String getInstallerCd() {
		String returnValue = "";
		database = dbHelper.getWritableDatabase();
		cursor = database.query("settings", new String[]{"_id", "s_name", "s_value"}, "s_name=?",
				new String[]{"InstallerCD"}, null, null, null);
		cursor.moveToFirst();
		returnValue = cursor.getString(2);
		cursor.close();
		return  returnValue;
	}

	/**
	 * Same lookup as getInstallerCd, for the InstallerSpl row.
	 */
	public String getInstallerSpl() {
		String returnValue = "";
		database = dbHelper.getWritableDatabase();
		cursor = database.query("settings", new String[]{"_id", "s_name", "s_value"}, "s_name=?",
				new String[]{"InstallerSpl"}, null, null, null);
		cursor.moveToFirst();
		returnValue = cursor.getString(2);
		cursor.close();
		return  returnValue;
	}

	/**
	 * Same lookup as getInstallerCd, for the InstallerType row.
	 */
	public String getInstallerType() {
		String returnValue = "";
		database = dbHelper.getWritableDatabase();
		cursor = database.query("settings", new String[]{"_id", "s_name", "s_value"}, "s_name=?",
				new String[]{"InstallerType"}, null, null, null);
		cursor.moveToFirst();
		returnValue = cursor.getString(2);
		cursor.close();
		return  returnValue;
	}

	/**
	 * Decides whether the installer may see the region categories. The InstallerRank setting gives
	 * a rank name, and that name's _id in the ranks table is parsed as the rank number and tested
	 * below. For example, an _id of 12 or 38 gives Yes, while 30 gives No. Both rows must exist.
	 */
	public String getRankEligibility() {
		String returnValue = "Yes";
		database = dbHelper.getWritableDatabase();
		cursor = database.query("settings", new String[]{"_id", "s_name", "s_value"}, "s_name=?",
				new String[]{"InstallerRank"}, null, null, null);
		cursor.moveToFirst();
		String installerRank = cursor.getString(2);
		cursor.close();
		cursor = database.query("ranks", new String[] { "_id", "r_name"}, "r_name=?",
				new String[]{ installerRank } , null, null, null);
		cursor.moveToFirst();
		// Column 0 is _id; it is read as text and parsed, so a non-numeric value throws
		// NumberFormatException.
		int rankNumber = Integer.parseInt(cursor.getString(0));
		cursor.close();
		// Ranks with an id below 20, or one of the listed ids, are eligible
		if(rankNumber >= 20 && rankNumber != 24 && rankNumber != 25 && rankNumber != 26
				&& rankNumber != 32 && rankNumber != 38 && rankNumber != 39
				&& rankNumber != 55 && rankNumber != 66 && rankNumber != 74
				&& rankNumber != 88 && rankNumber != 90 && rankNumber != 103
				&& rankNumber != 126 && rankNumber != 133) {
			returnValue = "No";
		}
		return returnValue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groups);
		MaterialToolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("TNPolice CUG");
		setSupportActionBar(toolbar);
		dbHelper = new CompressedDatabaseHelper(this);
		// Kept open for the activity's lifetime; the click handlers write latestGroup through this
		// handle.
		database = dbHelper.getWritableDatabase();
		List<String> items_lst = new ArrayList<String>();
		groupType = getInstallerType();
		// Officers get the three fixed number groups plus all four categories; any other type
		// starts from PS/SDO only.
		if(groupType.equals("Officers")) {
			items_lst.add("Senior Officer Numbers");
			items_lst.add("ADSP/DSP Numbers");
			items_lst.add("PS/SDO Numbers");
			// The CD and special entries are optional and are left out when their setting is
			// empty, so this branch yields 7 to 9 entries.
			if(!(getInstallerCd().equals(""))) {
				items_lst.add(getInstallerCd());
			}
			if(!(getInstallerSpl().equals(""))) {
				items_lst.add(getInstallerSpl());
			}
			items_lst.add("Cities");
			items_lst.add("Districts");
			items_lst.add("Battalions");
			items_lst.add("Special Units");
			items = new String[items_lst.size()];
			items_lst.toArray(items);
		} else {
			items_lst.add("PS/SDO Numbers");
			if(!(getInstallerCd().equals(""))) {
				items_lst.add(getInstallerCd());
			}
			if(!(getInstallerSpl().equals(""))) {
				items_lst.add(getInstallerSpl());
			}
			// The four categories appear only for eligible ranks, so this branch yields between 1
			// and 7 entries.
			if(getRankEligibility().equals("Yes")) {
				items_lst.add("Cities");
				items_lst.add("Districts");
				items_lst.add("Battalions");
				items_lst.add("Special Units");
			}
			items = new String[items_lst.size()];
			items_lst.toArray(items);
		}
		groupListView = findViewById(R.id.groupListView2);
		// Overrides getView only to force black text on each row.
		listAdapter = new ArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = view.findViewById(android.R.id.text1);
				tv.setTextColor(Color.BLACK);
				return view;
			}
		};
		groupListView.setAdapter(listAdapter);
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Log.d("Groups", "Item click");
				groupIntent = new Intent(getApplicationContext(), MyGroup.class);
				// l is the row id, which ArrayAdapter reports as the position, so items[(int) l]
				// is the tapped label; each fixed group stores its own label in latestGroup.
				if (items[(int) l].equals("Senior Officer Numbers")) {
					ContentValues cv = new ContentValues(1);
					cv.put("s_value", "Senior Officer Numbers");
					database.update("settings", cv, "s_name=?", new String[]{"latestGroup"});
					startActivity(groupIntent);
					Groups.this.finish();
				} else if (items[(int) l].equals("ADSP/DSP Numbers")) {
					ContentValues cv = new ContentValues(1);
					cv.put("s_value", "ADSP/DSP Numbers");
					database.update("settings", cv, "s_name=?", new String[]{"latestGroup"});
					startActivity(groupIntent);
					Groups.this.finish();
				} else if (items[(int) l].equals("PS/SDO Numbers")) {
					ContentValues cv = new ContentValues(1);
					cv.put("s_value", "PS/SDO Numbers");
					database.update("settings", cv, "s_name=?", new String[]{"latestGroup"});
					startActivity(groupIntent);
					Groups.this.finish();
				} else if (items[(int) l].equals("Cities")) {
					// Category labels open a dialog instead of navigating at once; the c_name of
					// the row picked there becomes latestGroup.
					final Dialog dialog = new Dialog(Groups.this);
					dialog.setContentView(R.layout.dialogbox);
					dialog.setTitle("City List");
					dialogListView = dialog.findViewById(R.id.dialogListView);
					String[] columns = new String[]{"_id", "c_name"};
					// The previous cursor is closed before the shared field is pointed at the new
					// query that backs this dialog's adapter.
					cursor.close();
					// AND binds tighter than OR, so this selects every type a row plus every type
					// c row other than Chennai City, ordered by type and then by name.
					cursor = database.query("cdsb", columns, "c_type=? or c_type=? and c_name<>?", new String[]{"a", "c", "Chennai City"}, null, null, "c_type ASC,c_name ASC");
					String[] listColumns = new String[]{"c_name"};
					// Shows c_name in text1; the projection includes _id, which CursorAdapter
					// requires.
					cursorAdapter = new SimpleCursorAdapter(getApplicationContext(), android.R.layout.simple_list_item_1,
							cursor, listColumns, new int[]{android.R.id.text1}) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							View view = super.getView(position, convertView, parent);
							TextView tv = view.findViewById(android.R.id.text1);
							tv.setTextColor(Color.BLACK);
							return view;
						}
					};
					dialogListView.setAdapter(cursorAdapter);
					dialog.show();
					dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
							Log.d("Groups", "Inside List item cities");
							// Moves the shared cursor to the tapped position and reads column 1,
							// c_name; this relies on the field still holding the cursor behind
							// this dialog's adapter.
							cursor.moveToPosition(i);
							ContentValues cv = new ContentValues(1);
							cv.put("s_value", cursor.getString(1));
							database.update("settings", cv, "s_name=?", new String[]{"latestGroup"});
							dialog.cancel();
							startActivity(groupIntent);
							Groups.this.finish();
						}
					});
				} else if (items[(int) l].equals("Districts")) {
					final Dialog dialog = new Dialog(Groups.this);
					dialog.setContentView(R.layout.dialogbox);
					dialog.setTitle("District List");
					dialogListView = dialog.findViewById(R.id.dialogListView);
					String[] columns = new String[]{"_id", "c_name"};
					cursor.close();
					// Districts are the type d rows, sorted by name; the handler below reads the
					// tapped row the same way as for cities.
					cursor = database.query("cdsb", columns, "c_type=?", new String[]{"d"}, null, null, "c_name ASC");
					String[] listColumns = new String[]{"c_name"};
					cursorAdapter = new SimpleCursorAdapter(getApplicationContext(), android.R.layout.simple_list_item_1,
							cursor, listColumns, new int[]{android.R.id.text1}) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							View view = super.getView(position, convertView, parent);
							TextView tv = view.findViewById(android.R.id.text1);
							tv.setTextColor(Color.BLACK);
							return view;
						}
					};
					dialogListView.setAdapter(cursorAdapter);
					dialog.show();
					dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
							cursor.moveToPosition(i);
							ContentValues cv = new ContentValues(1);
							cv.put("s_value", cursor.getString(1));
							database.update("settings", cv, "s_name=?", new String[]{"latestGroup"});
							dialog.cancel();
							startActivity(groupIntent);
							Groups.this.finish();
						}
					});
				} else if (items[(int) l].equals("Battalions")) {
					final Dialog dialog = new Dialog(Groups.this);
					dialog.setContentView(R.layout.dialogbox);
					dialog.setTitle("Battalions List");
					dialogListView = dialog.findViewById(R.id.dialogListView);
					String[] columns = new String[]{"_id", "c_name"};
					cursor.close();
					// Battalions are the type b rows, handled like districts.
					cursor = database.query("cdsb", columns, "c_type=?", new String[]{"b"}, null, null, "c_name ASC");
					String[] listColumns = new String[]{"c_name"};
					cursorAdapter = new SimpleCursorAdapter(getApplicationContext(), android.R.layout.simple_list_item_1,
							cursor, listColumns, new int[]{android.R.id.text1}) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							View view = super.getView(position, convertView, parent);
							TextView tv = view.findViewById(android.R.id.text1);
							tv.setTextColor(Color.BLACK);
							return view;
						}
					};
					dialogListView.setAdapter(cursorAdapter);
					dialog.show();
					dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
							cursor.moveToPosition(i);
							ContentValues cv = new ContentValues(1);
							cv.put("s_value", cursor.getString(1));
							database.update("settings", cv, "s_name=?", new String[]{"latestGroup"});
							dialog.cancel();
							startActivity(groupIntent);
							Groups.this.finish();
						}
					});
				} else if (items[(int) l].equals("Special Units")) {
					final Dialog dialog = new Dialog(Groups.this);
					dialog.setContentView(R.layout.dialogbox);
					dialog.setTitle("Special Units List");
					dialogListView = dialog.findViewById(R.id.dialogListView);
					String[] columns = new String[]{"_id", "c_name"};
					cursor.close();
					// Special units are the type s rows, handled like districts.
					cursor = database.query("cdsb", columns, "c_type=?", new String[]{"s"}, null, null, "c_name ASC");
					String[] listColumns = new String[]{"c_name"};
					cursorAdapter = new SimpleCursorAdapter(getApplicationContext(), android.R.layout.simple_list_item_1,
							cursor, listColumns, new int[]{android.R.id.text1}) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							View view = super.getView(position, convertView, parent);
							TextView tv = view.findViewById(android.R.id.text1);
							tv.setTextColor(Color.BLACK);
							return view;
						}
					};
					dialogListView.setAdapter(cursorAdapter);
					dialog.show();
					dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
							cursor.moveToPosition(i);
							ContentValues cv = new ContentValues(1);
							cv.put("s_value", cursor.getString(1));
							database.update("settings", cv, "s_name=?", new String[]{"latestGroup"});
							dialog.cancel();
							startActivity(groupIntent);
							Groups.this.finish();
						}
					});
				} else {
					// Any remaining label is the installer's CD or special entry, which is stored
					// exactly as shown.
					ContentValues cv = new ContentValues(1);
					cv.put("s_value", items[(int) l]);
					database.update("settings", cv, "s_name=?", new String[]{"latestGroup"});
					startActivity(groupIntent);
					Groups.this.finish();
				}
			}
		});
	}
}
