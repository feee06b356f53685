/*
 * Shows the contacts of one group, whose name is stored in the "settings" table under
 * "latestGroup", and filters them as the user types. onCreate reads the installer flag and the
 * group name. If the name is empty it hands over to the Groups screen; otherwise it binds the
 * views and calls refreshList, which picks a query on table "cug" by group name and binds it to a
 * two-line list through a SimpleCursorAdapter. Each text change in the search box calls
 * searchGroup, which rebuilds the WHERE clause and replaces the shared cursor and adapter. The
 * click listener reads the tapped row's _id from that cursor and passes it to ContactDetail.
 */
package com.ralrivan.tnpolicecug;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import app.data.CompressedDatabaseHelper;

public class MyGroup extends AppCompatActivity {

    CompressedDatabaseHelper dbHelper;
    EditText searchBox;
    SQLiteDatabase database;
    ListView listView;
    /**
     * Holds the result set the list is showing now. refreshList and searchGroup replace it, and
     * the click listener moves it by list position, so it must stay the cursor wrapped by the
     * adapter bound to listView.
     */
    Cursor cursor;
    SimpleCursorAdapter adapter;
    /**
     * onCreate sets searchText to empty. refreshList runs its own group queries only while it is
     * empty; otherwise it passes the text to searchGroup.
     */
    String latestGroup,searchText;
    TextView countLabel;
    /**
     * Set once in onCreate from checkInstaller. When true, every "cug" query in refreshList and
     * searchGroup passes "10" as the row limit.
     */
    Boolean isInstaller=false;


