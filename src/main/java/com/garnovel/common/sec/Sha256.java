package com.garnovel.common.sec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Sha256 {
	private final static Logger log = LoggerFactory.getLogger(Sha256.class);

	private final static char[] HEX = "0123456789abcdef".toCharArray();

	private Sha256() {
	}

	/**
	 * SHA-256 of the UTF-8 bytes of s followed by salt (the salt is appended, as Signer.getMd5
	 * does), as 64 lower-case hex chars. A null salt adds nothing. Returns null if s is null or the
	 * digest fails.
	 */
	public static String shal(String s, String salt) {
		if (s == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(s.getBytes(StandardCharsets.UTF_8));
			if (salt != null) {
				md.update(salt.getBytes(StandardCharsets.UTF_8));
			}
			return toHex(md.digest());
		} catch (Exception e) {
			log.error("sha256 exception", e);
			return null;
		}
	}

	static String toHex(byte[] bs) {
		char[] chs = new char[bs.length * 2];
		for (int i = 0; i < bs.length; i++) {
			int v = bs[i] & 0xff;
			chs[i * 2] = HEX[v >>> 4];
			chs[i * 2 + 1] = HEX[v & 0x0f];
		}
		return new String(chs);
	}
}
