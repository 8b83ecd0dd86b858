/*
 * Checks two RProcessor helpers without a server. A job file is encoded into a file element and
 * written back byte for byte, and the shortcut rules decide which output files are marked.
 */
package com.renvetor.phx.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvetor.phx.PhoenixMessage.ShortcutRuleType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseProcessorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void jobFileSurvivesTheTrip() throws Exception
	{
		// UTF-8 umlauts, a euro sign and a CRLF catch any charset or line-end change on the way.
		byte[] bytes = "first line\nzweite Zeile: äöü ß\r\nthird € line\n".getBytes(StandardCharsets.UTF_8);
		File file = tmp.newFile("in.txt");
		Files.write(file.toPath(), bytes);

		RProcessor processor = new RProcessor();
		String element = processor.createFileElement(file);
		// Takes the element's content between the first '>' and the closing tag.
		String text = element.substring(element.indexOf('>') + 1, element.lastIndexOf("</file>"));
		// XML text may carry line breaks inside the Base64
		text = text.substring(0, 10) + "\n  " + text.substring(10);

		File out = new File(tmp.getRoot(), "out.txt");
		processor.writeEncodedFile(out.getPath(), text);
		assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void shortcutRules() throws Exception
	{
		File big = tmp.newFile("big.out");
		Files.write(big.toPath(), new byte[200]);
		File small = tmp.newFile("small.out");
		File csv = tmp.newFile("DATA.CSV");
		File kept = tmp.newFile("keep.csv");
		Files.write(kept.toPath(), new byte[200]);

		RProcessor processor = new RProcessor();
		processor.shortcutRules.add(new ShortcutRule(ShortcutRuleType.fileSize, "100"));
		processor.shortcutRules.add(new ShortcutRule(ShortcutRuleType.excludeFileName, "*.csv"));
		processor.shortcutRules.add(new ShortcutRule(ShortcutRuleType.includeFileName, "keep*"));

		// The 200 bytes exceed the size rule of 100; the empty file does not.
		assertTrue(processor.isShortcutFile(big));
		assertFalse(processor.isShortcutFile(small));
		// DATA.CSV is empty, yet it matches *.csv despite its case. keep.csv is big and ends in
		// .csv, but the keep* rule keeps it from being a shortcut.
		assertTrue(processor.isShortcutFile(csv));
		assertFalse(processor.isShortcutFile(kept));
	}
}
