/*
 * Computes the MD5 of a string's UTF-8 bytes as lowercase hex, and returns null if hashing fails.
 */
package cn.velnebex.aider.dotalegend.util;

import java.security.MessageDigest;

/**
 * md5相关的工具类
 */
public final class Md5Utils {

	/**
	 * 计算md5 hash
	 * 
	 * @param s
	 * @return
	 */
	public static String md5(String s) {
		String value = null;
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			byte[] messageDigest = algorithm.digest(s.getBytes("UTF-8"));
			String md5 = "";
			for (int i = 0; i < messageDigest.length; i++) {
				String hex = Integer.toHexString(messageDigest[i] & 0xFF);
				// Pads single-digit bytes so that each byte gives exactly two characters, e.g.
				// 0x0A becomes "0a", for 32 characters in total.
				if (hex.length() == 1) {
					md5 += "0";
					md5 += hex;
				} else {
					md5 += hex;
				}
			}
			value = md5.toLowerCase();
		} catch (Exception ignore) {
		}
		return value;
	}

}
