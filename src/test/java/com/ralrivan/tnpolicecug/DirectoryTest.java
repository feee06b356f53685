/*
 * Robolectric tests for the directory screens: group picking, group and number search lists,
 * favourites and contact details. Each test first starts MainActivity so that both databases are
 * installed. It then writes settings rows through StartTest.set to choose the installer's type,
 * rank and latest group. List contents are read back from the adapters. Clicks are checked through
 * the next intent started, which must name the target screen and carry a contact ID or a search
 * term.
 */
package com.ralrivan.tnpolicecug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
  /**
   * Writable handle on the directory database, opened only after MainActivity has installed it.
   */
  SQLiteDatabase cug;

  @Before
  public void install() {
    // Starting MainActivity once installs both databases, which every test here reads.
    Robolectric.buildActivity(MainActivity.class).setup();
    cug = StartTest.cugDb();
  }

  /**
   * Takes name and value pairs. An odd count throws on the last name. Each write only updates an
   * existing settings row.
   */
  void set(String... nameValues) {
    for (int i = 0; i < nameValues.length; i += 2) {
      StartTest.set(cug, nameValues[i], nameValues[i + 1]);
    }
  }

  /**
   * setup() runs create, start and resume, so the screen's views and adapters are ready when it
   * returns.
   */
  static <T extends Activity> T start(Class<T> cls, Intent intent) {
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  static <T extends Activity> T start(Class<T> cls) {
    return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
  }

  /**
   * Pops the next intent the activity started; each call consumes one, so repeated checks read
   * successive launches.
   */
  static Intent next(Activity a) {
    return shadowOf(a).getNextStartedActivity();
  }

  /**
   * Cursor-backed adapters return the cursor moved to the item's row, read by its c_name column;
   * other adapters give their item's toString, such as a plain group name.
   */
  static List<String> rows(ListView lv) {
    List<String> r = new ArrayList<>();
    Adapter ad = lv.getAdapter();
    for (int i = 0; i < ad.getCount(); i++) {
      Object o = ad.getItem(i);
      r.add(o instanceof Cursor ? ((Cursor) o).getString(((Cursor) o).getColumnIndex("c_name")) : o.toString());
    }
    return r;
  }

  static void click(ListView lv, int pos) {
    // Sends a null view with the adapter's id at that position to the list's item click listener.
    lv.performItemClick(null, pos, lv.getItemIdAtPosition(pos));
  }

  static void assertOpensContact(Activity a, String id) {
    Intent detail = next(a);
    assertEquals(ContactDetail.class.getName(), detail.getComponent().getClassName());
    assertEquals(id, detail.getStringExtra("ID"));
  }

  /**
   * A group choice must launch MyGroup, finish Groups and persist the group as latestGroup in
   * settings.
   */
  void assertOpensMyGroup(Groups g, String group) {
    assertEquals(MyGroup.class.getName(), next(g).getComponent().getClassName());
    assertTrue(g.isFinishing());
    assertEquals(group, StartTest.get(cug, "settings", "s_value", "s_name=?", "latestGroup"));
  }

  @Test
  public void groupsOfficerPicksBuiltInAndOwnGroups() {
    set("InstallerType", "Officers", "InstallerCD", "Sivagangai", "InstallerSpl", "CB-CID");
    // Officers see three fixed lists, then their own InstallerCD and InstallerSpl, then the four
    // picker entries.
    List<String> all = Arrays.asList("Senior Officer Numbers", "ADSP/DSP Numbers", "PS/SDO Numbers",
        "Sivagangai", "CB-CID", "Cities", "Districts", "Battalions", "Special Units");
    // Only the first five rows open a group directly; the last four open dialogs and are tested
    // separately.
    for (int i = 0; i < 5; i++) {
      Groups g = start(Groups.class);
      assertEquals(all, rows(g.groupListView));
      click(g.groupListView, i);
      assertOpensMyGroup(g, all.get(i));
    }
  }

  @Test
  public void groupsOthersByRankEligibility() {
    set("InstallerType", "Others", "InstallerSpl", "CB-CID");
    List<String> lists = Arrays.asList("Cities", "Districts", "Battalions", "Special Units");
    // SI and SSI get the four picker entries and HC does not; every rank gets PS/SDO Numbers and
    // its own special unit.
    String[][] ranks = {{"SI", "Yes"}, {"SSI", "Yes"}, {"HC", "No"}};
    for (String[] rank : ranks) {
      set("InstallerRank", rank[0]);
      List<String> want = new ArrayList<>(Arrays.asList("PS/SDO Numbers", "CB-CID"));
      if (rank[1].equals("Yes")) want.addAll(lists);
      assertEquals(rank[0], want, rows(start(Groups.class).groupListView));
    }
  }

  @Test
  public void groupsDialogsStorePickedEntry() {
    set("InstallerType", "Officers");
    String[][] cases = {
        {"Cities", "Chennai City", "Coimbatore City", "Madurai City"},
        {"Districts", "Salem", "Sivagangai"},
        {"Battalions", "TSP I Bn", "TSP II Bn"},
        {"Special Units", "CB-CID", "Cyber Crime Wing"}};
    for (String[] c : cases) {
      Groups g = start(Groups.class);
      // The picker row is found by name rather than by a fixed position, since the rows before it
      // vary with the installer's settings.
      click(g.groupListView, rows(g.groupListView).indexOf(c[0]));
      ListView dialogList = ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView);
      List<String> want = Arrays.asList(c).subList(1, c.length);
      assertEquals(want, rows(dialogList));
      // Clicks the last dialog entry, for example Madurai City for Cities, and expects it to be
      // stored as latestGroup.
      click(dialogList, want.size() - 1);
      assertOpensMyGroup(g, want.get(want.size() - 1));
    }
  }

  @Test
  public void myGroupListsGroupAndOpensContact() {
    set("latestGroup", "Sivagangai");
    MyGroup m = start(MyGroup.class);
    // The header shows the group name followed by its row count in brackets.
    assertEquals("Sivagangai (11)", RegistrationTest.text(m, R.id.TextCount));
    assertEquals("Chitra Devi", rows(m.listView).get(0));
    click(m.listView, 0);
    assertOpensContact(m, "3");
  }

  @Test
  public void myGroupEachKindListsAndNarrows() {
    set("SimpleSearch", "555010002");
    // group, count, one word, its count, several words, their count
    String[][] cases = {
        {"Senior Officer Numbers", "3", "u", "2", "u zone", "1"},
        {"ADSP/DSP Numbers", "2", "dsp", "2", "dsp  coim", "1"},
        {"PS/SDO Numbers", "12", "town", "2", "town salem", "1"},
        {"Simple Search", "6", "pc", "2", null, null},
        {"Sivagangai", "11", "ps", "8", " town ps", "1"}};
    // The Simple Search group lists rows matching the SimpleSearch setting, 555010002 here. The
    // double space in dsp  coim and the leading space in the Sivagangai case must not change how
    // the words narrow the list.
    for (String[] c : cases) {
      set("latestGroup", c[0]);
      MyGroup m = start(MyGroup.class);
      assertEquals(c[0] + " (" + c[1] + ")", RegistrationTest.text(m, R.id.TextCount));
      assertEquals(Integer.parseInt(c[1]), m.listView.getAdapter().getCount());
      // Steps through the word and count pairs at indexes 2 and 4 and stops at a null, so Simple
      // Search checks a single word only.
      for (int w = 2; w < 6 && c[w] != null; w += 2) {
        m.searchBox.setText(c[w]);
        assertEquals(c[0] + " (" + c[w + 1] + ")", RegistrationTest.text(m, R.id.TextCount));
        assertEquals(Integer.parseInt(c[w + 1]), m.listView.getAdapter().getCount());
      }
    }
    // Starts again on the last latestGroup, Sivagangai, where town ps narrows the list to one row
    // with ID 13.
    MyGroup m = start(MyGroup.class);
    m.searchBox.setText("town ps");
    click(m.listView, 0);
    assertEquals("13", next(m).getStringExtra("ID"));
  }

  @Test
  public void myGroupWithoutGroupOpensGroups() {
    // With no latestGroup stored, MyGroup sends the user to Groups and finishes.
    MyGroup m = start(MyGroup.class);
    assertEquals(Groups.class.getName(), next(m).getComponent().getClassName());
    assertTrue(m.isFinishing());
  }

  @Test
  public void myGroupWithoutGroupRowSearches() {
    set("latestGroup", "Theni");
    // Theni has no rows; searching must still work and show a count of zero.
    MyGroup m = start(MyGroup.class);
    m.searchBox.setText("ram");
    assertEquals("Theni (0)", RegistrationTest.text(m, R.id.TextCount));
  }

  @Test
  public void myGroupLimitsTheListedInstaller() {
    set("InstallerMobNo", "5550100000", "latestGroup", "PS/SDO Numbers");
    // With InstallerMobNo set, the same group lists 10 rows where the earlier test counted 12, and
    // searching ps keeps it at 10.
    MyGroup m = start(MyGroup.class);
    assertEquals("PS/SDO Numbers (10)", RegistrationTest.text(m, R.id.TextCount));
    m.searchBox.setText("ps");
    assertEquals("PS/SDO Numbers (10)", RegistrationTest.text(m, R.id.TextCount));
  }

  @Test
  public void favoritesListAndOpenContact() {
    // The installed data already marks one contact as a favourite.
    Favorites f = start(Favorites.class);
    assertEquals(Arrays.asList("Bala Murugan"), rows(f.listView));
    click(f.listView, 0);
    assertOpensContact(f, "2");
  }

  @Test
  public void simpleSearchPromptsByDigitCount() {
    // Six digits are needed before searching. The prompt asks for 6 minus the typed length, so
    // 5550 leaves 2, with its own wording when one digit is left.
    SimpleSearch s = start(SimpleSearch.class);
    String[][] cases = {{"", "Enter number to search"}, {"5", "Enter 5 more digits"},
        {"5550", "Enter 2 more digits"}, {"55501", "Enter only one more digit"},
        {"999999", "Sorry no results :("}};
    for (String[] c : cases) {
      s.numberInput.setText(c[0]);
      assertEquals(c[1], s.resultButton.getText().toString());
    }
  }

  @Test
  public void simpleSearchOpensOneOrMany() {
    SimpleSearch s = start(SimpleSearch.class);
    // A full number matching one row opens that contact directly. An eight-digit prefix with 13
    // matches opens SimpleSearchResult and passes the term on.
    s.numberInput.setText("5550100019");
    assertEquals("Show me who is this ONE.", s.resultButton.getText().toString());
    s.resultButton.performClick();
    assertOpensContact(s, "19");
    s.numberInput.setText("55501000");
    assertEquals("Show 13 Results", s.resultButton.getText().toString());
    s.resultButton.performClick();
    Intent many = next(s);
    assertEquals(SimpleSearchResult.class.getName(), many.getComponent().getClassName());
    assertEquals("55501000", many.getStringExtra("SearchTerm"));
    // Too few digits or no match disable the button. The match in between makes sure it is
    // disabled again rather than left enabled.
    s.numberInput.setText("5550");
    assertFalse(s.resultButton.isEnabled());
    s.numberInput.setText("5550100019");
    s.numberInput.setText("999999");
    assertFalse(s.resultButton.isEnabled());
  }

  @Test
  public void simpleSearchTakesSharedText() {
    Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "Call +91 98765-43210");
    // The manifest must route shared plain text to SimpleSearch.
    assertEquals(SimpleSearch.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(share, 0).activityInfo.name);
    SimpleSearch s = start(SimpleSearch.class, share);
    // Only the digits of the shared text are kept, 91 then the ten digits, and that number matches
    // no row.
    assertEquals("919876543210", s.numberInput.getText().toString());
    assertEquals("Sorry no results :(", s.resultButton.getText().toString());
  }

  @Test
  public void simpleSearchResultListsNarrowsAndOpens() {
    Intent in = new Intent(RuntimeEnvironment.getApplication(), SimpleSearchResult.class)
        .putExtra("SearchTerm", "55501000").putExtra("SearchCount", 13);
    SimpleSearchResult r = start(SimpleSearchResult.class, in);
    assertEquals("55501000(13)", RegistrationTest.text(r, R.id.searchHeader));
    assertEquals(13, r.resultList.getAdapter().getCount());
    // Keeps the first cursor so the test can check that it is closed once the search replaces it.
    Cursor shown = r.cursor;
    // Typing pc narrows the 13 rows to 3 and the header follows, while the term part stays the one
    // passed in.
    r.searchInput.setText("pc");
    assertTrue(shown.isClosed());
    assertEquals("55501000(3)", RegistrationTest.text(r, R.id.searchHeader));
    r.searchInput.setText("pc ram");
    assertEquals(Arrays.asList("Nila Ram"), rows(r.resultList));
    click(r.resultList, 0);
    assertOpensContact(r, "25");
  }

  static ContactDetail detail(String id) {
    return start(ContactDetail.class,
        new Intent(RuntimeEnvironment.getApplication(), ContactDetail.class).putExtra("ID", id));
  }

  /**
   * Gives 1 for each of the six detail rows that is VISIBLE and 0 otherwise, so a layout can be
   * compared as one array.
   */
  static int[] visible(Activity a) {
    int[] rows = {R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5, R.id.row6};
    int[] v = new int[rows.length];
    for (int i = 0; i < rows.length; i++) v[i] = a.findViewById(rows[i]).getVisibility() == View.VISIBLE ? 1 : 0;
    return v;
  }

  /**
   * Clicks the view and returns the data URI of the intent it started, consuming that intent.
   */
  static String uri(Activity a, View v) {
    v.performClick();
    return next(a).getData().toString();
  }

  @Test
  public void contactDetailShowsDialsAndTexts() {
    // Contact 3 shows rows 1, 3 and 6. Its stored numbers are dialled and texted with +91 put in
    // front as they are, so the landline keeps its leading 0.
    ContactDetail d = detail("3");
    assertEquals("Chitra Devi", RegistrationTest.text(d, R.id.name));
    assertEquals("SP", RegistrationTest.text(d, R.id.rankOffice));
    assertTrue(Arrays.equals(new int[] {1, 0, 1, 0, 0, 1}, visible(d)));
    assertEquals("tel:+915550100003", uri(d, d.callButton));
    assertEquals("smsto:+915550100003", uri(d, d.smsButton));
    assertEquals("smsto:+910452000003", uri(d, d.nonCugSmsButton));
    assertEquals("tel:+910452000003", uri(d, d.nonCugView));
    assertEquals("tel:+915550100003", uri(d, d.mobileView));
    ContactDetail alt = detail("1");
    assertEquals("smsto:+915550100101", uri(alt, alt.altSmsButton));
    assertEquals("tel:+915550100101", uri(alt, alt.altMobileView));
    // A station row shows its unit and a different set of rows.
    ContactDetail station = detail("6");
    assertEquals("Karaikudi PS", RegistrationTest.text(station, R.id.policeUnit));
    assertTrue(Arrays.equals(new int[] {1, 0, 0, 1, 1, 0}, visible(station)));
  }

  int favs(String number) {
    // Counts the favs rows in the info database for one number; the cursor is closed by
    // try-with-resources.
    try (Cursor c = StartTest.infoDb().query("favs", null, "f_mobno=?", new String[] {number}, null, null, null)) {
      return c.getCount();
    }
  }

  @Test
  public void contactDetailTogglesFavourite() {
    // Contact 1 has two numbers, so marking it favourite sets c_fav and adds two favs rows.
    // Toggling again removes both but leaves contact 2's row in place.
    ContactDetail d = detail("1");
    d.favButton.performClick();
    assertEquals("1", StartTest.get(cug, "cug", "c_fav", "_id=?", "1"));
    assertEquals(2, favs("5550100001") + favs("5550100101"));
    assertEquals(Arrays.asList("Arun Kumar", "Bala Murugan"), rows(start(Favorites.class).listView));
    d.favButton.performClick();
    assertEquals("0", StartTest.get(cug, "cug", "c_fav", "_id=?", "1"));
    assertEquals(0, favs("5550100001") + favs("5550100101"));
    assertEquals(1, favs("5550100002"));
  }
}
