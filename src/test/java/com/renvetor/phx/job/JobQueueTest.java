/*
 * Drives the queue servlet and the job viewer over HTTP on the one shared web app. It plays both
 * sides: the client that submits jobs, and the runner that fetches them with getjob and answers
 * with returnjob, setstatus or setlog. Each test uses its own process type (Q1 to Q5) and its own
 * job ids, so a getjob in one test hands out only that test's jobs. executeFrom always uses Q6.
 * The admin password stays set in the web app for the whole run, so admin() sets it once and every
 * later call only logs in.
 */
package com.renvetor.phx.job;

import static com.renvetor.phx.WebApp.browser;
import static com.renvetor.phx.WebApp.command;
import static com.renvetor.phx.WebApp.execute;
import static com.renvetor.phx.WebApp.fileElement;
import static com.renvetor.phx.WebApp.fileText;
import static com.renvetor.phx.WebApp.post;
import static com.renvetor.phx.WebApp.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/** The queue servlet and the job viewer as web.xml joins them; the runner's side is played by raw XML. */
public class JobQueueTest
{
	private static final String PASSWORD = "secret";
	/**
	 * Static because the password, once set, stays set in the web app across tests; admin() is
	 * synchronized so two callers cannot both try to set it.
	 */
	private static boolean passwordSet = false;

	/**
	 * A runner's poll for the next job of one process type; the tests below see it answer with a
	 * job, a cancel or a getLog request.
	 */
	private static String getjob(String type)
	{
		return "<phoenixMessage><request command=\"getjob\"><processHandler type=\"" + type + "\"/></request></phoenixMessage>";
	}

	/**
	 * Like WebApp.execute, but with a chosen user machine and no files, and always of type Q6.
	 */
	private static String executeFrom(String jobId, String userMachine) throws Exception
	{
		return post("<phoenixMessage jobId=\"" + jobId + "\" processType=\"Q6\"><request command=\"execute\" executable=\"run.R\" user=\"u\" userMachine=\""
				+ userMachine + "\" jpsMachine=\"m\"/></phoenixMessage>");
	}

	/** A browser logged in as admin; the first call sets the blank password through Change Password. */
	private static synchronized HttpClient admin() throws Exception
	{
		HttpClient browser = browser();
		if (!passwordSet)
		{
			assertTrue(viewer(browser, "action=CheckPassword&username=admin&password=").contains("Change Password"));
			// A mismatched re-entry is rejected first; only the matching pair below is taken.
			assertTrue(viewer(browser, "action=ChangePassword&username=admin&password=" + PASSWORD + "&passwordreentry=other")
					.contains("Entries do not match"));
			assertTrue(viewer(browser, "action=ChangePassword&username=admin&password=" + PASSWORD + "&passwordreentry=" + PASSWORD)
					.contains("Logout"));
			passwordSet = true;
		}
		// Every call, the first included, ends with a real login with the set password, so the
		// returned browser carries the session cookie.
		assertTrue(viewer(browser, "action=CheckPassword&username=admin&password=" + PASSWORD).contains("Logout"));
		return browser;
	}

	@Test
	public void clientCommands() throws Exception
	{
		// execute answers waiting; the getjob below moves the job to processing and carries the
		// gzipped, Base64 file to the runner.
		assertTrue(execute("q1", "Q1", "run.R", fileElement("run.R", "", "x <- 1\n")).contains("status=\"waiting\""));
		assertTrue(post(command("q1", "status")).contains("status=\"waiting\""));

		String job = post(getjob("Q1"));
		assertEquals("x <- 1\n", fileText(job, "run.R"));
		assertTrue(post(command("q1", "status")).contains("status=\"processing\""));

		// Plays the runner's return: status complete plus an output file, which the results
		// command then hands back.
		post("<phoenixMessage jobId=\"q1\" processType=\"Q1\"><request command=\"returnjob\" status=\"complete\">"
				+ fileElement("out.csv", "", "a,b\n1,2\n") + "</request></phoenixMessage>");
		assertTrue(post(command("q1", "status")).contains("status=\"complete\""));
		assertEquals("a,b\n1,2\n", fileText(post(command("q1", "results")), "out.csv"));

		assertTrue(post(command("q1", "delete")).contains("Job q1 deleted."));
		// ">q1<" matches the id as a whole cell of the job page, so a deleted job no longer shows.
		assertFalse(viewer(browser(), "").contains(">q1<"));
		assertTrue(post(command("", "ping")).contains("status=\"ImHere\""));

		// A job id the queue never saw answers failed rather than an error page.
		assertTrue(post(command("nosuch", "status")).contains("status=\"failed\""));
		// a user machine that does not resolve still queues the job
		assertTrue(executeFrom("q1b", "no-such-host.invalid").contains("status=\"waiting\""));
	}

