package com.garnovel.common.sec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Md5 {
	private final static Logger log = LoggerFactory.getLogger(Md5.class);

	private Md5() {
	}

	/**
	 * MD5 of the UTF-8 bytes, as 32 lower-case hex chars. Returns null if the input is null or the
	 * digest fails, which Signer treats as "no signature".
	 */
	public static String md5(String s) {
		if (s == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bs = md.digest(s.getBytes(StandardCharsets.UTF_8));
			return Sha256.toHex(bs);
		} catch (Exception e) {
			log.error("md5 exception", e);
			return null;
		}
	}
}
