/*
 * Runs first-time setup. On create it reads the InstallerMobNo and GeneratedPIN rows from the
 * settings table of the CUG database, and if both are non-empty it goes straight to OTPNetCheck.
 * Otherwise the user types a mobile number, and sendOtp checks it against the cug directory,
 * stores a fresh six-digit PIN and the number, and opens an SMS composer to a fixed number with
 * the PIN as the body. Typing one fixed number instead shows a confirm row; pressing verify with
 * the matching confirm value makes saveSettings write the installer rows into both databases and
 * open MainActivity.
 */
package com.ralrivan.tnpolicecug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;

import app.data.AssetDatabaseHelper;
import app.data.CompressedDatabaseHelper;

import java.security.SecureRandom;
import java.util.Random;

public class PreSetup extends Activity {
	
	EditText mobileNumberInput, confirmNumberInput;
	Button sendOtpButton, verifyButton, roleButton;
	TableRow firstRow, secondRow;
	/**
	 * cugDatabase holds the cug directory and a settings table, and settingsDatabase has its own
	 * settings table; saveSettings writes the same keys to both.
	 */
	CompressedDatabaseHelper cugDbHelper;
	AssetDatabaseHelper settingsDbHelper;
	SQLiteDatabase cugDatabase, settingsDatabase;
	/**
	 * cursor and projection are shared and reassigned from query to query, so each method closes
	 * the cursor it opened last before it returns.
	 */
	Cursor cursor;
	String[] projection;
	/**
	 * Only an initial capacity hint for each ContentValues, each of which carries the single
	 * s_value column.
	 */
	private final int valueCount = 1;

