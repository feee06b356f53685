/*
 * Shows one row of the cug table, picked by the "ID" extra, and lets the user dial it, text it or
 * star it. onCreate reads the row into the views and into the fav, officer and fwt fields, hides
 * rows that are empty or flagged, and sets the click listeners. The cug cursor stays open and
 * positioned on that row, because the star listener reads the three numbers from it again;
 * onDestroy closes it. Starring sets c_fav in the cug table and copies each non-empty number into
 * the favs table of a second, asset-backed database. Unstarring clears c_fav and deletes those
 * numbers from favs.
 */
package com.ralrivan.tnpolicecug;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.AssetDatabaseHelper;
import app.data.CompressedDatabaseHelper;

import com.google.android.material.appbar.MaterialToolbar;

public class ContactDetail extends AppCompatActivity {
    String id;
    /**
     * "1" hides the fwt row.
     */
    String fwt;
    /**
     * "1" hides the police-unit and CDSB rows.
     */
    String officer;
    /**
     * An empty value makes dial() fall back through the three numbers. A tapped number is kept
     * here, so a later press of the call button dials that same number again.
     */
    String dialNumber;
    SQLiteDatabase cugDatabase;
    SQLiteDatabase favsDatabase;
    CompressedDatabaseHelper cugDbHelper;
    AssetDatabaseHelper favsDbHelper;
    Cursor cugCursor;
    /**
     * "1" means starred. It is flipped in memory together with c_fav, so the next toggle knows the
     * current state without a new query.
     */
    String fav;
    Cursor favsCursor;
    TextView nameView, mobileView, altMobileView, nonCugView, rankView, unitView, cdsbView;
    ImageButton callButton, favButton, smsButton, altSmsButton, nonCugSmsButton;
    TableRow mobileRow,altMobileRow,nonCugRow,fwtRow,psUnitRow,cdsbRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        MaterialToolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle("TNPolice CUG");
        setSupportActionBar(toolbar);
        nameView = findViewById(R.id.name);
        mobileView = findViewById(R.id.mobileNo);
        altMobileView = findViewById(R.id.altmobileNo);
        nonCugView = findViewById(R.id.noncugNo);
        rankView = findViewById(R.id.rankOffice);
        unitView = findViewById(R.id.policeUnit);
        cdsbView = findViewById(R.id.cdsbNo);
        callButton = findViewById(R.id.callButton);
        favButton = findViewById(R.id.favButton);
        smsButton = findViewById(R.id.mobileSmsButton);
        altSmsButton = findViewById(R.id.altmobileSmsButton);
        nonCugSmsButton = findViewById(R.id.noncugSmsButton);
        mobileRow = findViewById(R.id.row1);
        altMobileRow = findViewById(R.id.row2);
        nonCugRow = findViewById(R.id.row3);
        fwtRow = findViewById(R.id.row6);
        psUnitRow = findViewById(R.id.row4);
        cdsbRow = findViewById(R.id.row5);
        Intent it = getIntent();
        id = it.getStringExtra("ID");
        Log.d("RowID", id);
        cugDbHelper = new CompressedDatabaseHelper(this);
        favsDbHelper = new AssetDatabaseHelper(this);
        cugDatabase = cugDbHelper.getWritableDatabase();
        // Two helpers with two connections: cug rows live in the compressed database, and
        // favourite numbers in the asset-backed one.
        favsDatabase = favsDbHelper.getWritableDatabase();

