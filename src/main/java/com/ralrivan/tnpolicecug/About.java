/*
 * Reads the installer's rank, the installer's mobile number and the app version from the settings
 * table of the compressed database, and shows them in two labels under a toolbar. Each value comes
 * from its own query keyed on s_name. A key with no row keeps its empty-string default. The
 * options menu inflates main_menu and handles one item itself, which opens a credits dialog; every
 * other item goes to the superclass.
 */
package com.ralrivan.tnpolicecug;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.CompressedDatabaseHelper;

import com.google.android.material.appbar.MaterialToolbar;

// Shows who installed the app and the installed app version.
public class About extends AppCompatActivity {

    /**
     * The helper and database are opened in onCreate and closed there after the three lookups, so
     * no other method relies on them staying open.
     */
    CompressedDatabaseHelper dbHelper;
    SQLiteDatabase database;
    TextView installedByView, appVersionView;
    Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        MaterialToolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("TNPolice CUG");
        setSupportActionBar(toolbar);

        installedByView = findViewById(R.id.s_installerDetail);
        appVersionView = findViewById(R.id.s_appVersion);

        dbHelper = new CompressedDatabaseHelper(this);
        // One connection serves all three queries below and is closed only after the last one.
        database = dbHelper.getWritableDatabase();

        // These defaults stand whenever a key has no matching row, so the labels still get a
        // string to join.
        String installerRank = "";
        String installerMobNo = "";
        String appVersion = "";

        String[] columns = {
                "_id",
                "s_name",
                "s_value"
        };

        // Column 2 of each row is s_value
        cursor = database.query("settings", columns,  "s_name=?", new String[]{"InstallerRank"}, null, null, null);
        if(cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            installerRank = cursor.getString(2);
        }
        // Closing before the next query matters because the same field is overwritten; an unclosed
        // cursor would then be lost.
        cursor.close();
        // The cursor field is reassigned for each lookup, each cursor closed once it is read.
        cursor = database.query("settings", columns,  "s_name=?", new String[]{"InstallerMobNo"}, null, null, null);
        if(cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            installerMobNo = cursor.getString(2);
        }
        cursor.close();

        cursor = database.query("settings", columns,  "s_name=?", new String[]{"AppVersion"}, null, null, null);
        if(cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            appVersion = cursor.getString(2);
        }
        cursor.close();
        // The values are already copied into local strings, so the database can be closed before
        // the labels are filled.
        dbHelper.close();

        // With rank "SI" and number "1234567890" this reads "Installed by : SI (1234567890)"; with
        // both keys missing it becomes "Installed by :  ()".
        installedByView.setText("Installed by : " + installerRank + " (" + installerMobNo + ")");
        appVersionView.setText("App Version : " + appVersion);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to show an items/icons in the Action bar
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The items are already in the menu when the superclass is called, so its result only
        // decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks
        switch (item.getItemId()) {
            // The message is parsed as HTML, so <b> renders as bold text and <br/> as a line
            // break.
            case R.id.more_version_info:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(About.this);
                alertDialog.setTitle("TNPolice CUG Developement");
                alertDialog.setMessage(Html.fromHtml("<b>Designed & Developed by</b><br/>K.Anand, SI(T)<br/>"));
                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ok only dismisses the dialog; no other state changes.
                        dialog.cancel();
                    }
                });
                AlertDialog introAlert = alertDialog.create();
                introAlert.show();
                // Returning true marks the click as handled, so the superclass never sees this
                // item.
                return true;

            default:
                // Items not matched above, including any the superclass adds, get its default
                // handling.
                return super.onOptionsItemSelected(item);
        }
    }

}
