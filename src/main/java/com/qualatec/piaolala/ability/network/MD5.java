/*
 * Computes the MD5 digest of text encoded as UTF-8 and returns it as 32 lowercase hex characters,
 * wrapping any checked failure in a RuntimeException.
 */
package com.qualatec.piaolala.ability.network;

import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class MD5 {

	/**
	 * 文本（UTF-8）的 MD5，32 位小写十六进制
	 */
	public static String MD5Encode(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from sign-extending; byte 0x0a prints as
				// "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
