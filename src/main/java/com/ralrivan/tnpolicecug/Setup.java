/*
 * Collects the installer's rank, mobile number and a city/district or special unit, checks them
 * against the cug table, and on a match writes the installer details into the settings table of
 * two databases before opening MainActivity. The rank, city and special-unit fields are filled
 * through pop-up list dialogs built from database queries, and each dialog opens on both focus and
 * click. Those dialogs and saveInstaller share the single database and cursor fields. Each dialog
 * closes the previous cursor and replaces it, and its item-click handler reads the clicked row
 * from whatever cursor the field holds at that moment. saveInstaller runs from the search button,
 * after onCreate has created the helper and bound the views.
 */
package com.ralrivan.tnpolicecug;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import app.data.AssetDatabaseHelper;
import app.data.CompressedDatabaseHelper;

public class Setup extends Activity {

    ListView rankList, cityList, specialUnitList;
    EditText rankInput, mobileInput, cityInput, specialUnitInput;
    Button searchButton;
    /**
     * Shared database handle. It starts on the cug helper's database, and saveInstaller switches
     * it to the AssetDatabaseHelper database partway through, so any later use goes to whichever
     * was set last.
     */
    SQLiteDatabase database;
    CompressedDatabaseHelper cugHelper;
    AssetDatabaseHelper settingsHelper;
    /**
     * A single cursor reused by onCreate, every picker dialog and saveInstaller. The last query to
     * run owns it, and each item-click handler relies on it still holding the list its dialog
     * showed.
     */
    Cursor cursor;
    SimpleCursorAdapter listAdapter, rankAdapter;

