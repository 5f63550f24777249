package app.core.helper;

import android.os.AsyncTask;

/**
 * Base of the screens' background jobs; started with execute().
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
