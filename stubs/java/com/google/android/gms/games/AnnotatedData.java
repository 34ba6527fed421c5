package com.google.android.gms.games;

/** Stand-in for Play Games' AnnotatedData (not served): the data a load returned. */
public class AnnotatedData<T>
{
	private final T mData;

	public AnnotatedData(T data)
	{
		mData = data;
	}

	public T get()
	{
		return mData;
	}
}
