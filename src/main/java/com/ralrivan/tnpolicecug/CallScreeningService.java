/*
 * Matches each screened incoming call against the contact database and, on a hit, shows the
 * caller's name and rank in a floating overlay for a time the user picks. The call is answered
 * with a default response before any lookup, so the lookup never delays or blocks the call. The
 * lookup runs only when the CallerID preference is on and the settings table holds a non-empty
 * installer mobile number. The cleaned incoming number is compared with three number columns of
 * the cug table. showOverlay reads its position and duration from the preferences that
 * onScreenCall loads, and it schedules removal of the overlay itself.
 */
package com.ralrivan.tnpolicecug;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.Call;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.data.CompressedDatabaseHelper;

public class CallScreeningService extends android.telecom.CallScreeningService {
CompressedDatabaseHelper dbHelper;
SQLiteDatabase database;
Cursor cursor;
String callerName, callerRank;
/**
 * Set in onScreenCall and read in showOverlay, so showOverlay must only run after onScreenCall has
 * loaded it.
 */
SharedPreferences prefs;
private WindowManager windowManager;
private View overlayView;

@Override
public void onScreenCall(Call.Details callDetails) {

    // The call goes on as usual; the lookup below only adds the overlay.
    respondToCall(callDetails, new CallResponse.Builder().build());
    prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    // The default of true means caller ID stays on until the user turns it off.
    if (prefs.getBoolean("CallerID", true)) {
        dbHelper = new CompressedDatabaseHelper(getApplicationContext());
        database = dbHelper.getWritableDatabase();
        try {
            String installerMobNo = "";
            String[] columns = {
                    "_id",
                    "s_name",
                    "s_value"
            };
            // The installer number is only used as a gate: without it, no caller lookup is done.
            cursor = database.query("settings", columns, "s_name=?", new String[]{"InstallerMobNo"}, null, null, null);
            if (cursor.moveToFirst()) {
                cursor.moveToFirst();
                installerMobNo = cursor.getString(2);
            }

            if (!installerMobNo.isEmpty()) {
                Log.d("CallScreeningService", "Installer Mobile Number : " + installerMobNo);
                Uri incomingNumberUri = callDetails.getHandle();
                if (incomingNumberUri != null) {
                    // For a tel: handle this is the bare number, without the scheme.
                    String incomingNumber = incomingNumberUri.getSchemeSpecificPart();  // Extracts phone number
                    // For example, "+91 12345 67890" becomes "1234567890", which is the form the
                    // cug columns are compared with.
                    incomingNumber = incomingNumber.replace("+91", "").replace(" ", "");  // Cleans the phone number
                    // Prepare query columns and selection
                    String[] callerColumns = {
                            "_id",
                            "c_name",
                            "c_rank"
                    };
                    // The same number is bound to all three placeholders, so a match on the main,
                    // alternate or non-CUG number counts. Only the first matching row is used.
                    String selection = "c_mobno=? or c_altmobno=? or c_noncugno=?";

                    // Query the database
                    cursor.close();
                    // The settings cursor was closed just before this, so reusing the field leaves
                    // only this cursor for the finally block to close.
                    cursor = database.query(
                            "cug",
                            callerColumns,
                            selection,
                            new String[]{incomingNumber, incomingNumber, incomingNumber},
                            null,
                            null,
                            null
                    );

                    // Check if a record was found
                    if (cursor.moveToFirst()) {
                        cursor.moveToFirst();
                        callerName = cursor.getString(1);
                        callerRank = cursor.getString(2);

                        // TYPE_APPLICATION_OVERLAY needs API 26 and the draw-over-apps permission.
                        // If either is missing, the match is found but nothing is shown.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (Settings.canDrawOverlays(this)) {
                                showOverlay(callerName + " (" + callerRank + ")");
                            }
                        }

                        cursor.close(); // Close cursor after use to release resources
                    }
                }
            } else {
                Log.d("CallScreeningService", "Installer Mobile Number is empty");
            }
        } catch (SQLiteException e) {
            // SQLite errors are only logged and never rethrown, and the call was already answered.
            // getMessage can be null, hence the fallback text.
            if (e.getMessage() != null) {
                Log.e("DB_ERROR", e.getMessage());
            } else {
                Log.e("DB_ERROR", "Error");
            }
        } finally {
            if (cursor != null) {
                cursor.close(); // Ensure cursor is always closed
            }
        }
        // Runs after the finally block, so the cursor is closed before its database.
        database.close();
        dbHelper.close();
    } else {
        Log.d("CallScreeningService", "Caller ID disabled in User Settings");
    }
}

/**
 * Inflates the overlay layout without a parent, puts the text in it and adds it as its own window.
 * FLAG_NOT_FOCUSABLE keeps key focus away from this window, and FLAG_LAYOUT_IN_SCREEN places the
 * window relative to the whole screen.
 */
private void showOverlay(String callerName) {

    Log.d("CallScreeningService", "Inside create Overlayview");

    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    overlayView = inflater.inflate(R.layout.caller_id_overlay, null);

    TextView callerIdText = overlayView.findViewById(R.id.callerIdText);
    callerIdText.setText(callerName);

    // Define LayoutParams for positioning
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
    );

    // Dynamically set gravity (top, center, bottom)
    String position = prefs.getString("CallerPosition", "Center");
    // A stored value other than the three cases leaves the gravity the LayoutParams were built
    // with.
    switch (position) {
        case "Top":
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            break;
        case "Center":
            params.gravity = Gravity.CENTER;
            break;
        case "Bottom":
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            break;
    }

    // Add overlay view to WindowManager
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    windowManager.addView(overlayView, params);

    // Remove overlay after configured timing
    String timingSetByUser = prefs.getString("CallerTiming", "5 seconds");
    int timing;
    // Only the three listed strings map directly. Any other value gets 10000 ms, so "7 seconds"
    // would show the overlay for ten seconds.
    switch (timingSetByUser){
        case "5 seconds": timing = 5000;break;
        case "15 seconds": timing = 15000;break;
        case "20 seconds": timing = 20000;break;
        default: timing = 10000; break;
    }
    // The Handler uses the looper of the thread running this method, so removal happens on that
    // thread. Each removal takes its own view, so a later call's overlay doesn't replace it.
    final View shownView = overlayView;
    new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
            // Ensure the overlay view exists and is attached before removing
            if (shownView != null && shownView.isAttachedToWindow()) {
                // Remove overlay view from WindowManager
                windowManager.removeView(shownView);
            }
        }
    }, timing);
}


}