    /**
     * Each update matches rows by s_name and changes only s_value, so a key that has no row in a
     * table is not inserted. The row counts that update returns are not checked.
     */
    private void saveSettings() {
        ContentValues updateCV = new ContentValues(valueCount);
        updateCV.put("s_value", mobileNumberInput.getText().toString());
        cugDatabase.update("settings", updateCV, "s_name=?", new String[]{"InstallerMobNo"});
        ContentValues updateCV1 = new ContentValues(valueCount);
        updateCV1.put("s_value", "Yes");
        cugDatabase.update("settings", updateCV1, "s_name=?", new String[]{"CUGVerified"});
        ContentValues updateCV1settings = new ContentValues(valueCount);
        updateCV1settings.put("s_value", "Yes");
        settingsDatabase.update("settings", updateCV1settings, "s_name=?", new String[]{"CUGVerified"});

        // updateCV2 is reused: each put replaces the s_value entry, so every update carries only
        // the latest value.
        ContentValues updateCV2 = new ContentValues(valueCount);
        updateCV2.put("s_value", "Test Account");
        cugDatabase.update("settings", updateCV2, "s_name=?", new String[]{"InstallerName"});
        updateCV2.put("s_value", "PC");
        cugDatabase.update("settings", updateCV2, "s_name=?", new String[]{"InstallerRank"});
        updateCV2.put("s_value", mobileNumberInput.getText().toString());
        cugDatabase.update("settings", updateCV2, "s_name=?", new String[]{"InstallerMobNo"});
        updateCV2.put("s_value", "Sivagangai");
        cugDatabase.update("settings", updateCV2, "s_name=?", new String[]{"InstallerCD"});
        updateCV2.put("s_value", "Others");
        cugDatabase.update("settings", updateCV2, "s_name=?", new String[]{"InstallerType"});
        updateCV2.put("s_value", "Enabled");
        cugDatabase.update("settings", updateCV2, "s_name=?", new String[]{"CallerIdentifier"});
        // The same six keys are then written into the settings database with the same values.
        updateCV2.put("s_value", "Test Account");
        settingsDatabase.update("settings", updateCV2, "s_name=?", new String[]{"InstallerName"});
        updateCV2.put("s_value", "PC");
        settingsDatabase.update("settings", updateCV2, "s_name=?", new String[]{"InstallerRank"});
        updateCV2.put("s_value", mobileNumberInput.getText().toString());
        settingsDatabase.update("settings", updateCV2, "s_name=?", new String[]{"InstallerMobNo"});
        updateCV2.put("s_value", "Sivagangai");
        settingsDatabase.update("settings", updateCV2, "s_name=?", new String[]{"InstallerCD"});
        updateCV2.put("s_value", "Others");
        settingsDatabase.update("settings", updateCV2, "s_name=?", new String[]{"InstallerType"});
        updateCV2.put("s_value", "Enabled");
        settingsDatabase.update("settings", updateCV2, "s_name=?", new String[]{"CallerIdentifier"});

        Toast.makeText(getApplicationContext(), "Successfully Installed",
                Toast.LENGTH_LONG).show();
        // finish removes this screen, so Back from MainActivity does not return to setup.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Acts only on Android Q (API 29) and later, where RoleManager exists; on older versions it
     * does nothing. The outcome reaches onActivityResult under request code 3.
     */
    private void requestCallScreeningRole() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = (RoleManager) getSystemService(Context.ROLE_SERVICE);
            Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Runs on every text change. The fixed number shows the confirm and verify rows and hides the
     * OTP button, and any other text reverses this, so editing away from that number hides the
     * rows again.
     */
    private void updateButtonVisibility() {
        if (mobileNumberInput.getText().toString().equals("4664538378")) {
            firstRow.setVisibility(View.VISIBLE);
            secondRow.setVisibility(View.VISIBLE);
            sendOtpButton.setVisibility(View.GONE);
        } else {
            firstRow.setVisibility(View.GONE);
            secondRow.setVisibility(View.GONE);
            sendOtpButton.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Rejects empty input first, then anything that is not exactly 10 characters; for example
	 * "98765" shows the second toast and returns before any query.
	 */
	protected void sendOtp() {
        if (mobileNumberInput.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), "Please enter the Mobile number.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (mobileNumberInput.length()!=10) {
            Toast.makeText(getApplicationContext(), "Please enter correct Mobile number .",
                    Toast.LENGTH_LONG).show();
            return;
        }
        projection = new String[]{
                "_id",
                "c_name"
        };
        // The typed number may match any of the three number columns; a single matching row is
        // enough to continue.
        cursor = cugDatabase.query("cug", projection, "(c_mobno=? or c_altmobno=? or c_noncugno=?)", 
        		new String[] {mobileNumberInput.getText().toString(), 
        		mobileNumberInput.getText().toString(), mobileNumberInput.getText().toString()}, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			Log.d("Server", "Passed IsValidOTPTime ");
			String name = cursor.getString(1);
			// Builds the PIN one digit at a time: six draws of nextInt(10) each pick a character
			// from the digit string, giving a value such as "042917" that keeps its leading zeros.
			Random rand = new SecureRandom();
			StringBuilder pin = new StringBuilder(6);
	        for(int i = 0; i < 6; i++)
	            pin.append("0123456789".charAt(rand.nextInt(10)));
	        String rand_otp = pin.toString();
			projection = new String[]{
					"_id",
				    "s_name",
				    "s_value"
			};
			cursor.close();
			cursor = cugDatabase.query("settings", projection, "s_name=?", new String[]{"GeneratedPIN"}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.getString(2);
			} 
			// Overwrites the GeneratedPIN and InstallerMobNo rows, so on the next launch onCreate
			// finds both non-empty and goes to OTPNetCheck.
			ContentValues updateCV1 = new ContentValues(valueCount);
			updateCV1.put("s_value", rand_otp);
			cugDatabase.update("settings", updateCV1, "s_name=?", new String[]{"GeneratedPIN"});
			ContentValues updateCV2 = new ContentValues(valueCount);
			updateCV2.put("s_value", mobileNumberInput.getText().toString());
			cugDatabase.update("settings", updateCV2, "s_name=?", new String[]{"InstallerMobNo"});
			try {
				String message = rand_otp;
				String phoneNo = "9000000000";
				// ACTION_SENDTO with an smsto: URI opens an SMS app with the PIN filled in, and
				// the message goes only when the user sends it there. The activity finishes only
				// if such an app resolves; otherwise the screen stays open with no message.
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("smsto:" + phoneNo));
				sendIntent.putExtra("sms_body", message);
				if (sendIntent.resolveActivity(getPackageManager()) != null) {
					startActivity(sendIntent);
					finish();
				}
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "TNPoliceCUG: SMS OTP sending faild, please try again.",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), e.toString(),
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "TNPoliceCUG: Please enter your Correct CUG Number",
					Toast.LENGTH_LONG).show();
		}
		// Closes the current cursor: the settings cursor when a cug row matched, otherwise the cug
		// cursor.
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Handles only request code 3. RESULT_OK means the role was granted, and any other result,
	 * including the user backing out, is reported as denied.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	    if (requestCode == 3) {
	        
	        if (resultCode == Activity.RESULT_OK) {
	            
	            Toast. makeText(PreSetup. this, "Caller ID Notification Permission Granted!", Toast. LENGTH_SHORT).show();
	            
	        
	        } else {
	            
	            Toast. makeText(PreSetup. this, "Caller ID Notification Permission Denied!", Toast. LENGTH_SHORT).show();
	            
	        }
	        
	    }
	    
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_setup);

