/*
 * Parses a comma-separated list of grey-enabled types once and then answers membership queries
 * against it.
 */
package com.garnovel.common.envconfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class EnvGrey {

	private static String globalGreyEnabled = "";
	private static Set<String> globalGreyEnabledSet = new HashSet<>();
	
	public static void initGrey(String greyEnabled)
	{
		// Empty input leaves the earlier state unchanged, and repeated calls add to the set.
		if (greyEnabled.isEmpty()) return;
		
		globalGreyEnabled = greyEnabled;
		String[] strs = globalGreyEnabled.split(",");
		Arrays.stream(strs).forEach(globalGreyEnabledSet::add);
	}	
	
	public static boolean isEnabled(String type) 
	{
		if (globalGreyEnabled.isEmpty()) return false;
		return globalGreyEnabledSet.contains(type);
    }
}
