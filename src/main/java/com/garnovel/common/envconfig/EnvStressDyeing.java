package com.garnovel.common.envconfig;

import krpc.trace.Trace;

/***
 * 做单体压测的染色标记
 * 
 * 由Trace中的当前压测标记确定
 * 
 *
 */
public class EnvStressDyeing {
	public static boolean isStress()
	{
		return Trace.isStress();
	}
	
	public static String currentStressDyeing()
	{
		return Trace.currentStressDyeing();
	}
	
	/**
	 * The marker is prefixed, not suffixed: "orders" under "st" becomes "st_orders". Any value
	 * that already starts with the marker and underscore is returned as it is.
	 */
	public static <T> T dyeing(T value)
	{
		if (! (value instanceof String) ) return value;
		
		String strValue = (String)value;
		String stressDyeing = Trace.currentStressDyeing();
		if (stressDyeing.isEmpty()) return value;
		if (strValue.startsWith(stressDyeing + "_")) return (T)strValue;
		
		return (T)(stressDyeing + "_" + strValue);
	}
}
