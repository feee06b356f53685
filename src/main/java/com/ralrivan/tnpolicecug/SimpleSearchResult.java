/*
 * Lists cug rows whose phone numbers contain the search term sent by SimpleSearch, then narrows
 * that list as the user types extra words, each of which must match a name, a rank or a number.
 * loadResults runs the first query, and filterResults rebuilds the WHERE clause on each text
 * change and swaps a new cursor into the list. isLimited, set from checkInstaller before any query
 * runs, caps every query at 10 rows. Item clicks read the row id from the current cursor and open
 * ContactDetail.
 */
package com.ralrivan.tnpolicecug;

import android.app.Activity;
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

import app.data.CompressedDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class SimpleSearchResult extends Activity {
    SQLiteDatabase database;
    CompressedDatabaseHelper cugHelper;
    Cursor cursor;
    ListView resultList;
    EditText searchInput;
    TextView headerText;
    String searchTerm, query;
    SimpleCursorAdapter resultAdapter;
    /**
     * Set once in onCreate; when true, every query adds a LIMIT of 10.
     */
    Boolean isLimited = false;

    private void loadResults() {
        // onCreate sets query to the literal "" just before this call, so the number-only branch
        // runs; otherwise the work is handed to filterResults.
        if (query == "") {
            String phn = searchTerm;
            String[] likeCriteria = {"%" + phn + "%", "%" + phn + "%", "%" + phn + "%"};
            String[] cols = new String[]{"_id", "c_name", "c_rankunit"};
            if (isLimited) {
                cursor = database.query("cug", cols, "(c_mobno like ? OR c_altmobno like ? OR c_noncugno like ?)",
                        likeCriteria, null, null, "c_mobno asc,c_name asc,c_rankunit asc", "10");
            } else {
                cursor = database.query("cug", cols, "(c_mobno like ? OR c_altmobno like ? OR c_noncugno like ?)",
                        likeCriteria, null, null, "c_mobno asc,c_name asc,c_rankunit asc", null);
            }
            String[] names = new String[]{"c_name", "c_rankunit"};
            resultAdapter = new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, cursor, names, new int[]{android.R.id.text1, android.R.id.text2});
            resultList.setAdapter(resultAdapter);
            // The header shows the term and the row count, for example 12345(3); with isLimited
            // the count is at most 10.
            headerText.setText(searchTerm + "(" + cursor.getCount() + ")");
        } else {
            filterResults(query);
        }
    }

    /**
     * Returns true only when the saved InstallerMobNo equals one fixed number; it expects that
     * settings row to exist.
     */
    public Boolean checkInstaller() {
        database = cugHelper.getWritableDatabase();
        Cursor cursor = database.query("settings", new String[]{"_id", "s_name", "s_value"},
                "s_name=?", new String[]{"InstallerMobNo"}, null, null, null);
        cursor.moveToFirst();
        if (cursor.getString(2).equals("5550100123")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the original number match and adds the filter. With a space in the filter, each
     * non-empty word becomes its own AND group, which may match name, rank or any number column.
     */
    public void filterResults(String filter) {
        database = cugHelper.getWritableDatabase();
        String selKey = "";
        String[] selVal;
        if (filter.contains(" ")) {
            String[] filterTerm = filter.split("\\s+");
            List<String> filterList = new ArrayList<String>();
            filterList.add("%" + searchTerm + "%");
            filterList.add("%" + searchTerm + "%");
            filterList.add("%" + searchTerm + "%");
            selKey = "(c_mobno like ? OR c_altmobno like ? OR c_noncugno like ?) AND ";
            // The filter "ram si" adds two groups and 13 arguments: 3 for the term, then 5 for
            // each word.
            for (int i = 0; i < filterTerm.length; i++) {
                if (!filterTerm[i].trim().equals("")) {
                    selKey += "(c_name like ? OR c_rank like ? OR c_mobno like ? OR c_altmobno like ? OR c_noncugno like ?) AND ";
                    filterList.add("%" + filterTerm[i] + "%");
                    filterList.add("%" + filterTerm[i] + "%");
                    filterList.add("%" + filterTerm[i] + "%");
                    filterList.add("%" + filterTerm[i] + "%");
                    filterList.add("%" + filterTerm[i] + "%");
                    Log.d("TopSearch", "Search : " + filterTerm[i]);
                }
            }

            // Ends the clause after the trailing AND; this test also leaves out any row whose _id
            // is 0.
            selKey = selKey + "_id!=0";
            selVal = new String[filterList.size()];
            filterList.toArray(selVal);
        } else {
            // Single-word filter: 3 arguments for the term, then 5 for the filter, in placeholder
            // order. An empty filter becomes %%, which matches any row that has at least one
            // non-null name, rank or number.
            selVal = new String[]{"%" + searchTerm + "%", "%" + searchTerm + "%", "%" + searchTerm + "%",
                    "%" + filter + "%", "%" + filter + "%", "%" + filter + "%", "%" + filter + "%", "%" + filter + "%"};
            selKey = "(c_mobno like ? OR c_altmobno like ? OR c_noncugno like ?) and (c_name like ? OR " +
                    "c_rank like ? OR c_mobno like ? OR " +
                    "c_altmobno like ? OR c_noncugno like ?)";
        }
        String[] cols = new String[]{"_id", "c_name", "c_rankunit"};
        // Closes the cursor from the previous query, which loadResults always set first during
        // onCreate.
        cursor.close();
        if (isLimited) {
            cursor = database.query("cug", cols, selKey, selVal, null, null, "c_mobno asc,c_name asc,c_rankunit asc", "10");
        } else {
            cursor = database.query("cug", cols, selKey, selVal, null, null, "c_mobno asc,c_name asc,c_rankunit asc", null);
        }
        String[] names = new String[]{"c_name", "c_rankunit"};
        resultAdapter = new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, cursor, names, new int[]{android.R.id.text1, android.R.id.text2});
        resultList.setAdapter(resultAdapter);
        headerText.setText(searchTerm + "(" + cursor.getCount() + ")");
    }

    @Override
    protected void onCreate(Bundle si) {
        super.onCreate(si);
        setContentView(R.layout.searchresult);
        // Result resource
        resultList = findViewById(R.id.resultList);
        headerText = findViewById(R.id.searchHeader);
        searchInput = findViewById(R.id.searchInput);

        cugHelper = new CompressedDatabaseHelper(this);
        database = cugHelper.getWritableDatabase();

        // Must run before loadResults, so the very first query already applies the 10-row limit.
        isLimited = checkInstaller();

        Intent intent = getIntent();
        searchTerm = intent.getStringExtra("SearchTerm");
        // An empty query makes loadResults take its number-only branch.
        query = "";

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                // The position lines up with the cursor currently backing the list, because each
                // query installs a new adapter on that same cursor.
                cursor.moveToPosition(position);
                String id = cursor.getString(0);
                Intent singleDetail = new Intent(getApplicationContext(), ContactDetail.class);
                singleDetail.putExtra("ID", id);
                startActivity(singleDetail);
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change reruns the full query with the whole text of the box.
                filterResults(searchInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Runs last, after the listeners are set, so the list is filled from the search term as
        // soon as the screen opens.
        loadResults();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor always exists here, because loadResults assigned it during onCreate.
        cursor.close();
        cugHelper.close();
    }
}
