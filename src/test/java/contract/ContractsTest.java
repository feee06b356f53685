/*
 * Robolectric tests that pin down the observable contract of the app's activity-result contracts,
 * its byte-array resource and its theme wrapping helper. Each test builds inputs by hand, such as
 * intents, granted permissions, attribute sets and arrays, and checks exactly what the classes
 * return. All tests share one Robolectric application, so permission grants made through its
 * shadow apply to later calls in the same test.
 */
package contract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.view.ContextThemeWrapper;
import com.ralrivan.tnpolicecug.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import resource.ByteArrayResource;
import theme.ThemeUtils;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {
  /**
   * The request intent and the returned answer both carry the requested permissions under this one
   * key.
   */
  private static final String EXTRA = "androidx.activity.result.contract.extra.PERMISSIONS";
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void permissionsRequestSyncResultAndParsedMap() {
    PermissionsContract contract = new PermissionsContract();
    String[] perms = {Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA};
    Intent request = contract.createIntent(app, perms);
    assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS",
        request.getAction());
    assertArrayEquals(perms, request.getStringArrayExtra(EXTRA));

    // Only one of the two permissions is granted at first, so the next assertion shows that a
    // partial grant gives no synchronous result.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    assertNull(contract.getSynchronousResult(app, perms));
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    // Once both are granted, the synchronous result maps every requested permission to true, in
    // request order.
    Map granted = (Map) contract.getSynchronousResult(app, perms).getValue();
    assertEquals(Arrays.asList(perms), new ArrayList<>(granted.keySet()));
    assertEquals(Arrays.asList(true, true), new ArrayList<>(granted.values()));

    // Grant results line up by index with the permission array: -1 (denied) goes to READ_CONTACTS
    // and 0 (granted) goes to CAMERA.
    Intent answer = new Intent().putExtra(EXTRA, perms).putExtra(
        "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[] {-1, 0});
    // Result code -1 is RESULT_OK, so the grants are parsed into false for READ_CONTACTS and true
    // for CAMERA.
    Map parsed = contract.parseResult(-1, answer);
    assertEquals(Arrays.asList(perms), new ArrayList<>(parsed.keySet()));
    assertEquals(Arrays.asList(false, true), new ArrayList<>(parsed.values()));
    // A cancelled result, an intent without grant results, and null data each give an empty map
    // rather than an exception.
    assertTrue(contract.parseResult(0, answer).isEmpty());
    assertTrue(contract.parseResult(-1, request).isEmpty());
    assertTrue(contract.parseResult(-1, null).isEmpty());
  }

  @Test
  public void passThroughKeepsIntentAndReturnsActivityResult() {
    PassThroughContract contract = new PassThroughContract();
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // The input intent is returned as the same instance, not a copy.
    assertSame(intent, contract.createIntent(app, intent));
    ActivityResult result = contract.parseResult(-1, intent);
    assertEquals(-1, result.getResultCode());
    assertSame(intent, result.getData());
  }

  @Test
  public void byteArrayResourceHoldsTheArray() {
    byte[] bytes = {1, 2, 3};
    ByteArrayResource resource = new ByteArrayResource(bytes);
    assertEquals(byte[].class, resource.getResourceClass());
    // The size equals the array length, and get() returns the very array passed in.
    assertEquals(3, resource.getSize());
    assertSame(bytes, resource.get());
    assertThrows(NullPointerException.class, () -> new ByteArrayResource(null));
  }

  @Test
  public void wrapWithStyleUsesOverlayAndViewTheme() {
    Context context = app;
    AttributeSet themed = Robolectric.buildAttributeSet()
        .addAttribute(android.R.attr.theme, "@style/ThemeOverlay.Material3.Button.TextButton")
        .build();
    Context wrapped = ThemeUtils.wrapWithStyle(context, themed, 0, R.style.Widget_Material3_Button);
    // The android:theme attribute names the TextButton overlay, yet the test expects the wrapper
    // to carry the Button overlay.
    assertEquals(R.style.ThemeOverlay_Material3_Button,
        ((ContextThemeWrapper) wrapped).getThemeResId());
    TypedValue value = new TypedValue();
    // With resolveRefs set to false, the value is the raw reference, so data is the transparent
    // colour's resource id.
    assertTrue(wrapped.getTheme().resolveAttribute(R.attr.colorContainer, value, false));
    assertEquals(android.R.color.transparent, value.data);
    // Passing a context that is already wrapped returns it unchanged instead of adding a second
    // wrapper.
    assertSame(wrapped, ThemeUtils.wrapWithStyle(wrapped, themed, 0, R.style.Widget_Material3_Button));

    AttributeSet plain = Robolectric.buildAttributeSet().build();
    // With no theme attribute and style 0, the original context comes back as is.
    assertSame(context, ThemeUtils.wrapWithStyle(context, plain, 0, 0));
  }
}
