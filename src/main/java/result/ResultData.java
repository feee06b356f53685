package result;

import android.content.Intent;

/**
 * An activity result: its result code and the intent it returned, which may be null.
 */
public final class ResultData {
  private final int resultCode;
  private final Intent data;

  public ResultData(int resultCode, Intent data) {
    this.resultCode = resultCode;
    this.data = data;
  }

  public int getResultCode() {
    return resultCode;
  }

  public Intent getData() {
    return data;
  }
}