	@Test
	public void cancel() throws Exception
	{
		// A job that is still waiting is dropped at once on cancel.
		execute("q2a", "Q2", "run.R", "");
		post(command("q2a", "cancel"));
		assertFalse(viewer(browser(), "").contains(">q2a<"));

		execute("q2b", "Q2", "run.R", "");
		// Once handed out, a cancel only marks the job waitingtocancel. The runner learns of it
		// from its next getjob and confirms with setstatus cancelled, which removes the job.
		post(getjob("Q2"));
		post(command("q2b", "cancel"));
		assertTrue(post(command("q2b", "status")).contains("status=\"waitingtocancel\""));
		assertTrue(post(getjob("Q2")).contains("<cancel jobId=\"q2b\""));
		post("<phoenixMessage jobId=\"q2b\"><request command=\"setstatus\" status=\"cancelled\"/></phoenixMessage>");
		assertFalse(viewer(browser(), "").contains(">q2b<"));
	}

	@Test
	public void jobPageAndLogin() throws Exception
	{
		execute("q3", "Q3", "run.R", "");
		String page = viewer(browser(), "");
		// The row lists job id, type, user and status in that order.
		assertTrue(page.contains("<td>q3</td><td>Q3</td><td>u</td><td>waiting</td>"));
		assertTrue(page.contains("Login as administrator"));

		HttpClient admin = admin();
		assertTrue(viewer(admin, "action=AdminLogout").contains("Login as administrator"));
		// These browsers never logged in, so the password change below is refused too; that relies
		// on admin() having set the password above.
		assertTrue(viewer(browser(), "action=CheckPassword&username=admin&password=wrong").contains("Invalid User/Password"));
		assertTrue(viewer(browser(), "action=ChangePassword&username=admin&password=x&passwordreentry=x").contains("Invalid User/Password"));
	}

	@Test
	public void priority() throws Exception
	{
		execute("q4a", "Q4", "run.R", "");
		execute("q4b", "Q4", "run.R", "");
		// only an admin changes a priority
		viewer(browser(), "action=UpdatePirority&jobid=q4b&prioritySelectq4b=high");
		// With q4b's change ignored, the older q4a comes first. After an admin raises q4c, it is
		// handed out ahead of q4b, which was queued earlier.
		assertTrue(post(getjob("Q4")).contains("jobId=\"q4a\""));
		execute("q4c", "Q4", "run.R", "");
		viewer(admin(), "action=UpdatePirority&jobid=q4c&prioritySelectq4c=high");
		assertTrue(post(getjob("Q4")).contains("jobId=\"q4c\""));
		assertTrue(post(getjob("Q4")).contains("jobId=\"q4b\""));
	}

	@Test(timeout = 30000)
	public void killAndViewLog() throws Exception
	{
		execute("q5a", "Q5", "run.R", "");
		// execute submits with userMachine localhost, and a plain browser may kill that job.
		assertFalse(viewer(browser(), "action=KillJob&jobid=q5a").contains(">q5a<"));
		// another machine's job is killed only by an admin
		executeFrom("q5c", "127.0.0.2");
		assertTrue(viewer(browser(), "action=KillJob&jobid=q5c").contains(">q5c<"));
		assertFalse(viewer(admin(), "action=KillJob&jobid=q5c").contains(">q5c<"));
		// ViewLog of an unknown job answers at once with the finished message.
		assertTrue(viewer(browser(), "action=ViewLog&jobid=gone").contains("Job finished processing."));

		execute("q5b", "Q5", "run.R", "");
		post(getjob("Q5"));
		HttpClient browser = browser();
		// The log page only answers once the runner posts the log, so it is fetched on another
		// thread while this one plays the runner.
		CompletableFuture<String> logPage = CompletableFuture.supplyAsync(() -> {
			try
			{
				return viewer(browser, "action=ViewLog&jobid=q5b");
			}
			catch (Exception e)
			{
				// Supplier cannot throw checked exceptions, so they are wrapped; get() then
				// rethrows them inside an ExecutionException.
				throw new RuntimeException(e);
			}
		});
		String request;
		// The getLog request reaches the queue only after the viewer has asked, so getjob is
		// polled until it shows up; the test timeout bounds the loop.
		do
			request = post(getjob("Q5"));
		while (!request.contains("<getLog jobId=\"q5b\""));
		post("<phoenixMessage><request command=\"setlog\"><processLogMessages jobId=\"q5b\" logFile=\"PHOENIX.LOG\">"
				+ "<logLine>step 1</logLine><logLine>step 2</logLine></processLogMessages></request></phoenixMessage>");
		// The full page joins lines with <BR>; the ViewLogInner JSON uses <br> and adds one more
		// at the end.
		assertTrue(logPage.get().contains("step 1<BR>step 2<BR>"));
		assertTrue(viewer(browser, "action=ViewLogInner&jobid=q5b").contains("\"html\": \"step 1<br>step 2<br><br>\""));
	}
}