        String[] columns = {
                "_id",
                "c_officer",
                "c_fwt",
                "c_name",
                "c_mobno",
                "c_altmobno",
                "c_noncugno",
                "c_rankoff",
                "c_psunitname",
                "c_cdsbname",
                "c_fav",
        };
        // The row id arrives as a string extra and is bound as the only selection argument.
        cugCursor = cugDatabase.query("cug", columns,  "_id=?", new String[]{id}, null, null, null);
        if(cugCursor != null && cugCursor.moveToFirst()) {
            nameView.setText(cugCursor.getString(cugCursor.getColumnIndex("c_name")));
            // Wrapping a number in <u> underlines it so it looks tappable. An empty column renders
            // as empty text once the tags are parsed, which the checks below rely on.
            mobileView.setText(Html.fromHtml("<u>" + cugCursor.getString(cugCursor.getColumnIndex("c_mobno")) + "</u>"));
            altMobileView.setText(Html.fromHtml("<u>" + cugCursor.getString(cugCursor.getColumnIndex("c_altmobno")) + "</u>"));
            nonCugView.setText(Html.fromHtml("<u>" + cugCursor.getString(cugCursor.getColumnIndex("c_noncugno")) + "</u>"));
            rankView.setText(cugCursor.getString(cugCursor.getColumnIndex("c_rankoff")));
            unitView.setText(cugCursor.getString(cugCursor.getColumnIndex("c_psunitname")));
            cdsbView.setText(cugCursor.getString(cugCursor.getColumnIndex("c_cdsbname")));
            fav = cugCursor.getString(cugCursor.getColumnIndex("c_fav"));
            officer = cugCursor.getString(cugCursor.getColumnIndex("c_officer"));
            fwt = cugCursor.getString(cugCursor.getColumnIndex("c_fwt"));
            dialNumber = "";

            // These checks compare rendered text, so a number row is hidden exactly when its
            // column was empty.
            if (mobileView.getText().toString().equals("")) {
                mobileRow.setVisibility(View.GONE);
            }
            if (altMobileView.getText().toString().equals("")) {
                altMobileRow.setVisibility(View.GONE);
            }
            if (nonCugView.getText().toString().equals("")) {
                nonCugRow.setVisibility(View.GONE);
            }
            if (officer.equals("1")) {
                psUnitRow.setVisibility(View.GONE);
                cdsbRow.setVisibility(View.GONE);
            }
            if (fwt.equals("1")) {
                fwtRow.setVisibility(View.GONE);
            }
            // The star starts in the off state, so only a starred contact needs a change here.
            if (fav.equals("1")) {
                favButton.setImageResource(android.R.drawable.btn_star_big_on);
            }
        } else {
            // With no matching row the activity closes. The listeners below are still set up, but
            // their views never show any data.
            finish();
        }

        smsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent sms = new Intent(Intent.ACTION_SENDTO);
                            // The underline span is dropped by toString, so only the digits follow
                            // the +91 prefix.
                            sms.setData(Uri.parse("smsto:" + "+91" + mobileView.getText().toString()));
                            startActivity(sms);
                        }
                    });

        altSmsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent altsms = new Intent(Intent.ACTION_SENDTO);
                            altsms.setData(Uri.parse("smsto:" + "+91" + altMobileView.getText().toString()));
                            startActivity(altsms);
                        }
                    });

        nonCugSmsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent noncugsms = new Intent(Intent.ACTION_SENDTO);
                            noncugsms.setData(Uri.parse("smsto:" + "+91" + nonCugView.getText().toString()));
                            startActivity(noncugsms);
                        }
                    });

        mobileView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tapped number is stored before dialing so that dial() uses it
                            // instead of the fallback order.
                            dialNumber = mobileView.getText().toString();
                            dial();
                        }
                    });

        altMobileView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialNumber = altMobileView.getText().toString();
                            dial();
                        }
                    });

        nonCugView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialNumber = nonCugView.getText().toString();
                            dial();
                        }
                    });

        callButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dials whatever dialNumber holds at this point: the fallback order if
                            // nothing was tapped yet, or else the last tapped number.
                            dial();
                        }
                    });

        favButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // One value set goes to the cug update and the other to favs inserts;
                            // favvalues is reused, and each put replaces the previous f_mobno.
                            ContentValues values = new ContentValues(1);
                            ContentValues favvalues = new ContentValues(1);
                            String mobileNo;

                            String[] favscolumns = {
                                    "_id",
                                    "f_mobno"
                            };

                            // The branch follows the in-memory flag; each branch updates the flag,
                            // the c_fav column and the icon before touching favs.
                            if (fav.equals("1")) {
                                fav = "0";
                                values.put("c_fav", "0");
                                cugDatabase.update("cug", values, "_id=?", new String[]{id});
                                favButton.setImageResource(android.R.drawable.btn_star_big_off);
                                // Delete from Favs database
                                mobileNo = cugCursor.getString(cugCursor.getColumnIndex("c_mobno"));
                                if (!mobileNo.equals("")) {
                                    // The existence query only decides whether to delete; the
                                    // delete then removes every favs row holding this number.
                                    favsCursor = favsDatabase.query("favs", favscolumns, "f_mobno=?", new String[]{mobileNo}, null, null, null);

                                    if (favsCursor != null && favsCursor.moveToFirst()) {
                                        // Delete the record if it exists
                                        String whereClause = "f_mobno=?";
                                        String[] whereArgs = { mobileNo };

                                        favsDatabase.delete("favs", whereClause, whereArgs);
                                    }
                                    // Closed inside the non-empty check, because the cursor is
                                    // opened only there.
                                    favsCursor.close();
                                }
                                mobileNo = cugCursor.getString(cugCursor.getColumnIndex("c_altmobno"));
                                if (!mobileNo.equals("")) {
                                    favsCursor = favsDatabase.query("favs", favscolumns, "f_mobno=?", new String[]{mobileNo}, null, null, null);

                                    if (favsCursor != null && favsCursor.moveToFirst()) {
                                        // Delete the record if it exists
                                        String whereClause = "f_mobno=?";
                                        String[] whereArgs = { mobileNo };

                                        favsDatabase.delete("favs", whereClause, whereArgs);
                                    }
                                    favsCursor.close();
                                }
                                mobileNo = cugCursor.getString(cugCursor.getColumnIndex("c_noncugno"));
                                if (!mobileNo.equals("")) {
                                    favsCursor = favsDatabase.query("favs", favscolumns, "f_mobno=?", new String[]{mobileNo}, null, null, null);

                                    if (favsCursor != null && favsCursor.moveToFirst()) {
                                        // Delete the record if it exists
                                        String whereClause = "f_mobno=?";
                                        String[] whereArgs = { mobileNo };

                                        favsDatabase.delete("favs", whereClause, whereArgs);

                                    }
                                    favsCursor.close();
                                }
                            } else {
                                fav = "1";
                                values.put("c_fav", "1");
                                cugDatabase.update("cug", values, "_id=?", new String[]{id});
                                favButton.setImageResource(android.R.drawable.btn_star_big_on);
                                // Add to Favs database
                                mobileNo = cugCursor.getString(cugCursor.getColumnIndex("c_mobno"));
                                if (!mobileNo.equals("")) {
                                    favsCursor = favsDatabase.query("favs", favscolumns, "f_mobno=?", new String[]{mobileNo}, null, null, null);
                                    // Inserting only when no row exists keeps starring idempotent:
                                    // starring, unstarring and starring again leaves one favs row
                                    // per number.
                                    if (favsCursor.getCount() == 0) {

                                        favvalues.put("f_mobno", mobileNo);
                                        favsDatabase.insert("favs", null, favvalues);
                                    }
                                    favsCursor.close();
                                }
                                mobileNo = cugCursor.getString(cugCursor.getColumnIndex("c_altmobno"));
                                if (!mobileNo.equals("")) {
                                    favsCursor = favsDatabase.query("favs", favscolumns, "f_mobno=?", new String[]{mobileNo}, null, null, null);
                                    if (favsCursor.getCount() == 0) {
                                        favvalues.put("f_mobno", mobileNo);
                                        favsDatabase.insert("favs", null, favvalues);
                                    }
                                    favsCursor.close();
                                }
                                mobileNo = cugCursor.getString(cugCursor.getColumnIndex("c_noncugno"));
                                if (!mobileNo.equals("")) {
                                    favsCursor = favsDatabase.query("favs", favscolumns, "f_mobno=?", new String[]{mobileNo}, null, null, null);
                                    if (favsCursor.getCount() == 0) {
                                        favvalues.put("f_mobno", mobileNo);
                                        favsDatabase.insert("favs", null, favvalues);
                                    }
                                    favsCursor.close();
                                }
                            }
                        }
                    });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor stays open for the star listener until now, so it is closed here and not in
        // onCreate.
        cugCursor.close();
        cugDbHelper.close();
        favsDbHelper.close();
    }
    /**
     * Uses dialNumber when it is set. Otherwise it tries the main, alternate and non-CUG numbers
     * in that order and dials the first non-empty one. For example, with the main number empty and
     * the alternate "1234567890", it opens the dialer on "tel:+911234567890". When all three are
     * empty, nothing is started.
     */
    private void dial() {
        if (dialNumber.equals("")) {
            String mobileNo;
            mobileNo = mobileView.getText().toString();
            if (mobileNo.equals(""))
                mobileNo = altMobileView.getText().toString();
            if (mobileNo.equals(""))
                mobileNo = nonCugView.getText().toString();
            if (!mobileNo.equals("")) {
                Intent dial = new Intent(Intent.ACTION_DIAL);
                dial.setData(Uri.parse("tel:" + "+91" + mobileNo));
                startActivity(dial);
            }
        } else {
            Intent dial = new Intent(Intent.ACTION_DIAL);
            dial.setData(Uri.parse("tel:" + "+91" + dialNumber));
            startActivity(dial);
        }
    }
}
