package com.renvetor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds an encoded stream with its length; close() deletes the backing file when one was given, so
 * read the stream before closing.
 */
public class Base64EncodeInfo {

	public Base64EncodeInfo() {
		stream = null;
		size = 0;
	}

	public Base64EncodeInfo(InputStream stream, long size, File file) {
		this.stream = stream;
		this.size = size;
		this.file = file;
	}

	public void close() {
		// the stream is closed first, so that its file can be deleted
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
		}
		if (file != null)
			file.delete();
		stream = null;
		size = 0;
	}

	public InputStream stream;
	public long size;
	private File file;

};
