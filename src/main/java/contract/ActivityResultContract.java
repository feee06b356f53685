/*
 * Base for contracts that turn an input into an Intent to launch and turn the returned result code
 * and Intent into an output. Subclasses can give an answer straight away from
 * getSynchronousResult. That answer is wrapped in a ContractResult.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ActivityResultContract {

  public abstract Intent createIntent(Context context, Object obj);

  /**
   * Returning null means no immediate answer is available, so the Intent from createIntent has to
   * be launched.
   */
  public ContractResult getSynchronousResult(Context context, Object obj) {
    Intrinsics.checkNotNullParameter(context, "context");
    return null;
  }

  public abstract Object parseResult(int resultCode, Intent intent);

  public static final class ContractResult {
    private final Object value;

    public ContractResult(Object value) {
      this.value = value;
    }

    public final Object getValue() {
      return this.value;
    }
  }
}