        roleButton = findViewById(R.id.role_button);

        mobileNumberInput = findViewById(R.id.projectMobNoInputText);
        firstRow = findViewById(R.id.firstRow);
        confirmNumberInput = findViewById(R.id.ProjectConfirmNoInputText);
        secondRow = findViewById(R.id.secondRow);
        verifyButton = findViewById(R.id.verify_button);
        sendOtpButton = findViewById(R.id.submitBtn);

        // Both databases are opened writable here and kept for the life of the activity, because
        // saveSettings and sendOtp write through them.
        cugDbHelper = new CompressedDatabaseHelper(this);
        settingsDbHelper = new AssetDatabaseHelper(this);
        cugDatabase = cugDbHelper.getWritableDatabase();
        settingsDatabase = settingsDbHelper.getWritableDatabase();
		projection = new String[]{
				"_id",
			    "s_name",
				"s_value"
		};
		// A saved number together with a saved PIN means an OTP was already requested, so setup is
		// skipped. The TextWatcher is attached only further down, so restoring the number here
		// does not update row visibility.
		cursor = cugDatabase.query("settings", projection, "s_name=?", new String[]{"InstallerMobNo"}, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			String installedMobileNumber = cursor.getString(2);
			mobileNumberInput.setText(installedMobileNumber);
			if (!installedMobileNumber.equals("")) {
				projection = new String[]{
						"_id",
					    "s_name",
					    "s_value"
				};
				cursor.close();
				cursor = cugDatabase.query("settings", projection, "s_name=?", new String[]{"GeneratedPIN"}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					String generatedPin = cursor.getString(2);
					if (!generatedPin.equals("")) {
						Intent intent = new Intent(getApplicationContext(), OTPNetCheck.class);
						startActivity(intent);
						// finish does not leave onCreate, so the steps below still run for this
						// instance.
						finish();
					}
				}
			}
		}

        requestCallScreeningRole(); // Call the method to request the role directly

        roleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestCallScreeningRole();
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves only when both fields hold their fixed values; any mismatch does nothing
                // and shows no message.
                if (mobileNumberInput.getText().toString().equals("4664538378")) {
                    if (confirmNumberInput.getText().toString().equals("4664537277")) {
                        saveSettings();
                    }
                }
            }
        });

        sendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends only while the button's text is exactly this label, so a different label
                // in the layout would stop the click from doing anything.
                if (sendOtpButton.getText().toString().equals("Send OTP SMS to Server")) {
                    sendOtp();
                }
            }
        });

		mobileNumberInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

		mobileNumberInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateButtonVisibility();
            }

            public void afterTextChanged(Editable s) {

            }
        });
		// Closes the last cursor the resume check opened, which is either the InstallerMobNo or
		// the GeneratedPIN query.
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only action_settings is handled here, by showing an about dialog; every other item goes to
	 * the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("TNPolice CUG Developement");
			builder.setMessage(Html.fromHtml(
					"<b>Designed & Developed by</b><br/>"
					+ "J.Doe, SI(T)<br/>"
			));

			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
