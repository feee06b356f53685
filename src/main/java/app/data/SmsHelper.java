/*
 * Wraps the Context passed to its constructor in a final field.
 */
package app.data;

import android.content.Context;

/**
 * Built with the application context by OTPNetCheck.
 */
public class SmsHelper {
    private final Context context;

    public SmsHelper(Context context) {
        this.context = context;
    }
}
