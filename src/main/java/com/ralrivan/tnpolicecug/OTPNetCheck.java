/*
 * Polls a server to confirm that an SMS with a generated PIN arrived from the installer's number,
 * then marks the install verified. onCreate reads "GeneratedPIN" and "InstallerMobNo" from the
 * settings table and starts a Timer. Every 5 seconds the task moves to the UI thread and calls
 * checkOtp, which sends both values through the Retrofit service and acts on the reply text. The
 * shared counter dotCount allows five checks before the retry and start-over buttons appear.
 * "Success" writes "Yes" under "CUGVerified" in both databases and opens Setup; start over clears
 * the number and PIN and opens PreSetup.
 */
package com.ralrivan.tnpolicecug;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import app.data.ApiClient;
import app.data.AssetDatabaseHelper;
import app.data.CompressedDatabaseHelper;
import app.data.SmsHelper;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OTPNetCheck extends Activity {
    TextView cugNoText;
    CompressedDatabaseHelper cugDbHelper;
    AssetDatabaseHelper settingsDbHelper;
    SQLiteDatabase cugDatabase,settingsDatabase;
    SmsHelper smsHelper;
    String serverResponse="",installerMobNo="",generatedPin="";
    public static TextView statusText;
    ImageView loadingImage;
    /**
     * checkTimer and checkTask are static, so they belong to the class rather than one screen.
     * startTimer replaces both, and the stop paths cancel them.
     */
    static Timer checkTimer;
    static TimerTask checkTask;
    Cursor cursor;
    static Button retryButton;
    Button startOverButton;
    /**
     * Counts timer ticks from 1. checkOtp shows it as "Checking n/5", and the first tick after it
     * passes 5 stops polling.
     */
    Integer dotCount=1;

    /**
     * Counts calls to checkOtp; it is never reset and is only written to the log.
     */
    int checkCount=0;

    /**
     * Shows progress and sends one asynchronous check. Because the reply arrives later in the
     * callback, a slow server can leave several checks in flight at once.
     */
    public void checkOtp(){
        checkCount=checkCount+1;
        Log.d("Check Server",checkCount+"");
            Toast.makeText(getApplicationContext(), "Checking..." + dotCount, Toast.LENGTH_SHORT).show();
            if (dotCount == 1) {
                statusText.setText("Checking 1/5");
            } else if (dotCount == 2) {
                statusText.setText("Checking 2/5");
            } else if (dotCount == 3) {
                statusText.setText("Checking 3/5");
            } else if (dotCount == 4) {
                statusText.setText("Checking 4/5");
            } else if (dotCount == 5) {
                statusText.setText("Checking 5/5");
            }
            // The stored mobile number and PIN are sent as they were read in onCreate; if either
            // row was missing, an empty string is sent.
            ApiClient.createService().otpCheck(installerMobNo, generatedPin).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    Log.d("Log_d Raw Response", response.raw().toString());
                    Log.d("Log_d Raw Headers", response.headers().toString());

                    // An unsuccessful status, a null body or an unrecognised reply changes nothing
                    // on screen, and the timer keeps polling.
                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            serverResponse = response.body();
                            if (serverResponse != null) {
                                if (!serverResponse.isEmpty()) {
                                    if (serverResponse.equals("Success")) {
                                        ContentValues settingValues = new ContentValues(1);
                                        settingValues.put("s_value", "Yes");
                                        // The same row is updated in the settings tables of both
                                        // helpers' databases, so each one then reads "Yes".
                                        cugDatabase.update("settings", settingValues, "s_name=?", new String[]{"CUGVerified"});

                                        ContentValues settingValues1 = new ContentValues(1);
                                        settingValues1.put("s_value", "Yes");
                                        settingsDatabase.update("settings", settingValues1, "s_name=?", new String[]{"CUGVerified"});

                                        Toast.makeText(getApplicationContext(), "TNPolice CUG: Congratulations, Your OTP verified.", Toast.LENGTH_SHORT).show();
                                        // The timer is stopped before leaving, so no later tick
                                        // calls checkOtp on a finished screen.
                                        checkTimer.cancel();
                                        checkTimer.purge();
                                        checkTask.cancel();
                                        Intent intent = new Intent(getApplicationContext(), Setup.class);
                                        startActivity(intent);
                                        finish();
                                    } else if (serverResponse.equals("Number_Mismatch")) {
                                        statusText.setText("Number Mismatch. Try sending SMS from your CUG no. Set 'Send SMS via' option to your CUG SIM Or Turn OFF your another SIM.");

                                        loadingImage.setVisibility(View.GONE);
                                        startOverButton.setVisibility(View.VISIBLE);
                                        retryButton.setVisibility(View.VISIBLE);
                                        checkTimer.cancel();
                                        checkTimer.purge();
                                        checkTask.cancel();
                                    } else if (serverResponse.contains("Number_Mismatch")) {

                                        // "Number_Mismatch" is 15 characters, so this keeps
                                        // everything after it; "Number_Mismatch 12345" gives "
                                        // 12345".
                                        String userNo = serverResponse.substring(15);
                                        // Html.fromHtml turns the span tags into styled text,
                                        // putting the sender's number and the expected number into
                                        // the message.
                                        statusText.setText(Html.fromHtml("<font style=\"color:#000000\"><span style=\"color:#FF0000; font-weight: bold;\">Number Mismatch</span>. SMS received from <span style=\"color:#993300;\">" + userNo +
                                                "</span>. Try to send SMS from <span style=\"color:#000033;\">" + installerMobNo + "</span>.<br />\nSet SMS sending option to your CUG SIM Or Turn OFF your another SIM</font>."));
                                        loadingImage.setVisibility(View.GONE);
                                        startOverButton.setVisibility(View.VISIBLE);
                                        retryButton.setVisibility(View.VISIBLE);
                                        checkTimer.cancel();
                                        checkTimer.purge();
                                        checkTask.cancel();
                                    } else if (serverResponse.equals("Empty")) {
                                        // "Empty" only updates the message; the timer is not
                                        // cancelled, so the next tick checks again.
                                        statusText.setText("Your SMS may not delivered to Server yet. Please wait few seconds, App will automatically check again or Try again by clicking Send SMS Again button");
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A network failure is only logged; polling continues and counts toward the
                    // five checks.
                    Log.d("Log_d", "onFailure call : " + call);
                    Log.d("Log_d", "onFailure  t : " + t.getMessage());
                }

            });


    }

    /**
     * Creates a new Timer and task on each call. Timer runs the task on its own background thread,
     * so the body is posted with runOnUiThread because it changes views.
     */
    public void startTimer(){
        checkTimer = new Timer();
        checkTask = new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("OTP", "Inside Check");
                        // new String(new char[n]) holds n NUL characters, and each one becomes
                        // "..", so a dotCount of 3 logs "Checking......".
                        Log.d("OTP", "Checking" + new String(new char[dotCount]).replace("\0", ".."));
                        Log.d("OTP", "DotCount : " + dotCount);
                        if (dotCount < 6) {
                            checkOtp();
                        }


                        // This test runs after the check and before the increment, so the sixth
                        // tick (dotCount 6) stops the timer instead of sending a sixth check.
                        if (dotCount > 5) {
                            Log.d("OTP", "DotCount : " + dotCount);
                            checkTimer.cancel();
                            checkTimer.purge();
                            checkTask.cancel();
                            loadingImage.setVisibility(View.GONE);
                            startOverButton.setVisibility(View.VISIBLE);
                            retryButton.setVisibility(View.VISIBLE);
                            statusText.setText("Automatic Verify maximum entries reached. Check your internet connection and Restart Check Process");
                            Toast.makeText(getApplicationContext(), "Automatic Verify maximum entries reached. Try Clicking Manual Check or Click Start Over Again.", Toast.LENGTH_SHORT).show();
                        }
                        dotCount = dotCount + 1;
                    }

                });

            }
        };
        // The first run is after 5000 ms and then every 5000 ms, so the stop message appears about
        // 30 seconds after the start.
        checkTimer.schedule(checkTask,5000, 5000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_check);
        cugNoText=findViewById(R.id.cugNoText);
        statusText=findViewById(R.id.statusText2);
        loadingImage=findViewById(R.id.loader);
        retryButton=findViewById(R.id.retryButton);
        startOverButton=findViewById(R.id.start_over_again);
        // Glide loads the drawable as an animated GIF; the image is hidden whenever polling stops.
        Glide.with(loadingImage)
                .asGif()
                .load(R.drawable.loading)
                .into(loadingImage);

        cugDbHelper=new CompressedDatabaseHelper(this);
        cugDatabase=cugDbHelper.getWritableDatabase();
        settingsDbHelper=new AssetDatabaseHelper(this);
        settingsDatabase=settingsDbHelper.getWritableDatabase();
        String[] generatedPinColumns = { "_id", "s_name", "s_value" };
        cursor = cugDatabase.query( "settings", generatedPinColumns, "s_name=?", new String[]{"GeneratedPIN"}, null, null, null);
        // If the row is missing, generatedPin keeps its initial empty string.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                generatedPin = cursor.getString(2);
            }
        }

        // Closed here because the field is reused for the second query; that cursor is closed at
        // the end of onCreate.
        cursor.close();
        String[] installerNoColumns = { "_id", "s_name", "s_value" };
        cursor = cugDatabase.query( "settings", installerNoColumns, "s_name=?", new String[]{"InstallerMobNo"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                installerMobNo = cursor.getString(2);
            }
        }

        cugNoText.setText("CUG No: "+installerMobNo);
        smsHelper = new SmsHelper(getApplicationContext());
        startOverButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        // Polling starts as soon as the screen is created; the retry and start-over buttons stay
        // hidden until it stops.
        startTimer();

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old timer is cancelled before startTimer replaces it, and dotCount goes back
                // to 1, giving five new checks.
                checkTimer.cancel();
                checkTask.cancel();
                dotCount=1;
                startTimer();
                Toast.makeText(getApplicationContext(), "Automatic checking started....",Toast.LENGTH_SHORT).show();
                loadingImage.setVisibility(View.VISIBLE);
                startOverButton.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                // This text stays until the first tick, when checkOtp replaces it with "Checking
                // 1/5".
                statusText.setText("Checking 1/10");
            }
        });

        startOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the database behind CompressedDatabaseHelper is cleared, for both the
                // installer number and the PIN, before returning to PreSetup.
                ContentValues settingValues = new ContentValues(1);
                settingValues.put("s_value", "");
                cugDatabase.update("settings", settingValues, "s_name=?", new String[]{"InstallerMobNo"});

                ContentValues settingValues1 = new ContentValues(1);
                settingValues1.put("s_value", "");
                cugDatabase.update("settings", settingValues1, "s_name=?", new String[]{"GeneratedPIN"});

                // This screen's database is closed before it finishes, since no further query runs
                // here.
                cugDatabase.close();
                Intent intent = new Intent(getApplicationContext(), PreSetup.class);
                startActivity(intent);
                finish();
            }
        });
        if(cursor!=null){
            cursor.close();
        }
    }

    @Override
    protected void onDestroy() {
        // Polling stops with the screen, so no later tick reaches a finished activity.
        checkTimer.cancel();
        super.onDestroy();
    }
}
