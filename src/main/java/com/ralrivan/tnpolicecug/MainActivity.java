/*
 * Builds a seven-item menu grid that opens the app's other screens, and keeps two SQLite databases
 * in step on every launch. onCreate opens the settings database first and compares its stored
 * AppVersion row with appVersion. When they differ, tnpolicecug.db is deleted and built again, and
 * the installer's settings and favourite numbers are copied from the settings database into it.
 * When they match, the existing file is opened as it is. Afterwards the CUGVerified and
 * InstallerRank rows in tnpolicecug.db decide whether the user goes to PreSetup, to Setup, or
 * stays here, where the DefaultPage preference may open another screen on top.
 */
package com.ralrivan.tnpolicecug;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import app.data.AssetDatabaseHelper;
import app.data.CompressedDatabaseHelper;
import app.data.ImageTextAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

	/**
	 * Helper and handle for tnpolicecug.db, whose tables "cug" (contacts with c_mobno, c_altmobno,
	 * c_noncugno, c_rank, c_fav) and "settings" are queried below.
	 */
	CompressedDatabaseHelper cugHelper;
	/**
	 * Helper and handle for the settings database, whose "settings" and "favs" tables keep their
	 * data when tnpolicecug.db is replaced.
	 */
	AssetDatabaseHelper settingsHelper;
	SQLiteDatabase cugDb;
	SQLiteDatabase settingsDb;
	/**
	 * Both cursors are reused for many queries, so each is closed before it is given a new query
	 * result.
	 */
	Cursor cugCursor, settingsCursor;
	private ImageTextAdapter menuAdapter;
	private ArrayList menuLabels, menuIcons;
	private GridView menuGrid;
	/**
	 * Written to the AppVersion row of both databases after a mismatch, so the next launch finds
	 * them equal and skips the rebuild.
	 */
	String appVersion="8.63";

	/**
	 * Builds two parallel lists in which label i pairs with icon i, so any new entry must be added
	 * to both lists at the same position.
	 */
	public void initMenuItems() {
		menuLabels = new ArrayList();
		menuLabels.add("Groups");
		menuLabels.add("Recent");
		menuLabels.add("Favorites");
		menuLabels.add("Search");
		menuLabels.add("Settings");
		menuLabels.add("Help");
		menuLabels.add("About");

		menuIcons = new ArrayList();
		menuIcons.add(R.drawable.cug);
		menuIcons.add(R.drawable.history);
		menuIcons.add(R.drawable.addfavs);
		menuIcons.add(R.drawable.search);
		menuIcons.add(R.drawable.settings);
		menuIcons.add(R.drawable.help);
		menuIcons.add(R.drawable.info);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 3 produces a toast; any other code is passed to the superclass and
		// nothing more happens.
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this,"Caller ID Notification Permission Granted!",Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this,"Caller ID Notification Permission Denied!",Toast.LENGTH_SHORT).show();
			}
		}
	}