    /**
     * Validates the form, classifies the rank, confirms a matching cug row and, on success, saves
     * the installer settings and moves on; every failed check only shows a Toast, and nothing is
     * written.
     */
    private void saveInstaller() {
        String selectedOption = "";
        Log.d("DoSetup", "inside func");
        // Rank and mobile must both be non-empty before any other check runs; otherwise only the
        // mandatory-fields Toast at the end is shown.
        if (!mobileInput.getText().toString().isEmpty() && !rankInput.getText().toString().isEmpty()) {
            // EditText.length() counts the characters in the field, so exactly 10 are required; a
            // 9-digit entry stops here with a Toast.
            if (mobileInput.length() != 10) {
                Toast.makeText(getApplicationContext(), "Please enter correct Mobile number .", Toast.LENGTH_LONG).show();
            } else {
                database = cugHelper.getWritableDatabase();
                cursor = database.query("ranks", new String[]{"_id", "r_name", "r_sorder"},
                        "r_name=?", new String[]{rankInput.getText().toString()}, null, null, null);
                // 99 is used when the rank name is not found in ranks, which places an unknown
                // rank in the Others group below.
                int offRankSorder = 99;
                if (cursor.moveToFirst()) {
                    // r_sorder is read as text and parsed to an int; a non-numeric value would
                    // throw NumberFormatException here.
                    offRankSorder = Integer.parseInt(cursor.getString(2));
                }
                cursor.close();

                // Sort order 10 or lower means Officers: r_sorder 7 gives Officers, while 12, or
                // the default 99, gives Others.
                if (offRankSorder <= 10) {
                    selectedOption = "Officers";
                } else {
                    selectedOption = "Others";
                }
                Log.d("DoSetup", selectedOption);
                // Only Others must name a city/district or a special unit; Officers may leave both
                // of these blank.
                if (selectedOption.equals("Others") && (cityInput.getText().toString().isEmpty() && specialUnitInput.getText().toString().isEmpty())) {
                    Toast.makeText(getApplicationContext(), "You must choose atleast a City/District or a Special Unit.", Toast.LENGTH_LONG).show();
                } else {
                    String offName = "";
                    String offRank = "";
                    String[] cols = new String[]{"_id", "c_name", "c_rank"};
                    // The mobile number may match any of the three number columns, and the rank
                    // may match c_rank or c_rankoff; only the first matching row is used.
                    cursor = database.query("cug", cols, "(c_mobno=? or c_altmobno=? or c_noncugno=?) and (c_rank=? or c_rankoff=?)",
                            new String[]{mobileInput.getText().toString(), mobileInput.getText().toString(), mobileInput.getText().toString(),
                                    rankInput.getText().toString(), rankInput.getText().toString()}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        offName = cursor.getString(1);
                        offRank = cursor.getString(2);
                        // One ContentValues is reused for every update: each put replaces the
                        // single s_value entry, so each update writes just the value set right
                        // before it. Updates only change existing settings rows with that s_name;
                        // they never insert a missing row.
                        ContentValues values = new ContentValues(1);

                        values.put("s_value", offName);
                        database.update("settings", values, "s_name=?", new String[]{"InstallerName"});

                        values.put("s_value", offRank);
                        database.update("settings", values, "s_name=?", new String[]{"InstallerRank"});

                        values.put("s_value", mobileInput.getText().toString());
                        database.update("settings", values, "s_name=?", new String[]{"InstallerMobNo"});

                        values.put("s_value", cityInput.getText().toString());
                        database.update("settings", values, "s_name=?", new String[]{"InstallerCD"});

                        values.put("s_value", specialUnitInput.getText().toString());
                        database.update("settings", values, "s_name=?", new String[]{"InstallerSpl"});

                        values.put("s_value", selectedOption);
                        database.update("settings", values, "s_name=?", new String[]{"InstallerType"});
                        values.put("s_value", "Enabled");
                        database.update("settings", values, "s_name=?", new String[]{"CallerIdentifier"});
                        // The same seven settings are written a second time, into the
                        // AssetDatabaseHelper database; from here on, the database field points
                        // there.
                        settingsHelper = new AssetDatabaseHelper(this);
                        database = settingsHelper.getWritableDatabase();

                        values.put("s_value", offName);
                        database.update("settings", values, "s_name=?", new String[]{"InstallerName"});

                        values.put("s_value", offRank);
                        database.update("settings", values, "s_name=?", new String[]{"InstallerRank"});

                        values.put("s_value", mobileInput.getText().toString());
                        database.update("settings", values, "s_name=?", new String[]{"InstallerMobNo"});

                        values.put("s_value", cityInput.getText().toString());
                        database.update("settings", values, "s_name=?", new String[]{"InstallerCD"});

                        values.put("s_value", specialUnitInput.getText().toString());
                        database.update("settings", values, "s_name=?", new String[]{"InstallerSpl"});

                        values.put("s_value", selectedOption);
                        database.update("settings", values, "s_name=?", new String[]{"InstallerType"});
                        values.put("s_value", "Enabled");
                        database.update("settings", values, "s_name=?", new String[]{"CallerIdentifier"});

                        // MainActivity is started and finish() removes Setup from the back stack,
                        // so pressing Back does not return to this form.
                        Toast.makeText(getApplicationContext(), "Successfully Installed", Toast.LENGTH_LONG).show();
                        Intent cug = new Intent(Setup.this, MainActivity.class);
                        startActivity(cug);
                        finish();
                    } else {
                        // Reached when no cug row matched both the entered number and the chosen
                        // rank.
                        Toast.makeText(getApplicationContext(), "Please enter yout Correct CUG No and Your Rank", Toast.LENGTH_LONG).show();
                    }
                }
                // Reached after either branch of the Officers/Others check, so it closes whichever
                // cursor was assigned last in this method.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "Rank and Mobile number fields are Mandatory.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds the views, opens the cug database, pre-fills the mobile field from the saved
     * InstallerMobNo setting, then wires the three picker fields and the save button.
     */
    @Override
    protected void onCreate(Bundle si) {
        super.onCreate(si);
        setContentView(R.layout.setup);

        rankInput = findViewById(R.id.editRank);
        mobileInput = findViewById(R.id.editMob);

        cityInput = findViewById(R.id.editCity);
        specialUnitInput = findViewById(R.id.editSpl);

        searchButton = findViewById(R.id.button1);


        cugHelper = new CompressedDatabaseHelper(this);
        // The database and cursor set here are the shared fields that every listener below uses.
        database = cugHelper.getWritableDatabase();
        cursor = database.query("settings", new String[]{"_id", "s_name", "s_value"},
                "s_name=?", new String[]{"InstallerMobNo"}, null, null, null);
        // If no InstallerMobNo row exists, moveToFirst fails and the mobile field stays empty.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mobileInput.setText(cursor.getString(2));
            }
        }

        // Focus and click both open the rank picker, so it appears whether or not the field
        // already has focus.
        rankInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The field is cleared first, so dismissing the dialog without a pick leaves
                    // the rank empty, which saveInstaller rejects.
                    rankInput.setText("");
                    final Dialog d = new Dialog(Setup.this);
                    d.setContentView(R.layout.cities);
                    d.setTitle("List of Ranks");
                    rankList = d.findViewById(R.id.rankList);
                    String[] cols = {"_id", "r_name"};
                    // The previous shared cursor is closed before it is replaced; the adapter and
                    // the item handler below both use the new one.
                    cursor.close();
                    // Only ranks flagged r_setup = 1 are offered, in ascending r_sorder.
                    cursor = database.query("ranks", cols, "r_setup=?",
                            new String[]{"1"}, null, null, "r_sorder ASC");
                    // Define an array of column names to use
                    String[] names = {"r_name"};
                    // Build simple list adapter using above data
                    rankAdapter = new SimpleCursorAdapter(
                            getApplicationContext(), android.R.layout.simple_list_item_2,
                            cursor, names, new int[]{android.R.id.text1});
                    rankList.setAdapter(rankAdapter);
                    Log.d("Rank", "b4 show");
                    d.show();

                    rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                            // The position lines up with the cursor row because the adapter was
                            // built from this same cursor; column 1 is r_name.
                            cursor.moveToPosition(position);
                            rankInput.setText(cursor.getString(1));
                            d.cancel();
                        }
                    });
                }
            }
        });
        // Click version of the same rank picker; its rows use simple_list_item_1 instead of
        // simple_list_item_2.
        rankInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the field as the focus handler does, so an empty rank means no choice was
                // made.
                rankInput.setText("");
                final Dialog d = new Dialog(Setup.this);
                d.setContentView(R.layout.cities);
                d.setTitle("List of Ranks");
                rankList = d.findViewById(R.id.rankList);
                String[] cols = {"_id", "r_name"};
                // Replaces the shared cursor; any earlier dialog's item handler would now read
                // from this new result.
                cursor.close();
                cursor = database.query("ranks", cols, "r_setup=?",
                        new String[]{"1"}, null, null, "r_sorder ASC");
                // Define an array of column names to use
                String[] names = {"r_name"};
                // Build simple list adapter using above data
                rankAdapter = new SimpleCursorAdapter(
                        getApplicationContext(), android.R.layout.simple_list_item_1,
                        cursor, names, new int[]{android.R.id.text1});
                rankList.setAdapter(rankAdapter);
                Log.d("Rank", "b4 show");
                d.show();

                rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                        cursor.moveToPosition(position);
                        rankInput.setText(cursor.getString(1));
                        d.cancel();
                    }
                });
            }
        });

        // City/district picker: lists cdsb rows of type a, c or d, except the row named Chennai
        // City, sorted by type and then by name.
        cityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Clearing first means closing the dialog without a pick leaves no city; for
                    // Others, the special unit must then be set instead.
                    cityInput.setText("");
                    final Dialog d = new Dialog(Setup.this);
                    d.setContentView(R.layout.specialunits);
                    d.setTitle("List of City/District");
                    cityList = d.findViewById(R.id.Chennaicities);
                    String[] cols = {"_id", "c_name"};
                    // The previous shared cursor is closed before the cdsb query replaces it.
                    cursor.close();
                    cursor = database.query("cdsb", cols, "(c_type=? or c_type=? or c_type=?) and c_name!=?",
                            new String[]{"a", "c", "d", "Chennai City"}, null, null, "c_type asc,c_name asc", null);
                    String[] names = {"c_name"};
                    listAdapter = new SimpleCursorAdapter(
                            getApplicationContext(), android.R.layout.simple_list_item_1,
                            cursor, names, new int[]{android.R.id.text1});
                    cityList.setAdapter(listAdapter);
                    d.show();

                    cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                            // Column 1 of this cursor is c_name, which is copied into the city
                            // field.
                            cursor.moveToPosition(position);
                            cityInput.setText(cursor.getString(1));
                            d.cancel();
                        }
                    });
                }
            }
        });

        // Click version of the same city/district picker, with the same query, ordering and
        // handler.
        cityInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cityInput.setText("");
                final Dialog d = new Dialog(Setup.this);
                d.setContentView(R.layout.specialunits);
                d.setTitle("List of City/District");
                cityList = d.findViewById(R.id.Chennaicities);
                String[] cols = {"_id", "c_name"};
                // As in the focus handler, this closes whatever cursor another picker or the
                // pre-fill left.
                cursor.close();
                cursor = database.query("cdsb", cols, "(c_type=? or c_type=? or c_type=?) and c_name!=?",
                        new String[]{"a", "c", "d", "Chennai City"}, null, null, "c_type asc,c_name asc", null);
                String[] names = {"c_name"};
                listAdapter = new SimpleCursorAdapter(
                        getApplicationContext(), android.R.layout.simple_list_item_1,
                        cursor, names, new int[]{android.R.id.text1});
                cityList.setAdapter(listAdapter);
                d.show();

                cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                        cursor.moveToPosition(position);
                        cityInput.setText(cursor.getString(1));
                        d.cancel();
                    }
                });
            }
        });

        // Special-unit picker: lists cdsb rows of type s or b, sorted by c_name.
        specialUnitInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Cleared on open, so the saved value is always one chosen from the list or
                    // left empty.
                    specialUnitInput.setText("");
                    final Dialog d = new Dialog(Setup.this);
                    d.setContentView(R.layout.specialunits);
                    d.setTitle("List of Special Units");
                    specialUnitList = d.findViewById(R.id.Chennaicities);
                    String[] cols = {"_id", "c_name"};
                    cursor.close();
                    cursor = database.query("cdsb", cols, "c_type=? or c_type=?",
                            new String[]{"s", "b"}, null, null, "c_name", null);
                    String[] names = {"c_name"};
                    listAdapter = new SimpleCursorAdapter(
                            getApplicationContext(), android.R.layout.simple_list_item_1,
                            cursor, names, new int[]{android.R.id.text1});
                    specialUnitList.setAdapter(listAdapter);
                    d.show();

                    specialUnitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                            // The clicked position selects the matching row of the cursor that
                            // backs this list; column 1 is the unit name.
                            cursor.moveToPosition(position);
                            specialUnitInput.setText(cursor.getString(1));
                            d.cancel();
                        }
                    });
                }
            }
        });
        // Click version of the special-unit picker, identical to the focus handler.
        specialUnitInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                specialUnitInput.setText("");
                final Dialog d = new Dialog(Setup.this);
                d.setContentView(R.layout.specialunits);
                d.setTitle("List of Special Units");
                specialUnitList = d.findViewById(R.id.Chennaicities);
                String[] cols = {"_id", "c_name"};
                cursor.close();
                cursor = database.query("cdsb", cols, "c_type=? or c_type=?",
                        new String[]{"s", "b"}, null, null, "c_name", null);
                String[] names = {"c_name"};
                listAdapter = new SimpleCursorAdapter(
                        getApplicationContext(), android.R.layout.simple_list_item_1,
                        cursor, names, new int[]{android.R.id.text1});
                specialUnitList.setAdapter(listAdapter);
                d.show();

                specialUnitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                        cursor.moveToPosition(position);
                        specialUnitInput.setText(cursor.getString(1));
                        d.cancel();
                    }
                });
            }
        });

        // The listeners above run only on later input, so this closes the cursor from the settings
        // pre-fill query.
        if (cursor != null) {
            cursor.close();
        }

        // The button only calls saveInstaller; all validation, saving and navigation happen there.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("Search", "Inside btn");
                saveInstaller();
            }
        });
    }
}
