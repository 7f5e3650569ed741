/*
 * Holds two values of independent types, fixed by the constructor and exposed only through
 * getters.
 */
package com.galvano.platform.common;

public class JoyplePairResult<T, V> {
	private T mFirst;
	private V mSecond;

	public JoyplePairResult(T first, V second)
	{
		mFirst = first;
		mSecond = second;
	}

	public T GetFirst()
	{
		return mFirst;
	}

	public V GetSecond()
	{
		return mSecond;
	}
}
