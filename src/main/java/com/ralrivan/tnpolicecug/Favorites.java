/*
 * Lists every cug row whose c_fav is "1", showing name and rank in a two-line list, and opens
 * ContactDetail for the tapped row. The query cursor is kept as a field because both the adapter
 * and the click listener read from it; onDestroy closes it along with the helper. The list is
 * built once in onCreate.
 */
package com.ralrivan.tnpolicecug;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import app.data.CompressedDatabaseHelper;

import com.google.android.material.appbar.MaterialToolbar;

public class Favorites  extends AppCompatActivity {
    ListView listView;
    CompressedDatabaseHelper dbHelper;
    SQLiteDatabase database;
    Cursor cursor;
    SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        MaterialToolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("TNPolice CUG");
        setSupportActionBar(toolbar);
        listView = findViewById(R.id.favs_ListView);
        dbHelper = new CompressedDatabaseHelper(this);
        database = dbHelper.getWritableDatabase();
        // Favourites are read from the c_fav flag in the cug table, not from the separate favs
        // table that ContactDetail also writes.
        cursor = database.query("cug", new String[]{"_id", "c_name", "c_rank"}, "c_fav=?", new String[]{"1"}, null, null, null);
        // The adapter is set only when at least one row exists; otherwise the list stays without
        // an adapter and shows nothing.
        if(cursor != null && cursor.moveToFirst()) {
            String[] from = {"c_name", "c_rank"};
            // c_name goes to the first line and c_rank to the second, pairing each from entry with
            // the to entry at the same index.
            int[] to = {android.R.id.text1, android.R.id.text2};
            adapter = new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, cursor, from, to);
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    // The adapter is backed by this cursor, so a list
                                                    // position is also a cursor row, and column 0 is _id
                                                    // from the projection.
                                                    cursor.moveToPosition(position);
                                                    String displayId = cursor.getString(0);
                                                    Intent contactDetail = new Intent(getApplicationContext(), ContactDetail.class);
                                                    // Passed as a string under "ID", which ContactDetail
                                                    // uses as the selection argument for its _id query.
                                                    contactDetail.putExtra("ID", displayId);
                                                    startActivity(contactDetail);
                                                }
                                            });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cursor.close();
        dbHelper.close();
    }

}
