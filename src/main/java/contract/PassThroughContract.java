package contract;

import android.content.Context;
import android.content.Intent;

import nullcheck.ConstructorMarker;
import nullcheck.NullChecks;

import result.ResultData;

/**
 * Launches the caller's intent unchanged and reports the raw result code and data.
 */
public final class PassThroughContract extends ActivityResultContract {
  public static final Companion Companion = new Companion(null);

  public static final class Companion {
    private Companion() {
    }

    public /* synthetic */ Companion(ConstructorMarker defaultConstructorMarker) {
      this();
    }
  }

  @Override
  public Intent createIntent(Context context, Object obj) {
    return passThrough(context, (Intent) obj);
  }

  /**
   * Returns the same intent object, not a copy, so later changes to it reach the launch.
   */
  public Intent passThrough(Context context, Intent input) {
    NullChecks.checkParameterNotNull(context, "context");
    NullChecks.checkParameterNotNull(input, "input");
    return input;
  }

  @Override
  public ResultData parseResult(int resultCode, Intent intent) {
    return new ResultData(resultCode, intent);
  }
}
