/*
 * Starts the runner through ProcessRunnerService and through ProcessRunnerDaemon, both with
 * RunnerTest's home, and runs one R job through each. The service test then checks that stopping
 * ends the runner.
 */
package com.renvetor.phx.process;

import static com.renvetor.phx.WebApp.execute;
import static com.renvetor.phx.WebApp.fileElement;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;

import org.junit.Test;

/** The two service starts run the same runner until they are stopped. */
public class ServiceTest
{
	private static void runJob(String jobId) throws Exception
	{
		execute(jobId, "R", "run.R", fileElement("run.R", "", "print(1 + 1)\n"));
		assertTrue(RunnerTest.waitFor(jobId).contains("\"complete\""));
	}

	@Test(timeout = 60000)
	public void service() throws Exception
	{
		RunnerTest.home();
		// main with start blocks while the runner runs, so it gets its own thread; main with stop,
		// called from this thread, must end it within 5 seconds.
		Thread service = new Thread(() -> ProcessRunnerService.main(new String[] {"start"}));
		service.start();
		runJob("s1");
		ProcessRunnerService.main(new String[] {"stop"});
		service.join(5000);
		assertFalse(service.isAlive());
	}

	@Test(timeout = 60000)
	public void daemon() throws Exception
	{
		RunnerTest.home();
		PrintStream err = System.err;
		ProcessRunnerDaemon daemon = new ProcessRunnerDaemon();
		try
		{
			daemon.init(null);
			daemon.start();
			runJob("d1");
			daemon.stop();
			daemon.destroy();
		}
		finally
		{
			// System.err is put back whatever the daemon did with it.
			System.setErr(err);
		}
	}
}
