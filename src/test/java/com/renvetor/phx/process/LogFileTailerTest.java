package com.renvetor.phx.process;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LogFileTailerTest
{
	@Test
	public void keepsTheLastLinesInOrder() throws Exception
	{
		List<String> lines = new ArrayList<String>();
		for (int i = 1; i <= 30; i++)
			lines.add("line " + i);
		File log = File.createTempFile("tail", ".log");
		log.deleteOnExit();
		Files.write(log.toPath(), lines);

		// The tail map's values must iterate in file order to equal subList(20, 30).
		assertEquals(lines.subList(20, 30), new ArrayList<String>(new LogFileTailer(log, false, 10).getTail().values()));
	}
}
