/*
 * Collects named values into a key-sorted map and hashes the concatenation of the values, without
 * their keys, followed by the salt. Empty strings and zero numbers are left out, so an absent
 * field and a zero field sign the same. A nested Signer contributes only its own concatenated
 * values, without its salt. checkMatch compares a given signature with the SHA result, then with
 * the MD5 result if enabled.
 */
package com.garnovel.common.sec;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Signer {
	private final static Logger log = LoggerFactory.getLogger(Signer.class);

	/**
	 * TreeMap keeps entries sorted by key, so the signed string does not depend on the order of
	 * add calls; adding a key again replaces its earlier value.
	 */
	TreeMap<String, String> map = new TreeMap<String, String>();
	String salt;
	boolean enableMd5 = false;

	public Signer(String salt) {
		this.salt = salt;
	}

	public Signer(String salt, boolean enableMd5) {
		this.salt = salt;
		this.enableMd5 = enableMd5;
	}

	public Signer addString(String key, String value) {
		if (value == null || value.isEmpty()) {
			return this;
		}
		map.put(key, value);
		return this;
	}

	public Signer addInt(String key, int value) {
		if (value == 0) {
			return this;
		}
		map.put(key, String.valueOf(value));
		return this;
	}

	public Signer addLong(String key, long value) {
		if (value == 0) {
			return this;
		}
		map.put(key, String.valueOf(value));
		return this;
	}

	public Signer addDouble(String key, double value) {
		// The value is scaled by 1000 and rounded, so 12.3456 is stored as "12346"; 0.0004 rounds
		// to 0 and is skipped.
		long ivalue = Math.round(value * 1000);
		if (ivalue == 0) {
			return this;
		}
		map.put(key, String.valueOf(ivalue));
		return this;
	}

	public Signer addObject(String key, Signer obj) {
		if (obj == null) {
			return this;
		}

		// Only the nested signer's values go in here; its salt is not used.
		map.put(key, obj.getSignString());

		return this;

	}

	public Signer addObjectArray(String key, Signer[] objs) {
		if (objs == null) {
			return this;
		}
		StringBuilder builder = new StringBuilder();
		// Each element must be non-null; an empty array still stores an empty string under the
		// key.
		for (Signer obj : objs) {
			builder.append(obj.getSignString());
		}
		map.put(key, builder.toString());
		return this;
	}

	public Signer addObjectArray(String key, List<Signer> objs) {
		if (objs == null) {
			return this;
		}

		StringBuilder builder = new StringBuilder();
		for (Signer obj : objs) {
			builder.append(obj.getSignString());
		}
		map.put(key, builder.toString());
		return this;
	}

	private String getSignString() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			builder.append(entry.getValue());
		}
		return builder.toString();
	}

	public String getMd5() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			builder.append(entry.getValue());
		}
		// The salt goes after all the values, not between them.
		builder.append(salt);
		return Md5.md5(builder.toString());
	}

	public String getShal() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			builder.append(entry.getValue());
		}
		return Sha256.shal(builder.toString(), salt);
	}

	/**
	 * A null signature never matches because equals(null) is false; the MD5 attempt happens only
	 * when enableMd5 is set.
	 */
	public boolean checkMatch(String signature) {
		String sign = getShal();
		if(null==sign){
			return false;
		}
		boolean ok = sign.equals(signature);
		if (ok) {
			return true;
		} else {
			if (enableMd5) {
				log.info("shal verify failed, try md5");
				sign = getMd5();
				if(null==sign){
					return false;
				}
				return sign.equals(signature);
			} else {
				return false;
			}
		}

	}
}
