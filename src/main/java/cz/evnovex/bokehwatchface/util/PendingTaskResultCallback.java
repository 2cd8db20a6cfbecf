/*
 * Receives a finished task's TaskResult, holding either data or error.
 */
package cz.evnovex.bokehwatchface.util;

public interface PendingTaskResultCallback<D>
{
	public void onResult(TaskResult<D> result);
}
