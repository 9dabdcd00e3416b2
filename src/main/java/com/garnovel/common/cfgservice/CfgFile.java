/*
 * Holds one config file: its name split into basename and version, its text, a timestamp, and a
 * lookup of a leading download URL tag.
 */
package com.garnovel.common.cfgservice;

public class CfgFile {

	String filename;
	String basename;
	String version;

	String content;
	long timestamp;

	/**
	 * The name must look like base-version.ext, e.g. "app-3.yaml" gives basename "app" and version
	 * "3"; a name lacking '.' or '-' throws here.
	 */
	CfgFile(String filename, String content, long timestamp) {
		this.filename = filename;
		int p = filename.lastIndexOf(".");
		String[] ss = filename.substring(0, p).split("-");
		basename = ss[0];
		version = ss[1];
		this.content = content;
		this.timestamp = timestamp;
	}

	String parseDownloadUrl() {

		if (content == null || content.isEmpty()) {
			return null;
		}

		int p1 = content.indexOf("<downloadurl>");
		int p2 = content.indexOf("</downloadurl>");
		// The tag must open the content at index 0; 13 is the length of "<downloadurl>".
		if (p1 == 0 && p2 >= 0) {
			String url = content.substring(p1 + 13, p2);
			return url;
		}
		return null;
	}
}
