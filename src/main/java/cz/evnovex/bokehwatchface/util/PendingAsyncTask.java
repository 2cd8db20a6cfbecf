/*
 * Runs getResult on an executor and wraps either its value or the thrown error in a TaskResult.
 * The result goes to the registered callback through onPostExecute, which AsyncTask runs on the
 * main thread.
 */
package cz.evnovex.bokehwatchface.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class PendingAsyncTask<D> implements PendingTask<D>
{
	private PendingTaskResultCallback<D> callback;
	
	@Override
	public synchronized void setResultCallback(PendingTaskResultCallback<D> callback)
	{
		this.callback = callback;
	}
	
	public PendingAsyncTask<D> execute()
	{
		new AsyncTask<Void, Void, TaskResult<D>>()
		{
			@Override
			protected TaskResult<D> doInBackground(Void... params)
			{
				TaskResult<D> result;
				try
				{
					result = new TaskResult<D>(getResult());
				}
				catch (Throwable ex)
				{
					result = new TaskResult<D>(ex);
				}
				return result;
			}

			@Override
			protected void onPostExecute(TaskResult<D> r)
			{
				// A callback registered after delivery is never called; clearing it afterwards
				// limits each registration to one delivery.
				if(callback!=null)
				{
					callback.onResult(r);
					callback = null;
				}
			}
		}.executeOnExecutor(getExecutor(), new Void[0]);
		return this;
	}

	protected Executor getExecutor()
	{
		return AsyncTask.THREAD_POOL_EXECUTOR;
	}

	protected abstract D getResult() throws Exception;
}
