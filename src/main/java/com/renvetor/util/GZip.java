package com.renvetor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class takes a String and compresses it using GZipStream, or
 * decompresses it if it came from an InputStream.
 */
public class GZip {

	/**
	 * After decompressing a string, the number of bytes it inflated to can be
	 * retrieved
	 */
	public static long decompressedSize = 0;

	/**
	 * Decompresses data into a file and returns the resultant uncompressed
	 * stream
	 * @param gzippedContent A stream opened with GZip
	 * @param file File to send decompressed stream to
	 * @return A stream that will read the file
	 * @throws Exception In case of an I/O error
	 */
	public static InputStream decompress(InputStream gzippedContent, String file)
			throws Exception {
		int size;
		final int bufSize = 512;
		byte[] buf;
		GZIPInputStream zis;
		FileOutputStream fos;
		long total = 0;
		buf = null;
		boolean done = false;
		zis = new GZIPInputStream(gzippedContent);
		fos = new FileOutputStream(file);
		// A new 512-byte buffer is made each pass; an EOFException from a truncated gzip stream is
		// treated as a normal end.
		try {
			while (!done) {
				buf = new byte[bufSize];
				try {
					size = zis.read(buf);
				} catch (java.io.EOFException eofe) {
					size = -1;
				}
				if (size == -1) {
					done = true;
				} else {
					fos.write(buf, 0, size);
					total += size;
				}

			}
		} finally {
			zis.close();
			fos.close();
		}
		// Shared static field, so concurrent calls overwrite each other's count.
		decompressedSize = total;

		// Reopens the written file, so the caller must close this stream before the file can be
		// deleted.
		return new FileInputStream(file);
	}

	/**
	 * Decompresses data into a string and closes the given stream
	 * @param content A stream opened with GZip
	 * @return String version of that data
	 * @throws Exception In case of an I/O error
	 */
	public static String decompress(InputStream content) throws Exception {
		// the bytes are decoded once they are all read, so no character is split between reads
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPInputStream zis;
		boolean done = false;
		int size;
		final int bufSize = 512;
		byte[] buf;

		buf = null;
		zis = new GZIPInputStream(content);
		while (!done) {
			buf = new byte[bufSize];
			try {
				size = zis.read(buf, 0, bufSize);
			} catch (java.io.EOFException eofe) {
				size = -1;
			}
			if (size == -1) {
				done = true;
			} else
				bytes.write(buf, 0, size);
		}
		content.close();
		decompressedSize = bytes.size();

		return new String(bytes.toByteArray());
	}

	/**
	 * Compresses a string into a file, and returns a stream that will read
	 * that same file, raw
	 * @param text Text to compress
	 * @param file File to write into
	 * @return Resultant stream
	 * @exception Exception If I/O error
	 */
	public static InputStream compress(String text, String file)
			throws Exception {
		GZIPOutputStream zos = null;
		FileOutputStream fos = null;
		fos = new FileOutputStream(file);
		zos = new GZIPOutputStream(fos);
		// Uses the platform default charset.
		zos.write(text.getBytes());
		zos.close();

		return new FileInputStream(file);
	}

	public static InputStream compress(String text)
			throws Exception {
		GZIPOutputStream zos = null;
		ByteArrayOutputStream fos = new ByteArrayOutputStream();
		zos = new GZIPOutputStream(fos);
		zos.write(text.getBytes());
		// finish() must run before toByteArray(), or the gzip trailer and last deflated block are
		// missing.
		zos.finish();

		ByteArrayInputStream bais = new ByteArrayInputStream(fos.toByteArray());
		fos.close();
		zos.close();

		return bais;
	}


	public static InputStream compress(InputStream original,
									   String file) throws Exception {
		GZIPOutputStream zos = null;
		FileOutputStream fos = null;
		fos = new FileOutputStream(file);
		zos = new GZIPOutputStream(fos);

		int size = 0;
		byte[] buf = new byte[32 * 1024];

		// Stops on a read of 0 as well as -1, so a stream that returns 0 bytes ends compression
		// early.
		while ((size = original.read(buf)) > 0) {

			zos.write(buf, 0, size);
		}
		zos.close();

		return new FileInputStream(file);
	}

	public static InputStream compress(InputStream original) throws Exception 
	{		
		ByteArrayOutputStream memoryOutput = null;
		try
		{
			memoryOutput = new ByteArrayOutputStream();	
			GZIPOutputStream zos = new GZIPOutputStream(memoryOutput);
	
			int size =10*1024;
			byte[] buf = new byte[size]; 
			int amt = 0; 
			while((amt = original.read(buf,0,size)) > -1) 
			{ 
				zos.write(buf,0,amt); 			
			}	
			zos.finish();		
			ByteArrayInputStream bas = new ByteArrayInputStream(memoryOutput.toByteArray());
			memoryOutput.close();
			zos.close();
			return bas;
		}		
		catch(Exception e)
		{
			// Only the message is kept; the original exception type and stack trace are lost.
			throw new Exception(e.getMessage());
		}
		
	}	
}
