/*
 * Wraps a platform AsyncTask so subclasses override plain no-argument hooks. execute builds a
 * fresh AsyncTask on each call and forwards its three stages to this object's methods. status
 * moves from PENDING to RUNNING to FINISHED.
 */
package com.wellaren.task;

import android.os.AsyncTask;

/**
 * A load that runs off the UI thread: onPreExecute on the calling thread, doInBackground on a
 * background thread, onPostExecute back on the UI thread. Loads run one after another, in the
 * order they were started.
 */
public abstract class AsyncLoadTask {

	public enum TaskStatus {
		PENDING, RUNNING, FINISHED
	}

	public volatile TaskStatus status = TaskStatus.PENDING;

	protected void onPreExecute() {
	}

	protected abstract Object doInBackground();

	protected void onProgressUpdate() {
	}

	protected void onPostExecute(Object result) {
	}

	/** Overridden by the screens' loads; nothing cancels a load, so it is not called. */
	protected void onCancelled() {
	}

	public final void execute() {
		// RUNNING is set on the calling thread before any stage runs.
		status = TaskStatus.RUNNING;
		new AsyncTask<Void, Void, Object>() {

			@Override
			protected void onPreExecute() {
				AsyncLoadTask.this.onPreExecute();
			}

			@Override
			protected Object doInBackground(Void... ignored) {
				return AsyncLoadTask.this.doInBackground();
			}

			@Override
			protected void onPostExecute(Object result) {
				AsyncLoadTask.this.onPostExecute(result);
				// FINISHED is set only after onPostExecute returns, and never if that hook throws.
				status = TaskStatus.FINISHED;
			}
		}.execute();
	}
}
