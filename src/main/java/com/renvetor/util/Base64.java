package com.renvetor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 text for job files and admin passwords; java.util.Base64 does the coding.
 */
public class Base64 {

	/**
	 * Reads the whole stream; size is only a hint for the buffer, 0 when unknown.
	 */
	public static String encode(InputStream stream, int size) throws IOException {
		// A size of 0 or less still gets a 32-byte buffer; passed on as is, a negative size would
		// make ByteArrayOutputStream throw.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(size, 32));
		stream.transferTo(bytes);
		return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * Line breaks and spaces that the XML text may carry are skipped.
	 */
	public static Base64DecodeInfo decode(String text) {
		// The MIME decoder skips characters outside the Base64 alphabet; the basic decoder would
		// throw on the first line break.
		byte[] data = java.util.Base64.getMimeDecoder().decode(text);
		return new Base64DecodeInfo(new ByteArrayInputStream(data), data.length, null);
	}

	public static String decode2String(String text) throws IOException {
		// Bytes become text in the platform's default charset.
		return new String(decode(text).stream.readAllBytes());
	}
}
