/*
 * Requests a set of runtime permissions and reports a map from each permission name to whether it
 * was granted. Before launching, getSynchronousResult checks the current grants. If every
 * permission is already held, it answers at once and no request Intent is needed. Otherwise
 * buildIntent creates an Intent carrying the permission names under the request extra. parseResult
 * reads the names and the grant codes from the returned Intent and pairs them up in order.
 */
package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class PermissionsContract extends ActivityResultContract {
  public static final Companion Companion = new Companion();

  public static final class Companion {
    private Companion() {
    }

    /**
     * The action and extra keys are the ones the androidx permission-request flow uses, so the
     * returned Intent is understood there.
     */
    public final Intent createIntent(String[] input) {
      Intrinsics.checkNotNullParameter(input, "input");
      return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
    }
  }

  @Override
  public Intent createIntent(Context context, Object obj) {
    return buildIntent(context, (String[]) obj);
  }

  @Override
  public ContractResult getSynchronousResult(Context context, Object obj) {
    return checkPermissions(context, (String[]) obj);
  }

  public Intent buildIntent(Context context, String[] input) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(input, "input");
    return Companion.createIntent(input);
  }

  /**
   * An empty request is answered at once with an empty map. A single permission not yet granted
   * returns null, which sends the caller through the real request. Only when all are granted does
   * it build a map with every name set to TRUE.
   */
  public ContractResult checkPermissions(Context context, String[] input) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(input, "input");
    if (input.length == 0) {
      return new ContractResult(MapsKt.emptyMap());
    }
    for (String permission : input) {
      if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return null;
      }
    }
    // The capacity is at least 16, however small the list is. For example, two permissions still
    // give a map sized for 16.
    int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
    // A LinkedHashMap keeps the map's iteration order the same as the input array's.
    Map grants = new LinkedHashMap<>(capacity);
    for (String permission : input) {
      grants.put(permission, Boolean.TRUE);
    }
    return new ContractResult(grants);
  }

  @Override
  public Map parseResult(int resultCode, Intent intent) {
    // A cancelled result or a missing intent or extra gives an empty map, never null.
    if (resultCode != Activity.RESULT_OK) {
      return MapsKt.emptyMap();
    }
    if (intent == null) {
      return MapsKt.emptyMap();
    }
    String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
    int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
    if (grantResults == null || permissions == null) {
      return MapsKt.emptyMap();
    }

    // Grant codes become booleans, with only PERMISSION_GRANTED counting as true.
    Collection grantState = new ArrayList<>(grantResults.length);
    for (int result : grantResults) {
      grantState.add(result == PackageManager.PERMISSION_GRANTED);
    }
    // zip stops at the shorter list. For example, three names with two codes produce a two-entry
    // map. A name that appears twice keeps the last value paired with it.
    return MapsKt.toMap(CollectionsKt.zip(ArraysKt.toList(permissions), grantState));
  }
}
