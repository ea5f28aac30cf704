package common;

import android.util.Log;

/** Logs what the app catches, with the stack trace. */
public class ErrorReporter
{
    public static final String TAG = "ErrorReporter";

    public static void reportException(Exception exception)
    {
        Log.e(TAG, String.valueOf(exception), exception);
    }

    public static void reportError(Error error)
    {
        Log.e(TAG, String.valueOf(error), error);
    }
}