@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowCompat.setDecorFitsSystemWindows(getWindow(),true);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = findViewById(R.id.my_toolbar);
		toolbar.setTitle("TNPolice CUG");
		setSupportActionBar(toolbar);

		// Must run before the adapter is built, because the adapter receives these two lists.
		initMenuItems();

		menuAdapter = new ImageTextAdapter(this, menuLabels, menuIcons);
		menuGrid = findViewById(R.id.grid);
		menuGrid.setAdapter(menuAdapter);
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {
				// Each branch starts the screen for one label; a position whose item matches none
				// of them does nothing.
				if (menuAdapter.getItem(position) == "Groups") {
					Intent i = new Intent(
							getApplicationContext(),
							Groups.class);
					startActivity(i);
				} else if (menuAdapter.getItem(position) == "Recent") {
					Intent i = new Intent(
							getApplicationContext(),
							MyGroup.class);
					startActivity(i);
				} else if (menuAdapter.getItem(position) == "Favorites") {
					Intent i = new Intent(
							getApplicationContext(),
							Favorites.class);
					startActivity(i);
				} else if (menuAdapter.getItem(position) == "Search") {
					Intent i = new Intent(
							getApplicationContext(),
							SimpleSearch.class);
					startActivity(i);
				} else if (menuAdapter.getItem(position) == "Settings") {
					Intent i = new Intent(
							getApplicationContext(),
							Settings.class);
					startActivity(i);
				} else if (menuAdapter.getItem(position) == "Help") {
					Intent i = new Intent(
							getApplicationContext(),
							Help.class);
					startActivity(i);
				} else if (menuAdapter.getItem(position) == "About") {
					Intent i = new Intent(
							getApplicationContext(),
							About.class);
					startActivity(i);
				}
			}
		});

		// A failure to create or open the settings database is turned into an Error, so the
		// activity cannot carry on without it.
		settingsHelper = new AssetDatabaseHelper(this);
		try {
			if(true) settingsHelper.createDatabaseIfMissing();
			}catch(IOException ioe) {
			throw new Error("Unable to create database");
		}
		try {
			settingsHelper.openDatabase();
		}catch(SQLException sqle) {
			throw new Error("Unable to open database");
		}
		// Stays empty when no AppVersion row exists, which sends a first launch down the mismatch
		// path as well.
		String dbVersion="";
		settingsDb = settingsHelper.getWritableDatabase();
		String[] settings_arg={"AppVersion"};
		String[] settings_cols ={"_id","s_name","s_value"};
		settingsCursor = settingsDb.query("settings", settings_cols, "s_name=?", settings_arg , null, null, null);
		if (settingsCursor!=null) if (settingsCursor.moveToFirst()) {
			// Index 2 is s_value in settings_cols.
			dbVersion = settingsCursor.getString(2);
		}
		Log.d("Main Activity","App: "+appVersion+", DBApp:"+dbVersion);
		// Example: a stored "8.62" against appVersion "8.63" takes this branch, and so does an
		// empty dbVersion.
		if (!appVersion.equals(dbVersion)) {
			Log.d("Main Activity","App Version Not Equal");
			// The existing file is deleted so that createDatabaseIfMissing runs with no
			// tnpolicecug.db on disk.
			File dbFile = getDatabasePath("tnpolicecug.db");
			if (dbFile.exists()) {
				boolean deleted = dbFile.delete();
				if (deleted) {
					cugHelper = new CompressedDatabaseHelper(this);
					try {
						if(true) cugHelper.createDatabaseIfMissing();
					} catch (IOException ioe) {
						throw new Error("Unable to create database");
					}
					try {
						cugHelper.openDatabase();
					} catch (SQLException sqle) {
						throw new Error("Unable to open database");
					}
					cugDb = cugHelper.getWritableDatabase();
					Toast.makeText(this, "Successfully Updated", Toast.LENGTH_LONG).show();
					Toast.makeText(this, "Goto Help section, if you face any Caller Notification problem (Latest mobiles).", Toast.LENGTH_LONG).show();
				} else {
					// When the file cannot be deleted, the activity finishes and returns before
					// cugDb is set, so none of the copying below runs.
					Toast.makeText(this, "Application could not updated. Please uninstall the Application and try re-install the Application.", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			} else {
				// No file exists yet, so the helper is called directly without a delete.
				cugHelper = new CompressedDatabaseHelper(this);
				try {
					if(true) cugHelper.createDatabaseIfMissing();
				} catch (IOException ioe) {
					throw new Error("Unable to create database");
				}
				try {
					cugHelper.openDatabase();
				} catch (SQLException sqle) {
					throw new Error("Unable to open database");
				}
				cugDb = cugHelper.getWritableDatabase();
			}
			// Carry the stored installer settings and favourites over into the fresh database
			String InstallerName = "";
			// Each block reads one s_name row's s_value; a missing row leaves the variable as "",
			// which later means "do not copy".
			String[] settings_name = {"InstallerName"};
			settingsCursor.close();
			settingsCursor = settingsDb.query("settings", settings_cols, "s_name=?", settings_name, null, null, null);
			if (settingsCursor != null) if (settingsCursor.moveToFirst()) {
				InstallerName = settingsCursor.getString(2);
			}
			String InstallerRank = "";
			settings_name = new String[]{"InstallerRank"};
			settingsCursor.close();
			settingsCursor = settingsDb.query("settings", settings_cols, "s_name=?", settings_name, null, null, null);
			if (settingsCursor != null) if (settingsCursor.moveToFirst()) {
				InstallerRank = settingsCursor.getString(2);
			}
			String InstallerMobNo = "";
			settings_name = new String[]{"InstallerMobNo"};
			settingsCursor.close();
			settingsCursor = settingsDb.query("settings", settings_cols, "s_name=?", settings_name, null, null, null);
			if (settingsCursor != null) if (settingsCursor.moveToFirst()) {
				InstallerMobNo = settingsCursor.getString(2);
			}
			String InstallerCD = "";
			settings_name = new String[]{"InstallerCD"};
			settingsCursor.close();
			settingsCursor = settingsDb.query("settings", settings_cols, "s_name=?", settings_name, null, null, null);
			if (settingsCursor != null) if (settingsCursor.moveToFirst()) {
				InstallerCD = settingsCursor.getString(2);
			}
			String InstallerSpl = "";
			settings_name = new String[]{"InstallerSpl"};
			settingsCursor.close();
			settingsCursor = settingsDb.query("settings", settings_cols, "s_name=?", settings_name, null, null, null);
			if (settingsCursor != null) if (settingsCursor.moveToFirst()) {
				InstallerSpl = settingsCursor.getString(2);
			}
			String InstallerType = "";
			settings_name = new String[]{"InstallerType"};
			settingsCursor.close();
			settingsCursor = settingsDb.query("settings", settings_cols, "s_name=?", settings_name, null, null, null);
			if (settingsCursor != null) if (settingsCursor.moveToFirst()) {
				InstallerType = settingsCursor.getString(2);
			}
			String CallerIdentifier = "";
			settings_name = new String[]{"CallerIdentifier"};
			settingsCursor.close();
			settingsCursor = settingsDb.query("settings", settings_cols, "s_name=?", settings_name, null, null, null);
			if (settingsCursor != null) if (settingsCursor.moveToFirst()) {
				CallerIdentifier = settingsCursor.getString(2);
			}
			String CUGVerified = "";
			settings_name = new String[]{"CUGVerified"};
			settingsCursor.close();
			settingsCursor = settingsDb.query("settings", settings_cols, "s_name=?", settings_name, null, null, null);
			if (settingsCursor != null) if (settingsCursor.moveToFirst()) {
				CUGVerified = settingsCursor.getString(2);
			}
			// AppVersion is written to both databases so the two versions match on the next
			// launch.
			ContentValues updateAppVersion = new ContentValues(1);
			updateAppVersion.put("s_value", appVersion);
			settingsDb.update("settings", updateAppVersion, "s_name=?", new String[]{"AppVersion"});
			ContentValues updateUserDetails = new ContentValues(1);
			updateUserDetails.put("s_value", appVersion);
			cugDb.update("settings", updateUserDetails, "s_name=?", new String[]{"AppVersion"});
			// Only non-empty values are copied, so an unset setting keeps whatever value the new
			// tnpolicecug.db holds.
			if (!InstallerName.equals("")) {
				updateUserDetails = new ContentValues(1);
				updateUserDetails.put("s_value", InstallerName);
				cugDb.update("settings", updateUserDetails, "s_name=?", new String[]{"InstallerName"});
			}
			if (!InstallerMobNo.equals("")) {
				updateUserDetails = new ContentValues(1);
				updateUserDetails.put("s_value", InstallerMobNo);
				cugDb.update("settings", updateUserDetails, "s_name=?", new String[]{"InstallerMobNo"});
				// The stored rank only acts as a flag here: the rank actually written comes from
				// the first cug row whose c_mobno, c_altmobno or c_noncugno equals InstallerMobNo,
				// and it is written to both databases.
				if (!InstallerRank.equals("")) {
					String Rank = "";
					String[] cols = {"_id", "c_rank"};
					// The same number is bound to all three placeholders in the selection.
					String[] selectionArgs = {InstallerMobNo, InstallerMobNo, InstallerMobNo};
					cugCursor = cugDb.query("cug", cols, "c_mobno=? or c_altmobno=? or c_noncugno=?", selectionArgs, null, null, null);
					if (cugCursor != null) if (cugCursor.moveToFirst()) {
						Rank = cugCursor.getString(1);
					}
					cugCursor.close();
					if (!Rank.equals("")) {
						updateUserDetails = new ContentValues(1);
						updateUserDetails.put("s_value", Rank);
						cugDb.update("settings", updateUserDetails, "s_name=?", new String[]{"InstallerRank"});
                        settingsDb.update("settings", updateUserDetails, "s_name=?", new String[]{"InstallerRank"});
					}
				}

			}
			if (!InstallerCD.equals("")) {
				updateUserDetails = new ContentValues(1);
				updateUserDetails.put("s_value", InstallerCD);
				cugDb.update("settings", updateUserDetails, "s_name=?", new String[]{"InstallerCD"});
			}
			if (!InstallerSpl.equals("")) {
				updateUserDetails = new ContentValues(1);
				updateUserDetails.put("s_value", InstallerSpl);
				cugDb.update("settings", updateUserDetails, "s_name=?", new String[]{"InstallerSpl"});
			}
			if (!InstallerType.equals("")) {
				updateUserDetails = new ContentValues(1);
				updateUserDetails.put("s_value", InstallerType);
				cugDb.update("settings", updateUserDetails, "s_name=?", new String[]{"InstallerType"});
			}
			if (!CallerIdentifier.equals("")) {
				updateUserDetails = new ContentValues(1);
				updateUserDetails.put("s_value", CallerIdentifier);
				cugDb.update("settings", updateUserDetails, "s_name=?", new String[]{"CallerIdentifier"});
			}
			if (!CUGVerified.equals("")) {
				updateUserDetails = new ContentValues(1);
				updateUserDetails.put("s_value", CUGVerified);
				cugDb.update("settings", updateUserDetails, "s_name=?", new String[]{"CUGVerified"});
			}
			// Creating favs when it is absent lets the query at 311 work on a settings database
			// that never had the table.
			String CREATE_FAVS ="CREATE TABLE IF NOT EXISTS `favs`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "\t`f_mobno` varchar(10) NOT NULL);";
			settingsDb.execSQL(CREATE_FAVS);
			String[] fav_cols = {"_id", "f_mobno"};
			settingsCursor.close();
			settingsCursor = settingsDb.query("favs", fav_cols, null, null, null, null, null);
			// For each saved favourite number, every cug row holding that number in any of the
			// three number columns gets c_fav set to "1"; the do-while is entered only after
			// moveToFirst has succeeded.
			if (settingsCursor != null && settingsCursor.moveToFirst()) {
				ContentValues vals = new ContentValues(1);
				do {
					String favMobNo = settingsCursor.getString(1);
					vals.put("c_fav", "1");
					cugDb.update("cug", vals, "c_mobno=?", new String[]{favMobNo});
					cugDb.update("cug", vals, "c_altmobno=?", new String[]{favMobNo});
					cugDb.update("cug", vals, "c_noncugno=?", new String[]{favMobNo});
					settingsCursor.moveToNext();
				}while (!settingsCursor.isAfterLast());
			}
		}
		else {
			// Same version: tnpolicecug.db is opened as it is, and only its AppVersion row is
			// written again.
			Log.d("Main Activity","App Version Equal");
			cugHelper = new CompressedDatabaseHelper(this);
			try {
				if(true) cugHelper.createDatabaseIfMissing();
			}catch(IOException ioe) {
				throw new Error("Unable to create database");
			}
			cugHelper.openDatabase();
			cugDb = cugHelper.getWritableDatabase();
			ContentValues updateUserDetails = new ContentValues(1);
			updateUserDetails.put("s_value", appVersion);
			cugDb.update("settings", updateUserDetails, "s_name=?", new String[]{"AppVersion"});
		}
		if(settingsCursor!=null) settingsCursor.close();
		// These reads use tnpolicecug.db, which after a rebuild already holds the values copied
		// above.
		String InstallerRank="";
		String[] settings_name = {"InstallerRank"};
		String[] cols ={"_id","s_name","s_value"};
		// Index 2 is s_value in cols.
		cugCursor=cugDb.query("settings",cols,"s_name=?",settings_name, null, null, null);
		if (cugCursor!=null) if (cugCursor.moveToFirst()) {
			InstallerRank = cugCursor.getString(2);
		}
		// The cursor is closed before it is used for the CUGVerified query.
		cugCursor.close();
		String CUGVerified="";
		settings_name=new String[]{"CUGVerified"};
		cugCursor=cugDb.query("settings",cols,"s_name=?",settings_name,null,null,null);
		if (cugCursor!=null) if (cugCursor.moveToFirst()) {
			CUGVerified = cugCursor.getString(2);
		}
		// Any value other than exactly "Yes", including an empty one, sends the user to PreSetup;
		// a verified user with no rank goes to Setup. Either way this activity finishes.
		if (!CUGVerified.equals("Yes")) {
			Intent preSetup = new Intent(this,PreSetup.class);
			startActivity(preSetup);
			finish();
		}
		else if (InstallerRank.equals("")){
			Intent setup = new Intent(this, Setup.class);
			startActivity(setup);
			finish();
		}
		// Closes the cursor from the CUGVerified query; the InstallerRank cursor was closed at
		// 346.
		if(cugCursor!=null) cugCursor.close();
		// After either finish call above, returning here skips the default-page redirect.
		if (isFinishing()) return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Defaults to "Main", which matches neither branch below, so the menu grid stays on
		// screen.
		String default_page = prefs.getString("DefaultPage","Main");
		Log.d("DefaultPage",default_page);
		// "My Group" and "Favorites" open those screens on top of this activity, which is not
		// finished and stays below them.
		if (default_page.equals("My Group")) {
			Intent i = new Intent(
					getApplicationContext(),
					MyGroup.class);
			startActivity(i);
		}
		else if (default_page.equals("Favorites")) {
			Intent i = new Intent(
					getApplicationContext(),
					Favorites.class);
			startActivity(i);
		}
	}
}
