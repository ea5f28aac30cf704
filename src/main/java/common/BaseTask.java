/*
 * Common AsyncTask base for the app's background tasks; it adds no behaviour.
 */
package common;

import android.os.AsyncTask;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
}
