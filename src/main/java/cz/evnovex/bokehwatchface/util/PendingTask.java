/*
 * Contract for work whose result is delivered later to a callback.
 */
package cz.evnovex.bokehwatchface.util;

public interface PendingTask<D>
{
	public void setResultCallback(PendingTaskResultCallback<D> callback);
}
