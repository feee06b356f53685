/*
 * Live phone-number lookup: as digits are typed, or arrive in shared text, updateSearchState
 * counts cug rows whose mobile, alternate or non-CUG number contains the input. It then sets the
 * button's label and enabled state to match. The button opens ContactDetail for a single match, or
 * SimpleSearchResult with the term and count for several. The cursor field links the two steps,
 * because the click handler reads the count and row from the last query updateSearchState ran.
 */
package com.ralrivan.tnpolicecug;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import app.data.CompressedDatabaseHelper;

public class SimpleSearch extends AppCompatActivity {
    Button resultButton;
    EditText numberInput;
    SQLiteDatabase database;
    CompressedDatabaseHelper cugHelper;
    /**
     * Holds the result of the latest search; it stays null until the input first reaches six
     * characters.
     */
    Cursor cursor;

    /**
     * Disables the button first and enables it again only when at least six characters match one
     * or more rows.
     */
    private void updateSearchState() {
        resultButton.setEnabled(false);
        if (numberInput.getText().toString().length() == 0) {
            resultButton.setText("Enter number to search");
        } else {
            if (numberInput.getText().toString().length() > 0 && numberInput.getText().toString().length() < 5) {
                // The hint counts toward six characters: with 2 typed it shows "Enter 4 more
                // digits"; length 5 gets its own message below.
                resultButton.setText("Enter " + (6 - numberInput.getText().toString().length()) + " more digits");
            } else {
                if (numberInput.getText().toString().length() == 5) {
                    resultButton.setText("Enter only one more digit");
                } else {
                    if (numberInput.getText().toString().length() > 5) {
                        String phn = numberInput.getText().toString();
                        // A substring match, so the input may sit anywhere in the stored number;
                        // 123456 matches 9912345678.
                        String[] likeCriteria = {"%" + phn + "%", "%" + phn + "%", "%" + phn + "%"};

                        String[] cols = new String[]{"_id", "c_name"};
                        // The previous search is closed before it is replaced, so only one cursor
                        // stays open.
                        if (cursor != null) cursor.close();
                        cursor = database.query("cug", cols, "(c_mobno like ? OR c_altmobno like ? OR c_noncugno like ?)",
                                likeCriteria, null, null, null, null);
                        // The button is enabled here only when results exist; with no results it
                        // stays disabled.
                        if (cursor.getCount() == 0) {
                            resultButton.setText("Sorry no results :(");
                        } else {
                            if (cursor.getCount() == 1) {
                                resultButton.setEnabled(true);
                                resultButton.setText("Show me who is this ONE.");
                            } else {
                                resultButton.setEnabled(true);
                                resultButton.setText("Show " + cursor.getCount() + " Results");
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle si) {
        super.onCreate(si);
        setContentView(R.layout.search);
        MaterialToolbar toolbar = findViewById(R.id.topAppBar);
        toolbar.setTitle("Staff Directory");
        setSupportActionBar(toolbar);

        // Search resource
        numberInput = findViewById(R.id.numberBox);
        resultButton = findViewById(R.id.showButton);

        cugHelper = new CompressedDatabaseHelper(this);
        database = cugHelper.getWritableDatabase();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Handles plain text shared from another app: every run of non-digits is stripped, so "abc
        // 12-34 56" becomes 123456, and the search state is refreshed at once.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String simpleReceivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (simpleReceivedText != null) {
                    // Update UI to reflect search
                    simpleReceivedText = simpleReceivedText.replaceAll("\\D+", "");
                    numberInput.setText(simpleReceivedText);
                    updateSearchState();
                }
            }
        }

        // Listener for search
        resultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show single search result
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    String id = cursor.getString(0);
                    Intent singleDetail = new Intent(getApplicationContext(), ContactDetail.class);
                    singleDetail.putExtra("ID", id);
                    startActivity(singleDetail);
                } else {
                    // Run search and show results
                    Intent searchResult = new Intent(getApplicationContext(), SimpleSearchResult.class);
                    // The term is sent as typed; the result screen runs its own query with it.
                    searchResult.putExtra("SearchTerm", numberInput.getText().toString());
                    searchResult.putExtra("SearchCount", cursor.getCount());
                    startActivity(searchResult);
                }
            }
        });

        // Listener for all number input
        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSearchState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key releases also refresh the state, in addition to the text watcher.
        updateSearchState();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is null if no search ever reached six characters, hence the check.
        if (cursor != null) cursor.close();
        cugHelper.close();
    }

}
