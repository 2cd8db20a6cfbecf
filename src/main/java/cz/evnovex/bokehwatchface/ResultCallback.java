/*
 * Reports an asynchronous outcome: a typed result or an error message.
 */
package cz.evnovex.bokehwatchface;

public interface ResultCallback<T>
{
    void onSuccessResult(T result);

    void onErrorResult(String message);
}
