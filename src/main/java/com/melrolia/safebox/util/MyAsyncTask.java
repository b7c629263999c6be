package com.melrolia.safebox.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * AsyncTask on the app's own worker pool: doInBackground runs on a worker thread, the other
 * callbacks on the main thread. finishThead() drops the tasks still waiting for a worker.
 */
public abstract class MyAsyncTask<Params, Progress, Result> {

	private static final int POOL_SIZE = 3;
	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(POOL_SIZE,
			POOL_SIZE, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	static {
		sExecutor.allowCoreThreadTimeOut(true);
	}

	public static void finishThead() {
		sExecutor.getQueue().clear();
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected final void publishProgress(final Progress... values) {
		sHandler.post(new Runnable() {
			public void run() {
				onProgressUpdate(values);
			}
		});
	}

	public final MyAsyncTask<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		sExecutor.execute(new Runnable() {
			public void run() {
				final Result result = doInBackground(params);
				sHandler.post(new Runnable() {
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}
