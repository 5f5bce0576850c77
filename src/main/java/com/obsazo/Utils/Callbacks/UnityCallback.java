/*
 * Forwards callback results into Unity. Each overridden overload turns its result into a string
 * and sends it with UnitySendMessage to the object and method named at construction.
 */
package com.obsazo.Utils.Callbacks;

import com.obsazo.Utils.ConversionUtils;
import com.unity3d.player.UnityPlayer;

public class UnityCallback extends GenericCallback
{
	final String callbackObjectName;
	final String callbackMethodName;
	
	public UnityCallback(String objectName, String methodName)
	{
		callbackObjectName = objectName;
		callbackMethodName = methodName;
	}
	
	/**
	 * The no-argument form sends an empty string, because UnitySendMessage always takes a message
	 * argument.
	 */
	@Override
	public void callBack()
	{
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "");
	}
	
	@Override
	public void callBack(String result)
	{
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
	}
	
	@Override
	public void callBack(Boolean result)
	{
		// String.valueOf on the boxed value yields "true" or "false", and "null" when the argument
		// is null.
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}
	
	@Override
	public void callBack(Long result)
	{
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}
	
	@Override
	public void callBack(Integer result)
	{
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}
	
	@Override
	public void callBack(Float result)
	{
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}
	
	@Override
	public void callBack(byte result)
	{
		// A byte widens to the int overload of String.valueOf, so -1 is sent as "-1".
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}
	
	@Override
	public void callBack(byte[] result)
	{
		// Byte arrays and object arrays are flattened by ConversionUtils before they are sent.
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, ConversionUtils.BytesToString(result));
	}
	
	@Override
	public void callBack(Object[] result)
	{
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, ConversionUtils.ArrayToString(result));
	}
}
