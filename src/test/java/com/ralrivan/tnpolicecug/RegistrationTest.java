/*
 * Robolectric tests for registration. PreSetup takes the CUG number, stores a six-digit PIN and
 * opens an SMS app to send it. OTPNetCheck polls stubs.OtpServer on a timer until that SMS arrives
 * from the right number. Setup collects rank and unit, then writes the installer settings into
 * both databases. The tests post SMS to the server with sms(), drive the main looper with await()
 * while network answers arrive, and read results back from the settings tables and from started
 * intents.
 */
package com.ralrivan.tnpolicecug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** PreSetup, OTPNetCheck (against stubs.OtpServer) and Setup. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
  /**
   * File names of the directory and info databases, which get() opens read-only.
   */
  static final String CUG = "tnpolicecug.db", INFO = "tnpolicecuginfo.db";
  /**
   * Settings in the order installer() reads them; the Setup tests compare them as one list.
   */
  static final String[] INSTALLER = {"InstallerName", "InstallerRank", "InstallerMobNo", "InstallerCD",
      "InstallerSpl", "InstallerType", "CallerIdentifier"};

  static { // one stand-in server per JVM, set before ApiClient loads
    // An otp.server property given from outside is kept, and then no server is started.
    if (System.getProperty("otp.server") == null) {
      try {
        // The URL uses whatever port the started server's address reports.
        System.setProperty("otp.server",
            "http://127.0.0.1:" + stubs.OtpServer.start(0).getAddress().getPort() + "/api/");
      } catch (Exception e) {
        // A failed start aborts class loading, so no test runs without a server.
        throw new IllegalStateException(e);
      }
    }
  }

  @Before
  public void setUp() throws Exception {
    // Retrofit chooses its platform from java.vm.name when retrofit2.Platform first loads. Loading
    // it while the name reads Dalvik, then restoring the real name, limits the change to that
    // choice.
    String vm = System.getProperty("java.vm.name");
    System.setProperty("java.vm.name", "Dalvik"); // Retrofit then calls back on the main looper
    try {
      Class.forName("retrofit2.Platform");
    } finally {
      System.setProperty("java.vm.name", vm);
    }
    // Registers an activity for ACTION_SENDTO with the smsto scheme so that PreSetup's SMS intent
    // resolves to something.
    ComponentName smsApp = new ComponentName("org.sms", "org.sms.Compose");
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    pm.addActivityIfNotPresent(smsApp);
    IntentFilter f = new IntentFilter(Intent.ACTION_SENDTO);
    f.addCategory(Intent.CATEGORY_DEFAULT);
    f.addDataScheme("smsto");
    pm.addIntentFilterForActivity(smsApp, f);
    Robolectric.buildActivity(MainActivity.class).setup(); // first start installs both databases
    // Drains every start so far, leaving later checks a clean list, and asserts that the first
    // start routed to PreSetup.
    opened(PreSetup.class);
  }

  @After
  public void stopTimer() {
    // OTPNetCheck keeps its timer in a static field, so a timer left running would tick into the
    // next test.
    if (OTPNetCheck.checkTimer != null) OTPNetCheck.checkTimer.cancel();
  }

  @Test
  public void preSetupStoresPinAndOpensSmsApp() {
    PreSetup p = preSetup("5550100003");
    // Opening PreSetup requests a role.
    assertNotNull(opened("android.app.role.action.REQUEST_ROLE"));
    send(p);
    // The PIN is six digits and is also the SMS body, sent to the number in the smsto URI.
    String pin = get(CUG, "GeneratedPIN");
    assertTrue(pin, pin.matches("\\d{6}"));
    assertEquals("5550100003", get(CUG, "InstallerMobNo"));
    Intent sms = opened(Intent.ACTION_SENDTO);
    assertEquals("smsto:9000000000", sms.getDataString());
    assertEquals(pin, sms.getStringExtra("sms_body"));
    assertTrue(p.isFinishing());

    // Once a PIN is stored, a new PreSetup finishes at once and forwards to OTPNetCheck.
    assertTrue(Robolectric.buildActivity(PreSetup.class).setup().get().isFinishing());
    opened(OTPNetCheck.class);
  }

  @Test
  public void preSetupRejectsBadNumbers() {
    // An empty field, nine digits, and ten digits with no directory row each get their own toast,
    // and nothing is stored or sent.
    for (String[] c : new String[][] {{"", "Please enter the Mobile number."},
        {"555010000", "Please enter correct Mobile number ."},
        {"5550199999", "TNPoliceCUG: Please enter your Correct CUG Number"}}) {
      PreSetup p = preSetup(c[0]);
      send(p);
      assertEquals(c[1], ShadowToast.getTextOfLatestToast());
      assertEquals("", get(CUG, "GeneratedPIN"));
      assertEquals("", get(CUG, "InstallerMobNo"));
      assertFalse(p.isFinishing());
      // required false lets the missing SMS intent be asserted rather than failing inside
      // opened().
      assertNull(opened(Intent.ACTION_SENDTO, false));
    }
  }

  @Test
  public void preSetupTestAccountAndMenu() {
    // This number shows the two extra rows instead of the submit button. Verifying it with the
    // confirm number marks both databases verified as Others and opens MainActivity.
    PreSetup p = preSetup("4664538378");
    assertTrue(shadowOf(p).clickMenuItem(R.id.action_settings));
    assertEquals("TNPolice CUG Developement",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertEquals(View.VISIBLE, v(p, R.id.firstRow).getVisibility());
    assertEquals(View.VISIBLE, v(p, R.id.secondRow).getVisibility());
    assertEquals(View.GONE, v(p, R.id.submitBtn).getVisibility());
    type(p, R.id.ProjectConfirmNoInputText, "4664537277");
    v(p, R.id.verify_button).performClick();
    assertEquals("Yes", get(CUG, "CUGVerified"));
    assertEquals("Yes", get(INFO, "CUGVerified"));
    assertEquals("Others", get(INFO, "InstallerType"));
    opened(MainActivity.class);
  }

  @Test
  public void otpSuccessThroughTimerOpensSetup() throws Exception {
    send(preSetup("5550100003"));
    // The sender is given with +91 and spaces, yet it must still match the stored ten-digit
    // number.
    sms("+91 55501 00003", get(CUG, "GeneratedPIN"));
    OTPNetCheck o = Robolectric.buildActivity(OTPNetCheck.class).setup().get();
    assertEquals("CUG No: 5550100003", text(o, R.id.cugNoText));
    // The timer runs in real time, so await sleeps and idles until OTPNetCheck finishes after a
    // successful check.
    await(o::isFinishing);
    assertEquals("TNPolice CUG: Congratulations, Your OTP verified.", ShadowToast.getTextOfLatestToast());
    assertEquals("Yes", get(CUG, "CUGVerified"));
    assertEquals("Yes", get(INFO, "CUGVerified"));
    opened(Setup.class);
  }

  @Test
  public void otpPollingStopsWhenTheScreenCloses() {
    send(preSetup("5550100003"));
    // destroy() must cancel the static timer, and Timer.schedule throwing IllegalStateException
    // after cancel proves it was cancelled.
    Robolectric.buildActivity(OTPNetCheck.class).setup().destroy();
    assertThrows(IllegalStateException.class, // the timer is cancelled: no more ticks
        () -> OTPNetCheck.checkTimer.schedule(new TimerTask() { public void run() {} }, 0));
  }

  @Test
  public void otpEmptyMismatchRetryStartOver() throws Exception {
    send(preSetup("5550100003"));
    String pin = get(CUG, "GeneratedPIN");
    OTPNetCheck o = Robolectric.buildActivity(OTPNetCheck.class).setup().get();
    // With the timer cancelled, each checkOtp call below is the only request in flight.
    OTPNetCheck.checkTimer.cancel(); // attempts driven one by one below
    View retry = v(o, R.id.retryButton), over = v(o, R.id.start_over_again);
    o.checkOtp(); // no SMS yet
    await(() -> text(o, R.id.statusText2).startsWith("Your SMS may not delivered to Server yet."));
    // When no SMS has arrived, the retry button stays hidden.
    assertEquals(View.GONE, retry.getVisibility());

    sms("", pin); // sender unknown: "Number_Mismatch"
    o.checkOtp();
    await(() -> retry.getVisibility() == View.VISIBLE);
    assertTrue(text(o, R.id.statusText2).startsWith("Number Mismatch. Try sending SMS from your CUG no."));
    // Retry restarts polling at attempt 1 of 10 with a fresh timer, which is cancelled again to
    // keep the steps manual.
    retry.performClick();
    OTPNetCheck.checkTimer.cancel();
    assertEquals("Checking 1/10", text(o, R.id.statusText2));
    assertEquals(View.GONE, over.getVisibility());

    // An SMS from another directory number also reveals start over. Start over clears the number
    // and PIN, finishes, and returns to PreSetup.
    sms("5550100018", pin); // "Number_Mismatch5550100018"
    o.checkOtp();
    await(() -> over.getVisibility() == View.VISIBLE);
    assertEquals(View.VISIBLE, retry.getVisibility());
    assertTrue(text(o, R.id.statusText2), text(o, R.id.statusText2).contains(
        "SMS received from 5550100018. Try to send SMS from 5550100003."));
    assertEquals("", get(CUG, "CUGVerified"));
    over.performClick();
    assertEquals("", get(CUG, "InstallerMobNo"));
    assertEquals("", get(CUG, "GeneratedPIN"));
    assertTrue(o.isFinishing());
    opened(PreSetup.class);
  }

  @Test
  public void setupPickersListAndFill() {
    // Each picker lists its rows in a fixed order; the city and special-unit pickers share one
    // dialog list id.
    Setup s = Robolectric.buildActivity(Setup.class).setup().get();
    assertEquals(Arrays.asList("DGP", "ADGP", "IGP", "DIG", "SP", "ADSP", "DSP", "Inspector", "SI", "SSI",
        "HC", "PC"), pick(s, R.id.editRank, R.id.rankList, "SSI"));
    assertEquals(Arrays.asList("Coimbatore City", "Madurai City", "Salem", "Sivagangai"),
        pick(s, R.id.editCity, R.id.Chennaicities, "Salem"));
    assertEquals(Arrays.asList("CB-CID", "Cyber Crime Wing", "TSP I Bn", "TSP II Bn"),
        pick(s, R.id.editSpl, R.id.Chennaicities, "TSP II Bn"));
  }

  @Test
  public void setupRejectsBadInput() {
    Setup s = Robolectric.buildActivity(Setup.class).setup().get();
    String wrong = "Please enter yout Correct CUG No and Your Rank";
    // Refused cases: an empty rank or number, eleven digits, an SI without a city or unit, and a
    // rank that does not fit the number's directory row (DSP for 5550100003, whose row says SP),
    // or a number with no row. Each gets a toast and saves nothing.
    for (String[] c : new String[][] {{"", "5550100003", "Rank and Mobile number fields are Mandatory."},
        {"SP", "", "Rank and Mobile number fields are Mandatory."},
        {"SP", "55501000031", "Please enter correct Mobile number ."},
        {"SI", "5550100018", "You must choose atleast a City/District or a Special Unit."},
        {"DSP", "5550100003", wrong}, {"SP", "5550199999", wrong}}) {
      type(s, R.id.editRank, c[0]);
      type(s, R.id.editMob, c[1]);
      v(s, R.id.button1).performClick();
      assertEquals(c[1], c[2], ShadowToast.getTextOfLatestToast());
      for (String db : new String[] {CUG, INFO}) assertEquals("", get(db, "InstallerName"));
      assertFalse(s.isFinishing());
    }
  }

  @Test
  public void setupSavesInstallerAndOpensMain() {
    // Saving takes the name from the number's directory row and writes the same seven values to
    // both databases. InstallerType comes out as Officers for SP here, and as Others for SI in the
    // full run.
    Setup s = Robolectric.buildActivity(Setup.class).setup().get();
    type(s, R.id.editMob, "5550100003");
    pick(s, R.id.editRank, R.id.rankList, "SP");
    pick(s, R.id.editCity, R.id.Chennaicities, "Sivagangai");
    v(s, R.id.button1).performClick();
    assertEquals("Successfully Installed", ShadowToast.getTextOfLatestToast());
    List<String> want = Arrays.asList("Chitra Devi", "SP", "5550100003", "Sivagangai", "", "Officers", "Enabled");
    assertEquals(want, installer(CUG));
    assertEquals(want, installer(INFO));
    opened(MainActivity.class);
  }

  @Test
  public void wholeRegistrationAsAUser() throws Exception {
    // Each next screen is built from the intent the previous one started, so the whole chain of
    // launches is checked.
    PreSetup p = Robolectric.buildActivity(PreSetup.class).setup().get();
    type(p, R.id.projectMobNoInputText, "5550100018");
    send(p);
    sms("5550100018", opened(Intent.ACTION_SENDTO).getStringExtra("sms_body")); // the SMS reaches the server
    // A stored PIN sends the new start through PreSetup to OTPNetCheck.
    Robolectric.buildActivity(MainActivity.class).setup(); // back to the app from the launcher
    Robolectric.buildActivity(PreSetup.class, opened(PreSetup.class)).setup();
    OTPNetCheck o = Robolectric.buildActivity(OTPNetCheck.class, opened(OTPNetCheck.class)).setup().get();
    await(o::isFinishing);
    Setup s = Robolectric.buildActivity(Setup.class, opened(Setup.class)).setup().get();
    // Setup comes prefilled with the verified number.
    assertEquals("5550100018", text(s, R.id.editMob));
    pick(s, R.id.editRank, R.id.rankList, "SI");
    pick(s, R.id.editSpl, R.id.Chennaicities, "CB-CID");
    v(s, R.id.button1).performClick();
    MainActivity m = Robolectric.buildActivity(MainActivity.class, opened(MainActivity.class)).setup().get();
    assertFalse(m.isFinishing());
    // Seven tiles show that MainActivity now stays on its grid instead of routing back to
    // PreSetup.
    assertEquals(7, ((GridView) v(m, R.id.grid)).getAdapter().getCount());
    assertNull(opened(PreSetup.class.getName(), false));
    assertEquals(Arrays.asList("Farida Begum", "SI", "5550100018", "", "CB-CID", "Others", "Enabled"),
        installer(INFO));
    assertEquals("Yes", get(CUG, "CUGVerified"));
  }

  // --- helpers ---

  PreSetup preSetup(String number) {
    PreSetup p = Robolectric.buildActivity(PreSetup.class).setup().get();
    type(p, R.id.projectMobNoInputText, number);
    return p;
  }

  void send(PreSetup p) {
    v(p, R.id.submitBtn).performClick();
  }

  /** Opens a picker, returns its rows and clicks the row named row. */
  List<String> pick(Activity a, int field, int list, String row) {
    // Each row is read by building its view from the adapter and reading android.R.id.text1.
    v(a, field).performClick();
    Dialog d = ShadowDialog.getLatestDialog();
    ListView l = d.findViewById(list);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < l.getCount(); i++)
      rows.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(android.R.id.text1)).getText().toString());
    // indexOf gives -1 for a missing row. After the click, the field must show the row and the
    // dialog must be closed.
    shadowOf(l).performItemClick(rows.indexOf(row));
    assertEquals(row, text(a, field));
    assertFalse(d.isShowing());
    return rows;
  }

  static <T extends View> T v(Activity a, int id) {
    return a.findViewById(id);
  }

  static String text(Activity a, int id) {
    return ((TextView) v(a, id)).getText().toString();
  }

  static void type(Activity a, int id, String s) {
    ((EditText) v(a, id)).setText(s);
  }

  static Intent opened(Object what) {
    // A Class is matched by its name and anything else, usually an action, as it is; a match is
    // required.
    return opened(what instanceof Class ? ((Class<?>) what).getName() : what, true);
  }

  /** Drains the started activities; returns the last with this action or class name. */
  static Intent opened(Object what, boolean required) {
    // Consumes every started intent, so a later call only sees launches made after this one; the
    // last match wins.
    Intent i, found = null;
    while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
      if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName()))
        found = i;
    if (required) assertNotNull("not opened: " + what, found);
    return found;
  }

  static String get(String db, String name) {
    // Opens the file directly in read-only mode and returns null when the setting row is missing.
    try (SQLiteDatabase d = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(db).getPath(),
            null, SQLiteDatabase.OPEN_READONLY);
         Cursor c = d.rawQuery("select s_value from settings where s_name=?", new String[] {name})) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  static List<String> installer(String db) {
    List<String> values = new ArrayList<>();
    for (String name : INSTALLER) values.add(get(db, name));
    return values;
  }

  /** Posts an SMS to the stand-in as the SMS gateway would. */
  static void sms(String from, String text) throws Exception {
    // setDoOutput makes this a POST carrying from and text form-encoded to the server's sms path;
    // any answer other than 200 fails the test.
    HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("otp.server") + "sms").openConnection();
    c.setDoOutput(true);
    c.getOutputStream().write(("from=" + URLEncoder.encode(from, "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8")).getBytes());
    assertEquals(200, c.getResponseCode());
    c.disconnect();
  }

  /** Idles the main looper in real time until done, at most 20 s (the timer's first tick is at 5 s). */
  static void await(BooleanSupplier done) throws InterruptedException {
    // Sleeping lets the network thread finish, and idling then runs whatever it posted to the main
    // looper.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }
}