    /**
     * Chooses one of five query shapes by the stored group name: three fixed groups with their own
     * column filters; "Simple Search", which matches a stored number fragment; and any other name,
     * which is looked up in table "cdsb". Each branch binds its result to the list. The label then
     * shows the name and row count, e.g. "ADSP/DSP Numbers (12)".
     */
    private void refreshList(){

        if(searchText==""){
            int count=0;
            Log.d("LatestGroup1",latestGroup);
                if(latestGroup.equals("Senior Officer Numbers")){
                    String[] allColumns = { "_id", "c_name", "c_rankoff" };
                    if(isInstaller){
                        // The last argument is the LIMIT clause as text; the non-installer query
                        // below omits it and returns every matching row.
                        cursor = database.query("cug", allColumns,"c_officer=?",new String[]{"1"}, null,null,"c_name asc,c_rank asc", "10");
                    }else {
                        cursor = database.query("cug", allColumns,"c_officer=?",new String[]{"1"}, null,null,"c_name asc,c_rank asc");
                    }
                    if (cursor != null) {
                        // Only in this branch is the adapter built after checking for a first row.
                        // With no rows, count stays 0 and the list keeps its previous adapter.
                        if (cursor.moveToFirst()) {
                            String[] fromColumn = new String[]{"c_name", "c_rankoff"};
                            int[] toView = new int[]{android.R.id.text1, android.R.id.text2};
                            adapter = new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, cursor, fromColumn, toView);
                            listView.setAdapter(adapter);
                            count=cursor.getCount();
                        }
                    }
                }else if(latestGroup.equals("ADSP/DSP Numbers")){
                    String[] allColumns = { "_id", "c_name", "c_rankunit" };
                    if(isInstaller){
                         // A row qualifies with either rank value. This group shows c_rankunit as
                         // its second line, while the senior group shows c_rankoff.
                         cursor = database.query("cug", allColumns,"c_rankoff=? or c_rankoff=?",new String[]{"ADSP","DSP"}, null,null,"c_name asc,c_rank asc","10");
                    }else{
                        cursor = database.query("cug", allColumns,"c_rankoff=? or c_rankoff=?",new String[]{"ADSP","DSP"}, null,null,"c_name asc,c_rank asc",null);
                    }
                        String[] fromColumn = new String[]{"c_name", "c_rankunit"};
                        int [] toView = new int[] {android.R.id.text1,android.R.id.text2};
                        adapter = new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, cursor, fromColumn, toView);
                        listView.setAdapter(adapter);
                        count=cursor.getCount();

                }else if(latestGroup.equals("PS/SDO Numbers")){
                    String[] allColumns = { "_id", "c_name", "c_rankunit" };
                    if(isInstaller){
                        cursor = database.query("cug", allColumns,"c_fwt=?",new String[]{"1"}, null,null,"c_name asc,c_rank asc", "10");
                    }else {
                        cursor = database.query("cug", allColumns,"c_fwt=?",new String[]{"1"}, null,null,"c_name asc,c_rank asc", null);
                    }
                    String[] fromColumn = new String[]{"c_name", "c_rankunit"};
                    int [] toView = new int[] {android.R.id.text1,android.R.id.text2};
                    adapter = new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, cursor, fromColumn, toView);
                    listView.setAdapter(adapter);
                    count=cursor.getCount();
                }else if(latestGroup.equals("Simple Search")){
                    Log.d("LatestGroup1","ss");
                    // The fragment comes from the "SimpleSearch" setting, not from the search box.
                    // Wrapping it in % lets each LIKE match it anywhere, so "0100" finds any
                    // number that contains those four digits.
                    String searchString = getSimpleSearch();
                    Log.d("Sim","SIM");
                    String[] allColumns = { "_id", "c_name", "c_rankunit" };
                    if(isInstaller){
                    cursor = database.query("cug", allColumns,"(c_mobno like ? OR c_altmobno like ? OR c_noncugno like ?)",new String[]{"%"+searchString+"%", "%"+searchString+"%", "%"+searchString+"%"}, null,null,"c_name asc,c_rankunit asc", "10");
                    }else{
                        cursor = database.query("cug", allColumns,"(c_mobno like ? OR c_altmobno like ? OR c_noncugno like ?)",new String[]{"%"+searchString+"%", "%"+searchString+"%", "%"+searchString+"%"}, null,null,"c_name asc,c_rankunit asc", null);
                    }
                    String[] fromColumn = new String[]{"c_name", "c_rankunit"};
                    int [] toView = new int[] {android.R.id.text1,android.R.id.text2};
                    adapter = new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, cursor, fromColumn, toView);
                    listView.setAdapter(adapter);
                    count=cursor.getCount();
                }else {
                    Log.d("LatestGroup1","else");
                    // Look up the group id by the group's name
                    String[] searchColumns = { "_id", "c_name"};
                    // Only the first row with this exact name is used; if none exists, count stays
                    // 0 and the label shows "(0)".
                    cursor =  database.query("cdsb",searchColumns,"c_name=?",new String[] {latestGroup},null,null,null);
                    if(cursor!=null){
                    if(cursor.moveToFirst()){
                        // The _id is read as text because it is bound as a selection argument to
                        // both c_cdsbno and c_splno.
                        String groupId=cursor.getString(cursor.getColumnIndex("_id"));
                        // The lookup cursor is closed before the field is reassigned to the member
                        // query, which the adapter then wraps.
                        cursor.close();
                    String[] allColumns = { "_id", "c_name", "c_rankunit" };
                    if(isInstaller){
                        cursor = database.query("cug", allColumns,"c_cdsbno=? or c_splno=?",new String[]{groupId,groupId}, null,null,"c_name asc,c_rankunit asc", "10");
                    }else {
                        cursor = database.query("cug", allColumns,"c_cdsbno=? or c_splno=?",new String[]{groupId,groupId}, null,null,"c_name asc,c_rankunit asc", null);
                    }
                        cursor.moveToFirst();
                            String[] fromColumn = new String[]{"c_name", "c_rankunit"};
                            int[] toView = new int[]{android.R.id.text1, android.R.id.text2};
                            adapter = new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, cursor, fromColumn, toView);
                            listView.setAdapter(adapter);
                        count = cursor.getCount();
                        }
                    }


                    }
            // Reached after every branch, so the label also updates when a query returned no rows.
            countLabel.setText(latestGroup+" ("+count+")");

        }else{

                searchGroup(searchText);

        }

    }

    // Results are limited to 10 rows for this installer number
    public Boolean checkInstaller(){
        // Assumes an "InstallerMobNo" row exists; s_value is index 2 in this projection.
        String[] allColumns = { "_id", "s_name", "s_value" };
        database =dbHelper.getWritableDatabase();
        Cursor settingCursor = database.query("settings",allColumns,"s_name=?",new String[]{"InstallerMobNo"},null,null,null);
        settingCursor.moveToFirst();
        String installerMobNo=settingCursor.getString(2);
        settingCursor.close();
        // Only an exact match with this one fixed number enables the 10-row limit. Any other
        // stored value, including an empty one, returns false.
        if(installerMobNo.equals("5550100000")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns s_value of the "latestGroup" row. An empty value makes onCreate switch to the Groups
     * screen. It also assigns the shared database field.
     */
    public String getLatestGroup(){
        String[] allColumns = { "_id", "s_name", "s_value" };
        database =dbHelper.getWritableDatabase();
        Cursor settingCursor = database.query("settings",allColumns,"s_name=?",new String[]{"latestGroup"},null,null,null);
        settingCursor.moveToFirst();
        String latestGroup=settingCursor.getString(2);
        settingCursor.close();
        return latestGroup;
    }

    /**
     * Reads the number fragment that the "Simple Search" group matches in refreshList and
     * searchGroup.
     */
    public String getSimpleSearch(){
        String[] allColumns = { "_id", "s_name", "s_value" };
        database =dbHelper.getWritableDatabase();
        Cursor settingCursor = database.query("settings",allColumns,"s_name=?",new String[]{"SimpleSearch"},null,null,null);
        settingCursor.moveToFirst();
        String laststring=settingCursor.getString(2);
        settingCursor.close();
        return laststring;
    }

    /**
     * Rebuilds the list from the typed text, within the current group. Text with a space is split
     * on runs of whitespace, and each non-blank word adds its own AND-ed LIKE group, so every word
     * must appear somewhere. Text without a space is matched as one fragment against more columns,
     * including phone numbers. For "raj chennai" in the ADSP/DSP group, the clause is the rank
     * test, then two (c_name like ? OR c_rankunit like ?) groups, then _id!=0, with four
     * arguments.
     */
    public void searchGroup(String searchText){
            Log.d("SearchView", "10");
            database = dbHelper.getWritableDatabase();
            // The group is read again from settings, so the search follows the stored value.
            latestGroup=getLatestGroup();
            if (latestGroup != "") {
                String[] allColumns = {"_id", "c_name", "c_rankunit"};
                String searchQuery = "";
                String[] selectionArgs;

                if (latestGroup.equals("Senior Officer Numbers")) {
                    if (searchText.contains(" ")) {
                        // A leading space makes split return an empty first word; the blank check
                        // below skips it, so it adds no LIKE group or arguments.
                        String[] searchQueries = searchText.split("\\s+");
                        searchQuery = "c_officer=? and ";

                        List<String> params = new ArrayList<>();
                        // This "1" binds the c_officer placeholder, so it must come before the
                        // word arguments to match the clause order.
                        params.add("1");

                        for (int index = 0; index < searchQueries.length; index++) {
                            if (!searchQueries[index].trim().equals("")) {
                                searchQuery = searchQuery + "(c_name like ? OR c_rankoff like ? OR c_rankunit like ?) AND ";
                                params.add("%" + searchQueries[index] + "%");
                                params.add("%" + searchQueries[index] + "%");
                                params.add("%" + searchQueries[index] + "%");

                                Log.d("TopSearch", "Search : " + searchQueries[index]);
                            }

                        }

                        // Each word leaves a trailing AND, and _id!=0 completes it. If every word
                        // was blank, the group filter is followed directly by this test.
                        searchQuery = searchQuery + "_id!=0";
                        selectionArgs = new String[params.size()];
                        params.toArray(selectionArgs);

                    } else {
                        // A single fragment is tested against six columns, including the three
                        // phone-number columns, so typing digits finds a number.
                        searchQuery = "c_officer=1 and (c_name like ? OR c_rankoff like ? OR c_rankunit like ? OR c_mobno like ? OR c_altmobno like ? OR c_noncugno like ?)";
                        selectionArgs = new String[]{"%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%"};
                    }

                } else if (latestGroup.equals("ADSP/DSP Numbers")) {
                    if (searchText.contains(" ")) {
                        String[] searchQueries = searchText.split("\\s+");
                        List<String> params = new ArrayList<>();

                        // The rank values are written into the SQL here, so params holds only word
                        // arguments, two per word.
                        searchQuery = "(c_rankoff='ADSP' or c_rankoff='DSP') and ";
                        for (int index = 0; index < searchQueries.length; index++) {
                            if (!searchQueries[index].trim().equals("")) {
                                searchQuery = searchQuery + "(c_name like ? OR c_rankunit like ?) AND ";
                                params.add("%" + searchQueries[index] + "%");
                                params.add("%" + searchQueries[index] + "%");

                                Log.d("TopSearch", "Search : " + searchQueries[index]);
                            }
                        }
                        searchQuery = searchQuery + "_id!=0";
                        selectionArgs = new String[params.size()];
                        params.toArray(selectionArgs);


                    } else {
                        searchQuery = "(c_rankoff='ADSP' or c_rankoff='DSP') and (c_name like ? OR c_rankunit like ? OR c_mobno like ?)";
                                selectionArgs = new String[]{"%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%"};
                        }


                } else if (latestGroup.equals("PS/SDO Numbers")) {
                    if (searchText.contains(" ")) {
                        String[] searchQueries = searchText.split("\\s+");
                        List<String> params = new ArrayList<>();
                        // This parenthesis is closed by the _id!=0) tail appended after the loop.
                        searchQuery = "(c_fwt=? and ";
                        params.add("1");
                        for (int index = 0; index < searchQueries.length; index++) {
                            if (!searchQueries[index].trim().equals("")) {
                                searchQuery = searchQuery + "(c_name like ? OR c_rankunit like ?) AND ";
                                params.add("%" + searchQueries[index] + "%");
                                params.add("%" + searchQueries[index] + "%");

                                Log.d("TopSearch", "Search : " + searchQueries[index]);
                            }
                        }

                        searchQuery = searchQuery + "_id!=0)";

                        selectionArgs = new String[params.size()];
                        params.toArray(selectionArgs);


                    } else {
                        searchQuery = "c_fwt=1 and (c_name like ? OR c_rankunit like ? OR c_mobno like ?)";
                        selectionArgs = new String[]{"%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%"};
                    }


                } else if (latestGroup.contains("Simple Search")) {

                    // A row must match the stored fragment in a phone column and also the typed
                    // text in name, rank or a phone column. The first three arguments fill the
                    // first group and the last five fill the second.
                    String searchString = getSimpleSearch();
                    searchQuery = "(c_mobno like ? OR c_altmobno like ? OR c_noncugno like ?) and (c_name like ? OR c_rank like ? OR c_mobno like ? OR c_altmobno like ? OR c_noncugno like ?)";
                    selectionArgs = new String[]{"%" + searchString + "%", "%" + searchString + "%", "%" + searchString + "%", "%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%"};


                } else {
                    // Look up the group id by the group's name
                    String[] searchColumns = {"_id", "c_name"};
                    // As in refreshList, nothing new is bound when no "cdsb" row has this name.
                    cursor.close();
                    cursor = database.query("cdsb", searchColumns, "c_name=?", new String[]{latestGroup}, null, null, null);
                    if (!cursor.moveToFirst()) return;
                    // As in refreshList, the group's _id becomes two selection arguments, one for
                    // c_cdsbno and one for c_splno.
                    String groupId = cursor.getString(cursor.getColumnIndex("_id"));


                    if (searchText.contains(" ")) {
                        String[] searchQueries = searchText.split("\\s+");
                        List<String> params = new ArrayList<>();
                        searchQuery = "(c_cdsbno=? or c_splno=?) and ";
                        // Both group ids are added before any word so they line up with the two
                        // leading placeholders.
                        params.add(groupId);
                        params.add(groupId);
                        for (int index = 0; index < searchQueries.length; index++) {
                            if (!searchQueries[index].trim().equals("")) {
                                searchQuery = searchQuery + "(c_name like ? OR c_rankunit like ?) AND ";
                                params.add("%" + searchQueries[index] + "%");
                                params.add("%" + searchQueries[index] + "%");
                                Log.d("TopSearch", "Search : " + searchQueries[index]);

                            }
                        }
                        searchQuery = searchQuery + "_id!=0";

                        selectionArgs = new String[params.size()];
                        params.toArray(selectionArgs);

                    } else {
                        searchQuery = "(c_cdsbno=? or c_splno=?) and (c_name like ? OR c_rankunit like ? OR c_mobno like ?)";
                        selectionArgs = new String[]{groupId,groupId, "%" + searchText + "%", "%" + searchText + "%", "%" + searchText + "%"};
                    }


                }

                Log.d("Top Search", searchQuery);

                // The query asks SQLite for DISTINCT rows over the three projected columns.
                boolean distinct = true;
                // The old cursor is closed before the field is replaced; the old adapter keeps
                // referring to it until setAdapter below installs the new one.
                cursor.close();
                if (isInstaller) {
                    // Only c_rankunit carries asc; c_name sorts ascending by SQL default anyway.
                    cursor = database.query(distinct, "cug", allColumns, searchQuery, selectionArgs, null, null, "c_name, c_rankunit asc", "10");
                } else {
                    cursor = database.query(distinct, "cug", allColumns, searchQuery, selectionArgs, null, null, "c_name, c_rankunit asc", null);
                }
                cursor.moveToFirst();


                String[] fromColumn = new String[]{"c_name", "c_rankunit"};
                int[] toView = new int[]{android.R.id.text1, android.R.id.text2};
                adapter = new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, cursor, fromColumn, toView);
                listView.setAdapter(adapter);
                int count = cursor.getCount();
                // Unlike refreshList, this label is not reached if the early return for an unknown
                // group name was taken.
                countLabel.setText(latestGroup + " (" + count + ")");

            }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper=new CompressedDatabaseHelper(this);
        // The flag must be set before refreshList or any search runs, since every member query
        // reads it.
        isInstaller = checkInstaller();

            latestGroup = getLatestGroup();
        // With no stored group, this screen starts Groups and finishes without setting a layout,
        // so no list or listeners exist.
        if(latestGroup.equals("")){
            Intent intent=new Intent(this,Groups.class);
            startActivity(intent);
            finish();
        }else {
            setContentView(R.layout.my_group);
            MaterialToolbar toolbar = findViewById(R.id.appBarLayout);
            toolbar.setTitle("TNPolice CUG");
            setSupportActionBar(toolbar);
            listView =  findViewById(R.id.listView);
            searchBox=findViewById(R.id.searchBox);
            countLabel = findViewById(R.id.TextCount);
            searchText = "";


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // Column 0 is _id in every projection used here; the position is valid only
                    // while the bound adapter wraps this same cursor.
                    cursor.moveToPosition(position);
                    String ID = cursor.getString(0);
                    Intent intent = new Intent(getApplicationContext(), ContactDetail.class);
                    intent.putExtra("ID", ID);
                    startActivity(intent);

                }
            });

            searchBox.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Every keystroke runs a new query with the box's current text; an empty box
                    // gives %% patterns that match any non-null value.
                    searchGroup(searchBox.getText().toString());

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Listeners are attached first, so the list is filled only after the views are bound.
            refreshList();
            }

    }

    @Override
    public void onPause(){
        super.onPause();
    }
}
