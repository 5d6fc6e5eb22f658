/*
 * Wraps a private AsyncTask and forwards each of its callbacks to the overridable methods here, so
 * subclasses get a doInBackground that takes no parameters.
 */
package com.letv.component.core.async;

import android.os.AsyncTask;

/**
 * 无参数的异步任务：doInBackground在后台线程执行，其余回调在主线程
 */
public abstract class LetvAsyncTask<Progress, Result> {

	/**
	 * There is one AsyncTask per wrapper, so execute can run only once; a second call makes
	 * AsyncTask throw IllegalStateException.
	 */
	private final Task mTask = new Task();

	protected abstract Result doInBackground();

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected final void publishProgress(Progress... values) {
		mTask.publish(values);
	}

	public final void execute() {
		mTask.execute();
	}

	private class Task extends AsyncTask<Void, Progress, Result> {
		@Override
		protected Result doInBackground(Void... params) {
			return LetvAsyncTask.this.doInBackground();
		}

		@Override
		protected void onPreExecute() {
			LetvAsyncTask.this.onPreExecute();
		}

		@Override
		protected void onPostExecute(Result result) {
			LetvAsyncTask.this.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Progress... values) {
			LetvAsyncTask.this.onProgressUpdate(values);
		}

		/**
		 * AsyncTask.publishProgress is protected, so the outer class reaches it through this inner
		 * subclass.
		 */
		void publish(Progress... values) {
			publishProgress(values);
		}
	}
}
