/*
 * Runs jobs end to end. A ProcessRunner built once per class polls the shared web app, configured
 * by the serverConfig.xml that home() writes. Each test submits jobs with WebApp.execute, waits on
 * their status with waitFor and reads the returned files. home() must run before the runner is
 * built, since it writes the settings and sets the property the runner reads. The config allows
 * one process at a time, so jobs run in order, and a test that leaves a job running holds up the
 * next.
 */
package com.renvetor.phx.process;

import static com.renvetor.phx.WebApp.browser;
import static com.renvetor.phx.WebApp.command;
import static com.renvetor.phx.WebApp.execute;
import static com.renvetor.phx.WebApp.file;
import static com.renvetor.phx.WebApp.fileElement;
import static com.renvetor.phx.WebApp.fileText;
import static com.renvetor.phx.WebApp.post;
import static com.renvetor.phx.WebApp.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renvetor.phx.WebApp;

import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** A real ProcessRunner, with a serverConfig.xml of the test's, against the web app. */
public class RunnerTest
{
	/**
	 * Created once and shared with ServiceTest through home().
	 */
	private static File home;
	private static ProcessRunner runner;

	/**
	 * The runner's JobProcessorHome: a serverConfig.xml for the test web app, polling every second.
	 * Its path, and so every job folder and the links to R and SAS in it, holds a space.
	 */
	static synchronized File home() throws Exception
	{
		if (home == null)
		{
			home = Files.createTempDirectory("runner home").toFile();
			// psn becomes PsN's working directory; bin holds links to the R and SAS programs.
			new File(home, "psn").mkdir();
			new File(home, "bin").mkdir();
			Files.createSymbolicLink(new File(home, "bin/R").toPath(), new File("/usr/bin/R").toPath());
			Files.createSymbolicLink(new File(home, "bin/sas").toPath(), new File("stubs/sas").getAbsoluteFile().toPath());
			String stubs = new File("stubs").getAbsolutePath();
			// Calling WebApp.port() here starts the web app if needed. maxProcesses 1 lets only
			// one job run at once, which cancelWhileNextJobWaits relies on. maxLogLines 5 gives
			// viewLog its five-line tail.
			Files.writeString(new File(home, ProcessRunner.SETTINGS_FILE).toPath(), "<serverConfig><settings logLevel=\"WARNING\"/>"
					+ "<server name=\"127.0.0.1\" port=\"" + WebApp.port() + "\" root=\"phoenix\" useSSL=\"false\" timeout=\"60\" pollInterval=\"1\"/>"
					+ "<processors maxProcesses=\"1\" maxLogLines=\"5\">"
					+ processor("R", "RProcessor", "PHOENIX.LOG", "executablepath", home + "/bin/R", "args", "--no-save --no-restore")
					+ processor("PsN", "PsnProcessor", "PsN_LOG.txt", "workingDirectory", home + "/psn")
					+ processor("S-PLUS", "SPlusProcessor", "log.log", "executablepath", "/bin/sh")
					+ processor("SAS", "SasProcessor", "Log_File", "executablepath", home + "/bin/sas")
					+ processor("NONMEM", "NonMemProcessor", "Raw_Output", "executablepath", stubs + "/nmfe")
					+ processor("NLME", "NlmeProcessor", "out.txt")
					+ "</processors></serverConfig>");
			// The runner finds its home through this property, so it must be set before any runner
			// is built.
			System.setProperty(ProcessRunner.JOB_PROCESSOR_HOME, home.getPath());
		}
		return home;
	}

	private static String processor(String name, String className, String logFile, String... parameters)
	{
		// Parameters come as name, value pairs; an odd count ends in an
		// ArrayIndexOutOfBoundsException. It reads the static home, so it only runs after home is
		// set. Each job gets a folder named by its id under home, as the tests below expect.
		String xml = "<processor name=\"" + name + "\" class=\"com.renvetor.phx.process." + className + "\" logFile=\"" + logFile
				+ "\" outputFolder=\"" + home + "\">";
		for (int i = 0; i < parameters.length; i += 2)
			xml += "<parameter name=\"" + parameters[i] + "\" value=\"" + parameters[i + 1] + "\"/>";
		return xml + "</processor>";
	}

	/** Waits until the job is neither waiting nor processing (or is gone) and answers its status. */
	static String waitFor(String jobId) throws Exception
	{
		// 300 polls 100 ms apart allow about 30 seconds. The quotes in the match mean that
		// waitingtocancel counts as ended.
		for (int i = 0; i < 300; i++)
		{
			String status = post(command(jobId, "status"));
			if (!status.contains("\"waiting\"") && !status.contains("\"processing\""))
				return status;
			Thread.sleep(100);
		}
		fail("job " + jobId + " did not end");
		// Never reached, as fail throws.
		return null;
	}

