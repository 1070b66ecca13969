/*
 * Derives a lyrics lookup key from a song's file path and builds the request URL from it. Callers
 * must call parse before reading songKey or url, which stay null until then and are overwritten on
 * each call.
 */
package com.gt.android.BTServiceS8;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the lyrics request for a song file: songKey is the song's key (MD5 of its path, hex), under
 * which LyricsDatabase caches its lyrics, and url the request for the lyrics the server holds under it.
 */
public class LinkParser {
	/** The lyrics service. */
	static final String LYRICS_URL = "http://lyrics.example/lyrics";

	public String songKey;
	public String url;

	public void parse(String path) {
		songKey = md5(path);
		// The key holds only hex digits, so it goes into the query string without escaping.
		url = LYRICS_URL + "?key=" + songKey;
	}

	private static String md5(String text) {
		try {
			// The same path always gives the same key, since the bytes are taken as UTF-8
			// independent of the device's default charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff";
				// the 16 digest bytes give 32 lower-case hex digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// Every Java platform must provide MD5 and UTF-8, so this is not expected to be
			// reached.
			throw new IllegalStateException(e);
		}
	}
}
