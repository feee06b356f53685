/*
 * Launches a caller-supplied Intent unchanged and hands back the raw result code and data as an
 * ActivityResult.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.Intrinsics;

public final class PassThroughContract extends ActivityResultContract {
  public static final Companion Companion = new Companion();

  public static final class Companion {
    private Companion() {
    }
  }

  @Override
  public Intent createIntent(Context context, Object obj) {
    // The input has to be an Intent; any other type fails this cast.
    return passThrough(context, (Intent) obj);
  }

  public Intent passThrough(Context context, Intent input) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(input, "input");
    return input;
  }

  @Override
  public ActivityResult parseResult(int resultCode, Intent intent) {
    return new ActivityResult(resultCode, intent);
  }
}
