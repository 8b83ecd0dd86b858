package com.renvetor.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The text that messages carry: escaped for XML and HTML, and gzipped job text read back. */
public class TextTest
{
	@Test
	public void escapesTheApostrophe()
	{
		// The apostrophe becomes the numeric reference &#39;.
		assertEquals("it&#39;s &quot;R&quot; &amp; &lt;S&gt;", TextEscapeBean.htmlEscape("it's \"R\" & <S>"));
	}

	@Test
	public void decompressesCharactersAcrossReads() throws Exception
	{
		// After 511 one-byte characters the first é fills bytes 511 and 512, splitting at a
		// 512-byte boundary; é takes 2 bytes and € 3, repeated 300 times. Assumes a UTF-8 default
		// charset.
		String text = "x".repeat(511) + "\u00e9\u20ac".repeat(300);
		assertEquals(text, GZip.decompress(GZip.compress(new ByteArrayInputStream(text.getBytes()))));
	}
}
