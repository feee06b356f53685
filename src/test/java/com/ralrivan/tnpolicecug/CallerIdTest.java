/*
 * Robolectric tests for the call screening service's caller-ID overlay. Setup copies the directory
 * database and binds the service. screen() builds a call with an optional tel handle and passes it
 * to onScreenCall. It checks that the service responded to that same call, then returns the views
 * currently added to the window manager. Position and timing come from default shared preferences,
 * and the main looper's virtual clock is advanced to check the exact moment each overlay is
 * removed.
 */
package com.ralrivan.tnpolicecug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telecom.Call;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.data.CompressedDatabaseHelper;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private CallScreeningService service;

  @Before
  public void installDatabaseAndBindService() throws Exception {
    // The directory database must exist before any call is screened, because the expected overlay
    // texts come from its rows.
    new CompressedDatabaseHelper(app).createDatabaseIfMissing();
    Intent bind = new Intent(android.telecom.CallScreeningService.SERVICE_INTERFACE);
    // Building with the SERVICE_INTERFACE intent creates and binds the service the way the telecom
    // system would, and returns the instance whose onScreenCall the tests call directly.
    service = Robolectric.buildService(CallScreeningService.class, bind).create().bind().get();
  }

  private void setInstaller(String number) {
    // Writes the installer's number into the directory database's settings; the second test shows
    // that no overlay appears while it is still unset.
    StartTest.set(StartTest.cugDb(), "InstallerMobNo", number);
  }

  private List<View> screen(String number) {
    CallDetailsBuilder call = CallDetailsBuilder.newBuilder();
    // A null number leaves the handle unset, which models a call that carries no caller number.
    if (number != null) call.setHandle(Uri.fromParts("tel", number, null));
    Call.Details details = call.build();
    service.onScreenCall(details);
    // Every call is answered, so the system doesn't wait for its timeout.
    assertSame(details, shadowOf(service).getLastRespondToCallInput().get().getCallDetails());
    return views();
  }

  private List<View> views() {
    // The shadow's view list holds overlays that were added and not yet removed, so an empty list
    // means every overlay is gone.
    WindowManager wm = (WindowManager) service.getSystemService(WindowManager.class);
    return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
  }

  @Test
  public void directoryCallerShownAtPositionAndRemovedAfterTiming() {
    // Checks that the manifest protects the screening service with BIND_SCREENING_SERVICE.
    Intent host = new Intent(android.telecom.CallScreeningService.SERVICE_INTERFACE)
        .setPackage(app.getPackageName());
    assertEquals(Manifest.permission.BIND_SCREENING_SERVICE,
        app.getPackageManager().resolveService(host, 0).serviceInfo.permission);
    setInstaller("5550100004");
    // Without overlay permission no view is added, as the second test checks.
    ShadowSettings.setCanDrawOverlays(true);
    // {handle, CallerPosition, CallerTiming, text, gravity, ms}; nulls keep the defaults
    Object[][] cases = {
      {"+91 55501 00003", null, null, "Chitra Devi (SP)", Gravity.CENTER, 5000},
      {"+915550100101", "Top", "15 seconds", "Arun Kumar (DGP)",
          Gravity.TOP | Gravity.CENTER_HORIZONTAL, 15000},
      {"0452 000003", "Bottom", "20 seconds", "Chitra Devi (SP)",
          Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 20000},
      {"+91 55501 00002", "Center", "10 seconds", "Bala Murugan (IGP)", Gravity.CENTER, 10000},
    };
    for (Object[] c : cases) {
      // putString with a null value removes the key, so the first case runs on the defaults:
      // centered and 5000 ms.
      PreferenceManager.getDefaultSharedPreferences(app).edit()
          .putString("CallerPosition", (String) c[1]).putString("CallerTiming", (String) c[2])
          .commit();
      List<View> views = screen((String) c[0]);
      assertEquals(1, views.size());
      TextView text = views.get(0).findViewById(R.id.callerIdText);
      assertEquals(c[3], text.getText().toString());
      assertEquals(c[4], ((WindowManager.LayoutParams) text.getLayoutParams()).gravity);
      // Idles to one millisecond before the timing ends, for example 4999 ms in the default case,
      // where the overlay must still be shown; two more milliseconds pass the deadline and it must
      // be gone.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((Integer) c[5] - 1));
      assertEquals(1, views().size());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
      assertTrue(views().isEmpty());
    }
    // A second call within the first one's 10 seconds: each overlay goes after its own timing.
    screen("+91 55501 00003");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(2, screen("+91 55501 00002").size());
    // The preferences are still those of the last loop case, 10 seconds. At 10001 ms the first
    // overlay has expired, while the second, added at 1000 ms, lasts until 11000 ms, so only its
    // view is left.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9001));
    TextView left = views().get(0).findViewById(R.id.callerIdText);
    assertEquals("Bala Murugan (IGP)", left.getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(views().isEmpty());
  }

  @Test
  public void noOverlayWhenOffUnknownNoInstallerOrNoPermission() {
    ShadowSettings.setCanDrawOverlays(true);
    // The installer number is still unset here, so even a directory number gets no overlay;
    // screen() still asserts that the call was answered.
    assertTrue(screen("+91 55501 00003").isEmpty());
    setInstaller("5550100004");
    // A number with no directory row, then a call with no number at all.
    assertTrue(screen("+91 55501 09999").isEmpty());
    assertTrue(screen(null).isEmpty());
    ShadowSettings.setCanDrawOverlays(false);
    assertTrue(screen("+91 55501 00003").isEmpty());
    ShadowSettings.setCanDrawOverlays(true);
    // With CallerID switched off, the same number that got an overlay before gets none.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CallerID", false).commit();
    assertTrue(screen("+91 55501 00003").isEmpty());
  }
}
