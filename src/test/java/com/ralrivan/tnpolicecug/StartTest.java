/*
 * Robolectric tests for the first start and routing, the database rebuild on a version change, the
 * main menu grid, Settings, Help and About. Static helpers open the directory database through
 * CompressedDatabaseHelper and the info database through AssetDatabaseHelper, then read or write
 * rows of their settings tables; the other test classes reuse them. MainActivity routes on these
 * settings. An unverified install goes to PreSetup, a verified one without a rank goes to Setup,
 * and one with a rank stays on the grid or opens the chosen default page.
 */
package com.ralrivan.tnpolicecug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.data.AssetDatabaseHelper;
import app.data.CompressedDatabaseHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the menu grid, Settings, Help and About. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Opens the writable directory database through a new helper on every call.
   */
  static SQLiteDatabase cugDb() {
    return new CompressedDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
  }

  static SQLiteDatabase infoDb() {
    return new AssetDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
  }

  /**
   * update only changes an existing row, so an unknown name writes nothing.
   */
  static void set(SQLiteDatabase db, String name, String value) {
    ContentValues values = new ContentValues();
    values.put("s_value", value);
    db.update("settings", values, "s_name=?", new String[]{name});
  }

  /**
   * Reads one column of the first matching row, or null when no row matches.
   */
  static String get(SQLiteDatabase db, String table, String column, String where, String arg) {
    try (Cursor c = db.query(table, new String[]{column}, where, new String[]{arg}, null, null, null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  static <T extends Activity> T start(Class<T> screen) {
    return Robolectric.buildActivity(screen).setup().get();
  }

  /**
   * Consumes the activity's next started intent and returns its class name, or null when nothing
   * was started.
   */
  static String next(Activity activity) {
    Intent next = shadowOf(activity).getNextStartedActivity();
    return next == null ? null : next.getComponent().getClassName();
  }

  /** A first start, then a verified install with the rank given. */
  static MainActivity verified(String rank) {
    // The first start routes to PreSetup; that intent is consumed so the caller only sees what the
    // second start does.
    next(start(MainActivity.class));
    set(cugDb(), "CUGVerified", "Yes");
    set(cugDb(), "InstallerRank", rank);
    return start(MainActivity.class);
  }

  @Test
  public void firstStartInstallsBothDatabasesAndRoutes() {
    MainActivity main = start(MainActivity.class);
    assertTrue(context.getDatabasePath("tnpolicecug.db").exists());
    assertTrue(context.getDatabasePath("tnpolicecuginfo.db").exists());
    assertEquals("8.63", get(cugDb(), "settings", "s_value", "s_name=?", "AppVersion"));
    assertEquals("8.63", get(infoDb(), "settings", "s_value", "s_name=?", "AppVersion"));
    assertEquals(PreSetup.class.getName(), next(main));
    assertTrue(main.isFinishing());

    // A verified install with an empty rank goes to Setup; with a rank, the grid stays open and
    // nothing is started.
    assertEquals(Setup.class.getName(), next(verified("")));
    MainActivity grid = verified("SP");
    assertNull(next(grid));
    assertFalse(grid.isFinishing());
  }

  @Test
  public void failedFirstInstallIsCopiedAgainOnTheNextStart() {
    Resources res = context.getResources();
    Context failing = new ContextWrapper(context) {
      @Override public AssetManager getAssets() { // has no tnpolicecuginfo.db
        return Resources.getSystem().getAssets();
      }
      @Override public Resources getResources() {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
          @Override public InputStream openRawResource(int id) { // the gzip breaks off
            return new ByteArrayInputStream(new byte[0]);
          }
        };
      }
    };
    // Both helpers throw an Error, and the failed copy leaves no directory database behind. The
    // next normal start therefore installs both again.
    assertThrows(Error.class, () -> new AssetDatabaseHelper(failing).createDatabaseIfMissing());
    assertThrows(Error.class, () -> new CompressedDatabaseHelper(failing).createDatabaseIfMissing());
    assertFalse(context.getDatabasePath("tnpolicecug.db").exists()); // no half copy is kept
    assertEquals(PreSetup.class.getName(), next(start(MainActivity.class)));
    assertEquals("8.63", get(cugDb(), "settings", "s_value", "s_name=?", "AppVersion"));
    assertEquals("8.63", get(infoDb(), "settings", "s_value", "s_name=?", "AppVersion"));
  }

  @Test
  public void versionMismatchRebuildsAndCarriesSettingsAndFavourites() {
    next(start(MainActivity.class));
    // Builds an older install: a renamed directory row, version 8.62 in the info database,
    // installer settings, and a favourite for contact 5's number.
    ContentValues renamed = new ContentValues();
    renamed.put("c_name", "Changed");
    cugDb().update("cug", renamed, "_id=?", new String[]{"5"});
    SQLiteDatabase info = infoDb();
    set(info, "AppVersion", "8.62");
    set(info, "CUGVerified", "Yes");
    set(info, "InstallerName", "Chitra Devi");
    set(info, "InstallerMobNo", "5550100003");
    set(info, "InstallerRank", "old rank");
    set(info, "InstallerCD", "Sivagangai");
    set(info, "InstallerType", "Officers");
    ContentValues fav = new ContentValues();
    fav.put("f_mobno", "5550100005");
    info.insert("favs", null, fav);

    // The version mismatch makes this start rebuild the directory database, then carry the
    // settings and favourites over from the info database.
    MainActivity main = start(MainActivity.class);

    SQLiteDatabase cug = cugDb();
    // The rename is gone because the directory was rebuilt. Contact 5 is a favourite through the
    // carried favs row, and contact 2 keeps the favourite its data already had.
    assertEquals("Elango Selvam", get(cug, "cug", "c_name", "_id=?", "5"));
    assertEquals("1", get(cug, "cug", "c_fav", "_id=?", "5"));
    assertEquals("1", get(cug, "cug", "c_fav", "_id=?", "2"));
    assertEquals("8.63", get(cug, "settings", "s_value", "s_name=?", "AppVersion"));
    assertEquals("8.63", get(infoDb(), "settings", "s_value", "s_name=?", "AppVersion"));
    assertEquals("Chitra Devi", get(cug, "settings", "s_value", "s_name=?", "InstallerName"));
    assertEquals("Sivagangai", get(cug, "settings", "s_value", "s_name=?", "InstallerCD"));
    assertEquals("Officers", get(cug, "settings", "s_value", "s_name=?", "InstallerType"));
    // The rank comes from the directory row of the installer's number, into both databases.
    assertEquals("SP", get(cug, "settings", "s_value", "s_name=?", "InstallerRank"));
    assertEquals("SP", get(infoDb(), "settings", "s_value", "s_name=?", "InstallerRank"));
    assertNull(next(main));
  }

  @Test
  public void upgradeStopsWhenTheOldDatabaseCannotBeDeleted() throws Exception {
    next(start(MainActivity.class));
    set(infoDb(), "AppVersion", "8.62");
    // Replacing the database file with a non-empty directory makes its deletion fail.
    File db = context.getDatabasePath("tnpolicecug.db");
    assertTrue(db.delete() && db.mkdir() && new File(db, "busy").createNewFile());
    // The upgrade stops with a toast and finishes MainActivity without routing anywhere.
    MainActivity main = start(MainActivity.class);
    assertEquals("Application could not updated. Please uninstall the Application and try re-install the Application.",
        ShadowToast.getTextOfLatestToast());
    assertTrue(main.isFinishing());
    assertNull(next(main));
  }

  @Test
  public void menuGridOpensEachScreen() {
    MainActivity main = verified("SP");
    GridView grid = main.findViewById(R.id.grid);
    String[] labels = {"Groups", "Recent", "Favorites", "Search", "Settings", "Help", "About"};
    int[] icons = {R.drawable.cug, R.drawable.history, R.drawable.addfavs, R.drawable.search,
        R.drawable.settings, R.drawable.help, R.drawable.info};
    Class<?>[] screens = {Groups.class, MyGroup.class, Favorites.class, SimpleSearch.class,
        Settings.class, Help.class, About.class};
    assertEquals(7, grid.getAdapter().getCount());
    // Each tile's label and icon resource are checked in grid order, then a click must start the
    // matching screen.
    for (int i = 0; i < 7; i++) {
      android.view.View tile = grid.getAdapter().getView(i, null, grid);
      assertEquals(labels[i], ((TextView) tile.findViewById(R.id.info)).getText().toString());
      ImageView icon = tile.findViewById(R.id.image);
      assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
      shadowOf(grid).performItemClick(i);
      assertEquals(screens[i].getName(), next(main));
    }
  }

  @Test
  public void settingsScreenChoosesTheDefaultPage() {
    // The defaults are the Main page, caller ID on, a centered overlay and 5 seconds, the values
    // CallerIdTest gets when its preferences are removed.
    Settings settings = start(Settings.class);
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
        settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    ListPreference page = fragment.findPreference("DefaultPage");
    assertEquals("Main", page.getValue());
    SwitchPreferenceCompat callerId = fragment.findPreference("CallerID");
    assertTrue(callerId.isChecked());
    assertEquals("Center", ((ListPreference) fragment.findPreference("CallerPosition")).getValue());
    assertEquals("5 seconds", ((ListPreference) fragment.findPreference("CallerTiming")).getValue());

    // setValue stores the choice in shared preferences, which MainActivity reads on its next
    // start.
    page.setValue("My Group");
    MainActivity unverified = start(MainActivity.class);
    assertEquals(PreSetup.class.getName(), next(unverified));
    assertNull(next(unverified)); // routed to PreSetup only, not to the default page too
    // A verified install with a rank opens the chosen default page instead of staying on the grid.
    assertEquals(MyGroup.class.getName(), next(verified("SP")));
    page.setValue("Favorites");
    assertEquals(Favorites.class.getName(), next(start(MainActivity.class)));
  }

  @Test
  public void helpAsksForTheCallScreeningRole() {
    Help help = start(Help.class);
    help.findViewById(R.id.callScreeningButton).performClick();
    // Help asks for the role with startActivityForResult; feeding back OK and then CANCELED checks
    // both toasts.
    Intent request = shadowOf(help).getNextStartedActivityForResult().intent;
    shadowOf(help).receiveResult(request, Activity.RESULT_OK, null);
    assertEquals("Caller ID Notification Permission Granted!", ShadowToast.getTextOfLatestToast());
    shadowOf(help).receiveResult(request, Activity.RESULT_CANCELED, null);
    assertEquals("Caller ID Notification Permission Denied!", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aboutShowsInstallerAndVersion() {
    verified("SP");
    set(cugDb(), "InstallerMobNo", "5550100003");
    About about = start(About.class);
    // The installer line joins the stored rank and mobile number, and the version comes from
    // settings.
    assertEquals("Installed by : SP (5550100003)",
        ((TextView) about.findViewById(R.id.s_installerDetail)).getText().toString());
    assertEquals("App Version : 8.63",
        ((TextView) about.findViewById(R.id.s_appVersion)).getText().toString());
    // The menu item opens a dialog with more version details.
    assertTrue(shadowOf(about).clickMenuItem(R.id.more_version_info));
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }
}