	private static void waitForProcessing(String jobId) throws Exception
	{
		// Has no limit of its own; the test's timeout ends a job that never starts.
		while (!post(command(jobId, "status")).contains("\"processing\""))
			Thread.sleep(100);
	}

	private static boolean isRunning(String script)
	{
		// A process whose command line cannot be read gives an empty string and never matches.
		return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains(script));
	}

	@BeforeClass
	public static void startRunner() throws Exception
	{
		home();
		runner = new ProcessRunner();
	}

	@AfterClass
	public static void stopRunner()
	{
		// Stops the runner once all tests of the class are done.
		runner.stop();
	}

	@Test(timeout = 60000)
	public void rJob() throws Exception
	{
		execute("r1", "R", "run.R", fileElement("run.R", "", "write.csv(data.frame(x = 1:3), 'out.csv')\nprint('made out.csv')\n"));
		assertTrue(waitFor("r1").contains("\"complete\""));
		String results = post(command("r1", "results"));
		// The results carry the log and the files R wrote, but not the script that was sent.
		assertTrue(fileText(results, "PHOENIX.LOG").contains("made out.csv"));
		// write.csv starts its header with an empty column name for the row names.
		assertTrue(fileText(results, "out.csv").startsWith("\"\",\"x\""));
		assertNull(file(results, "run.R"));
	}

	@Test(timeout = 60000)
	public void failedJobs() throws Exception
	{
		execute("r2", "R", "run.R", fileElement("run.R", "", "stop('no data')\n"));
		assertTrue(waitFor("r2").contains("\"failed\""));
		// Linux cannot start S-PLUS's quoted program token: the job fails and the runner goes on
		execute("sp1", "S-PLUS", "SIMPLE.S", fileElement("SIMPLE.S", "", "1 + 1\n"));
		assertTrue(waitFor("sp1").contains("\"failed\""));
		execute("r3", "R", "run.R", fileElement("run.R", "", "1 + 1\n"));
		// A plain job completing after two failures shows that the runner still polls.
		assertTrue(waitFor("r3").contains("\"complete\""));
		// a job that cannot start is reported failed, not left processing
		execute("n0", "NLME", "run.bat", fileElement("run.bat", "", "echo no quoted path\n"));
		assertTrue(waitFor("n0").contains("\"failed\""));
	}

	@Test(timeout = 60000)
	public void psnJob() throws Exception
	{
		// Only the asserted mapping is relied on: the output of run.bat.sh ends up in PsN_LOG.txt,
		// and result.txt from the fit subfolder comes back under its bare name.
		execute("p1", "PsN", "run.bat", fileElement("run.bat", "", "execute run.mod\r\n")
				+ fileElement("run.bat.sh", "", "mkdir -p fit\necho ofv 42 > fit/result.txt\necho fitted\n"));
		assertTrue(waitFor("p1").contains("\"complete\""));
		String results = post(command("p1", "results"));
		assertEquals("ofv 42\n", fileText(results, "result.txt"));
		assertEquals("fitted\n", fileText(results, "PsN_LOG.txt"));
	}

	@Test(timeout = 60000)
	public void shortcutRules() throws Exception
	{
		execute("r4", "R", "run.R", fileElement("run.R", "", "writeLines(strrep('x', 500), 'big.txt')\n")
				+ "<shortcutRules><shortcutRule ruleType=\"fileSize\" rule=\"100\"/></shortcutRules>");
		assertTrue(waitFor("r4").contains("\"complete\""));
		Element big = file(post(command("r4", "results")), "big.txt");
		assertEquals("shortcut", big.getAttribute("fileType"));
		assertEquals(501, new File(big.getAttribute("path")).length());
	}

	@Test(timeout = 60000)
	public void cancelWhileNextJobWaits() throws Exception
	{
		execute("c1", "R", "sleeper.R", fileElement("sleeper.R", "", "Sys.sleep(60)\n"));
		// With maxProcesses 1, c2 must wait behind c1. The 2.5 seconds cover more than two
		// one-second polls, so a wrongly started c2 would show.
		waitForProcessing("c1");
		execute("c2", "R", "run.R", fileElement("run.R", "", "1 + 1\n"));
		Thread.sleep(2500);
		assertTrue(post(command("c2", "status")).contains("\"waiting\""));

		// Cancelling c1 frees the slot: c2 then completes, c1 leaves the job page and its R
		// process is gone.
		post(command("c1", "cancel"));
		assertTrue(waitFor("c2").contains("\"complete\""));
		assertFalse(viewer(browser(), "").contains(">c1<"));
		assertFalse(isRunning("sleeper.R"));
	}

	@Test(timeout = 60000)
	public void viewLog() throws Exception
	{
		// Thirty lines and then a long sleep keep the job processing while its log is read.
		execute("v1", "R", "tail.R", fileElement("tail.R", "", "{ for (i in 1:30) cat('line', i, '\\n'); flush.console(); Sys.sleep(60) }\n"));
		waitForProcessing("v1");
		HttpClient browser = browser();
		viewer(browser, "action=ViewLog&jobid=v1");
		String log;
		do
			log = viewer(browser, "action=ViewLogInner&jobid=v1");
		while (!log.contains("line 30"));
		assertTrue(log.contains("\"html\": \"line 26 <br>line 27 <br>line 28 <br>line 29 <br>line 30 <br><br>\""));

		// Cancels and waits so that the sleeping job does not hold the single process slot for the
		// next test.
		post(command("v1", "cancel"));
		waitFor("v1");
	}

	@Test(timeout = 60000)
	public void sasJob() throws Exception
	{
		execute("sas1", "SAS", "run.sas", fileElement("run.sas", "", "data one;\n  x = 1;\nrun;\n"));
		assertTrue(waitFor("sas1").contains("\"complete\""));
		String log = fileText(post(command("sas1", "results")), "Log_File");
		assertTrue(log.contains("1          data one;\n2          x = 1;\n3          run;\n"));
	}

	@Test(timeout = 60000)
	public void nonmemJob() throws Exception
	{
		execute("nm1", "NONMEM", "run.ctl", fileElement("run.ctl", "", "$PROBLEM theophylline\n$INPUT ID TIME DV\n$ESTIMATION\n"));
		assertTrue(waitFor("nm1").contains("\"complete\""));
		assertEquals("PROBLEM: theophylline\nRECORDS: $PROBLEM $INPUT $ESTIMATION\n", fileText(post(command("nm1", "results")), "Raw_Output"));
	}

	@Test(timeout = 60000)
	public void nlmeJobs() throws Exception
	{
		execute("n1", "NLME", "run.bat", fileElement("run.bat", "", "cd \"C:/base/run\"\necho \"C:/base/run\" > out.txt\n"));
		assertTrue(waitFor("n1").contains("\"complete\""));
		// C:/base/run in the script is replaced by the job folder, so echo prints its canonical
		// path.
		assertEquals(new File(home, "n1").getCanonicalPath() + "\n", fileText(post(command("n1", "results")), "out.txt"));

		// the first run leaves out.txt empty, so the job runs again with the next seed
		execute("n2", "NLME", "run.bat", fileElement("run.bat", "", "cd \"C:/base/run\"\nset -- /boot 41 /out\n"
				+ "if [ $2 -gt 41 ]; then echo seed $2 > out.txt; else : > out.txt; fi\n"));
		// set -- makes $2 41, so the first run writes an empty out.txt; the rerun, with seed 42,
		// writes "seed 42".
		assertTrue(waitFor("n2").contains("\"complete\""));
		assertEquals("seed 42\n", fileText(post(command("n2", "results")), "out.txt"));

		// the seed ends its line, and the runs write more than a pipe holds
		execute("n3", "NLME", "run.bat", fileElement("run.bat", "", "cd \"C:/base/run\"\nif grep -q 'boot 42$' run.bat; then "
				+ "echo seed 42 > out.txt; else head -c 70000 /dev/zero | tr '\\0' x; : > out.txt; fi\n# /boot 41\n"));
		// The first run, with 41, prints 70000 bytes and leaves out.txt empty; only the rerun's
		// last line ends in boot 42.
		assertTrue(waitFor("n3").contains("\"complete\""));
		assertEquals("seed 42\n", fileText(post(command("n3", "results")), "out.txt"));

		// the job folder holds the quoted base path
		execute("n4", "NLME", "run.bat", fileElement("run.bat", "", "cd \"n4\"\necho \"n4\" > out.txt\n"));
		assertTrue(waitFor("n4").contains("\"complete\""));
		assertEquals(new File(home, "n4").getCanonicalPath() + "\n", fileText(post(command("n4", "results")), "out.txt"));
	}

	@Test(timeout = 60000)
	public void completionPostedAfterOutage() throws Exception
	{
		execute("r5", "R", "run.R", fileElement("run.R", "", "Sys.sleep(1)\nprint('done')\n"));
		waitForProcessing("r5");
		// The 5-second outage covers the end of the 1-second job, so the runner has to post its
		// completion once the port is back.
		WebApp.outage(5000);
		assertTrue(waitFor("r5").contains("\"complete\""));
		assertTrue(fileText(post(command("r5", "results")), "PHOENIX.LOG").contains("done"));
		// No file whose name starts with request is left in the job folder afterwards.
		assertEquals(0, new File(home, "r5").list((dir, name) -> name.startsWith("request")).length);
	}
}
