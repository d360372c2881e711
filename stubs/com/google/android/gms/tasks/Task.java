// Stand-in for Google Play services' location API, delivering the fixes of Android's LocationManager.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** An already finished task; its listeners run on the main looper unless their activity is destroyed. */
public class Task<T>
{
	private final T result;
	private final Exception exception;

	public Task(T result, Exception exception)
	{
		this.result = result;
		this.exception = exception;
	}

	public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<T> listener)
	{
		return post(activity, () -> { if (exception == null) listener.onSuccess(result); });
	}

	public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener)
	{
		return post(activity, () -> { if (exception != null) listener.onFailure(exception); });
	}

	public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener)
	{
		return post(activity, () -> listener.onComplete(this));
	}

	private Task<T> post(Activity activity, Runnable run)
	{
		new Handler(Looper.getMainLooper()).post(() -> { if (!activity.isDestroyed()) run.run(); });
		return this;
	}
}
