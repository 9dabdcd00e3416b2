/*
 * Holds one base name, its version and concatenated content.
 */
package com.garnovel.common.cfgservice;

public class MergedCfgFile {

	String basename;
	String version;
	String content;

}
