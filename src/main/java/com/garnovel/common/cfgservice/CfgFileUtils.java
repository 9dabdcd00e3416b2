/*
 * Manages a local directory of versioned YAML config files named base-version.yaml, plus a his
 * subdirectory of retired copies. initCfgDir must run first, because it sets the static directory
 * path that every other method reads. Incoming bundles are parsed by parseContent into CfgFile
 * objects and written by saveToFile. Local scans pick the newest version per base name, and
 * mergeCfgFile joins files that share a base name. removeNotMatched moves unlisted YAML files into
 * his under a timestamp prefix, then clearHis trims each base's history.
 */
package com.garnovel.common.cfgservice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfgFileUtils {

	private static Logger log = LoggerFactory.getLogger(CfgFileUtils.class);

	private static final String yamlSuffix = ".yaml";
	private static final String touchFile = "touch";

	/**
	 * Null until initCfgDir runs; the methods here do not check it.
	 */
	private static String cfgDir;
	/**
	 * Number of newest history copies clearHis keeps per base name; older ones are deleted.
	 */
	static int keepHisFiles = 10;

	static boolean initCfgDir(String cfgDir) {

		// Stored before the directories are checked, so the path is set even when this call
		// returns false.
		CfgFileUtils.cfgDir = cfgDir;

		if (!Files.exists(Paths.get(cfgDir))) {
			boolean ok = new File(cfgDir).mkdirs();
			if (!ok) {
				return false;
			}
		}
		if (!Files.exists(Paths.get(cfgDir + "/his"))) {
			boolean ok = new File(cfgDir + "/his").mkdirs();
			if (!ok) {
				return false;
			}
		}

		// The final write doubles as a writability check, and its result is the method's result.
		String file = cfgDir + "/" + touchFile;
		return writeFileContent(file, new Date().toString());
	}

	/**
	 * Any exception while parsing, such as a non-numeric length or a name CfgFile cannot split,
	 * becomes null, the same result as a malformed record.
	 */
	static List<CfgFile> parseContent(String content) {

		try {
			return parseContentInternal(content);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads back-to-back records of the form name,length CRLF content CRLF; e.g.
	 * "app-1.yaml,5\r\nhello\r\n" yields file "app-1.yaml" with content "hello" and stops at index
	 * 21, the input length. Length counts chars, not bytes, and empty input gives an empty list.
	 */
	private static List<CfgFile> parseContentInternal(String content) {

		List<CfgFile> list = new ArrayList<>();

		int totalLen = content.length();
		for (int start = 0; start < totalLen;) {

			int p1 = content.indexOf(",", start);
			if (p1 < 0) {
				return null;
			}
			int p2 = content.indexOf("\r\n", p1);
			if (p2 < 0) {
				return null;
			}

			String filename = content.substring(start, p1);
			String lengthStr = content.substring(p1 + 1, p2);
			int length = Integer.parseInt(lengthStr);

			p2 += 2;

			int p3 = p2 + length;
			if (p3 > totalLen) {
				return null;
			}
			String singleFileContent = content.substring(p2, p3);

			int p4 = p3 + 2;
			if (p4 > totalLen) {
				return null;
			}
			String crln = content.substring(p3, p4);
			// Each content block must be followed by exactly CRLF; if the declared length
			// disagrees with the data, the whole batch is dropped as null.
			if (!crln.equals("\r\n")) {
				return null;
			}

			// The timestamp is parse time, not a file modification time.
			list.add(new CfgFile(filename, singleFileContent, System.currentTimeMillis()));
			start = p4;
		}

		return list;
	}

	/**
	 * 获取本地配置文件名.
	 * 
	 * @param baseNames
	 *            用,分割的配置名.
	 * @return 用,分割的最新版本文件名
	 */
	static String getLocalConfigFiles(String baseNames) {
		File[] files = new File(cfgDir).listFiles();
		if (files == null) {
			return "";
		}

		Map<String, String> map = new HashMap<>();

		List<String> allBaseNames = toList(baseNames);
		for (File f : files) {
			String filename = f.getName();
			if (filename.endsWith(yamlSuffix)) { // 只处理yaml文件
				String basename = getBasename(filename);
				if (allBaseNames.contains(basename)) {
					addTo(filename, map);
				}
			}
		}

		// Values come from a HashMap, so the order of names in the result is not fixed.
		return toString(map.values());
	}

	/**
	 * Returns the text before the first '-'; a name with no '-' returns whole, e.g. "app.yaml",
	 * and then only matches a base listed with the suffix.
	 */
	private static String getBasename(String filename) {

		String[] ss = filename.split("-");
		return ss[0];
	}

	/**
	 * Keyed by "base-" and keeps the greatest version, compared as numbers when both are numeric,
	 * so "app-10.yaml" beats "app-9.yaml".
	 */
	private static void addTo(String filename, Map<String, String> allFileNames) {

		String[] ss = filename.split("-");
		String prefix = ss[0] + "-";

		String v = allFileNames.get(prefix);
		if (v == null) {
			allFileNames.put(prefix, filename);
			return;
		}

		// new file is old
		if (compareFilename(filename, v) <= 0) {
			return;
		}

		allFileNames.put(prefix, filename);
	}

	/**
	 * Versions are compared as longs when both parse; otherwise the whole names are compared as
	 * strings, e.g. "app-beta.yaml" beats "app-2.yaml" since 'b' sorts after '2'.
	 */
	private static int compareFilename(String a, String b) {
		try {
			return Long.compare(Long.parseLong(versionOf(a)), Long.parseLong(versionOf(b)));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/**
	 * Returns the text after the first '-' minus ".yaml": "app-10.yaml" gives "10", while
	 * "app-1-2.yaml" gives "1-2", which fails numeric parsing.
	 */
	private static String versionOf(String filename) {
		String v = filename.substring(filename.indexOf('-') + 1);
		return v.endsWith(yamlSuffix) ? v.substring(0, v.length() - yamlSuffix.length()) : v;
	}

	/**
	 * 加载本地配置文件.
	 *
	 * @param baseNames
	 *            用,分割的配置名.
	 * @return 每个配置名的最新版本文件
	 */
	static List<CfgFile> getLocalFiles(String baseNames) {
		File[] files = new File(cfgDir).listFiles();
		if (files == null) {
			return new ArrayList<>();
		}

		Map<String, CfgFile> map = new HashMap<>();

		List<String> allBaseNames = toList(baseNames);
		for (File f : files) {
			String filename = f.getName();
			if (filename.endsWith(yamlSuffix)) { // 只处理yaml文件
				String basename = getBasename(filename);
				if (allBaseNames.contains(basename)) {
					addToFile(filename, map);
				}
			}
		}

		return new ArrayList<>(map.values());
	}

	/**
	 * File.lastModified returns 0 for a missing file, so a deleted file reads as changed unless
	 * its stored timestamp is also 0.
	 */
	public static boolean checkChanged(CfgFile f) {

		long timestamp = new File(cfgDir + "/" + f.filename).lastModified();
		return timestamp != f.timestamp;
	}

	private static void addToFile(String filename, Map<String, CfgFile> allFiles) {

		// Content is null if the file can't be read; the timestamp recorded here is what
		// checkChanged later compares.
		String content = loadFileContent(cfgDir + "/" + filename);
		long timestamp = new File(cfgDir + "/" + filename).lastModified();
		CfgFile f = new CfgFile(filename, content, timestamp);

		String[] ss = filename.split("-");
		String prefix = ss[0] + "-";

		CfgFile v = allFiles.get(prefix);
		if (v == null) {
			allFiles.put(prefix, f);
			return;
		}

		// new file is old
		if (compareFilename(filename, v.filename) <= 0) {
			return;
		}

		allFiles.put(prefix, f);
	}

	static boolean saveToFile(List<CfgFile> changedFiles) {

		// Keeps going after a failure so one bad file does not stop the rest; any rejected or
		// failed file makes the result false.
		boolean allOk = true;
		for (CfgFile cf : changedFiles) {
			if (!isInCfgDir(cf.filename)) {
				allOk = false;
				continue;
			}
			String filename = cfgDir + "/" + cf.filename;
			boolean ok = writeFileContent(filename, cf.content);
			if (!ok) {
				allOk = false;
			}
		}
		return allOk;
	}

	/**
	 * Resolves against the absolute, normalized directory: "../x.yaml" lands outside and is
	 * rejected, as is a name resolving to the directory itself; an invalid path throws and gives
	 * false.
	 */
	private static boolean isInCfgDir(String filename) {
		try {
			Path base = Paths.get(cfgDir).toAbsolutePath().normalize();
			Path target = base.resolve(filename).normalize();
			return target.startsWith(base) && !target.equals(base);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Groups by basename in first-seen order; later files of the same base are appended after a
	 * newline, and the entry keeps the first file's version.
	 */
	static List<MergedCfgFile> mergeCfgFile(List<CfgFile> files) {
		List<MergedCfgFile> list = new ArrayList<>();

		for (CfgFile cf : files) {
			boolean merged = merged(list, cf);
			if (!merged) {

				MergedCfgFile t = new MergedCfgFile();
				t.basename = cf.basename;
				t.version = cf.version;
				t.content = cf.content;

				list.add(t);
			}
		}
		return list;
	}

	private static boolean merged(List<MergedCfgFile> list, CfgFile cf) {

		for (MergedCfgFile mcf : list) {
			if (mcf.basename.equals(cf.basename)) {
				mcf.content = mcf.content + "\n" + cf.content;
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true when the directory can't be listed, otherwise false if any move failed; history
	 * pruning runs after the moves and its exceptions are only logged.
	 */
	static boolean removeNotMatched(List<String> allFileNames) {

		File[] files = new File(cfgDir).listFiles();
		if (files == null) {
			return true;
		}

		boolean ok = true;

		for (File f : files) {
			String lfn = f.getName();

			if (!lfn.endsWith(yamlSuffix)) { // 只处理yaml文件
				continue;
			}

			if (allFileNames.contains(lfn)) {
				continue;
			}

			// will move to his
			boolean ret = moveToHis(f);
			if (!ret) {
				ok = false;
			}
		}

		try {
			clearHis();
		} catch (Exception e) {
			log.error("clearHis exception", e);
		}

		return ok;
	}

	/**
	 * The history name is millis + "-" + original, e.g. "123-app-3.yaml"; a same-named file
	 * already there is deleted first so it cannot block the rename.
	 */
	static boolean moveToHis(File oldFile) {

		String oldFileName = oldFile.getName();
		long t = System.currentTimeMillis();

		String newFileName = t + "-" + oldFileName;
		String newFullName = cfgDir + "/his/" + newFileName;

		File newFile = new File(newFullName);
		if (newFile.exists()) {
			newFile.delete();
		}

		return oldFile.renameTo(newFile);
	}

	static class HisFileInfo implements Comparable<HisFileInfo> {
		String basename;
		long timestamp;
		String filename;

		/**
		 * Sorts newest first, so index 0 of a sorted list is the latest copy.
		 */
		@Override
		public int compareTo(HisFileInfo other) {
			if (timestamp > other.timestamp) {
				return -1;
			}
			if (timestamp < other.timestamp) {
				return 1;
			}
			return 0;
		}

	}

	/**
	 * Splits each history name on '-': part 0 must parse as a long timestamp and part 1 is the
	 * group key, so "123-app-3.yaml" groups under "app"; a name that doesn't fit throws out of
	 * this method.
	 */
	static void clearHis() {

		File[] files = new File(cfgDir + "/his/").listFiles();
		if (files == null) {
			return;
		}

		Map<String, List<HisFileInfo>> allFiles = new HashMap<>();

		for (File f : files) {
			String filename = f.getName();
			String[] ss = filename.split("-");

			HisFileInfo info = new HisFileInfo();

			info.basename = ss[1];
			info.timestamp = Long.parseLong(ss[0]);
			info.filename = filename;

			List<HisFileInfo> l = allFiles.get(info.basename);
			if (l == null) {
				l = new ArrayList<>();
				allFiles.put(info.basename, l);
			}
			l.add(info);
		}

		for (List<HisFileInfo> l : allFiles.values()) {
			Collections.sort(l);
			// With 12 copies of "app" and a limit of 10, indices 10 and 11, the two oldest, are
			// deleted.
			for (int i = keepHisFiles; i < l.size(); i++) {
				String filename = cfgDir + "/his/" + l.get(i).filename;
				new File(filename).delete();
			}
		}
	}

	/**
	 * Reads the whole file as UTF-8; any failure, including a missing file, gives null.
	 */
	public static String loadFileContent(String filename) {
		try {
			return new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Creates or truncates the file; null content or an I/O error gives false.
	 */
	private static boolean writeFileContent(String filename, String content) {
		try {
			Files.write(Paths.get(filename), content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Splits on commas and trims each part; null or empty input gives an empty list.
	 */
	static List<String> toList(String s) {
		if (s == null || s.isEmpty()) {
			return new ArrayList<>();
		}
		List<String> list = new ArrayList<>();

		String[] ss = s.split(",");
		for (String t : ss) {
			list.add(t.trim());
		}

		return list;
	}

	/**
	 * Joins with commas and no trailing separator; an empty collection gives an empty string.
	 */
	public static String toString(Collection<String> list) {
		StringBuilder b = new StringBuilder();
		for (String s : list) {
			if (b.length() > 0) {
				b.append(",");
			}
			b.append(s);
		}
		return b.toString();
	}

}
