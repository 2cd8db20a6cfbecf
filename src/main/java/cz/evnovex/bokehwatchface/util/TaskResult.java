/*
 * Holds either a task's data or its error; success depends only on the error being null, so null
 * data can still succeed.
 */
package cz.evnovex.bokehwatchface.util;

public class TaskResult<D>
{
	private final D data;
	private final Throwable error;
	
	public TaskResult(D data)
	{
		this.data = data;
		this.error = null;
	}
	
	public TaskResult(Throwable error)
	{
		this.data = null;
		this.error = error;
	}
	
	public boolean isSuccess()
	{
		return error==null;
	}
	
	public D getData()
	{
		return data;
	}
	
	public Throwable getError()
	{
		return error;
	}
}
