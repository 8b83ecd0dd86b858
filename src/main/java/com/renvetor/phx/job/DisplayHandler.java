/*
 * Renders the job viewer for one request per instance: the constructor captures the session and
 * response writer, and processRequest dispatches on the action and jobid parameters. ViewLogInner
 * returns only a JSON log tail; every other action writes a style block, builds an ECS page,
 * outputs it, then appends script tags that start client-side polling. Admin mode is the session
 * attribute named by PARAMETER_USER: any non-empty value counts as admin, set after a good login
 * or password change and removed on logout. Job state lives in the shared PhoenixJobServlet.jobs
 * map, which the handlers read and write back.
 */
package com.renvetor.phx.job;

import com.renvetor.phx.PhoenixMessage;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.ecs.html.A;
import org.apache.ecs.html.BR;
import org.apache.ecs.html.Body;
import org.apache.ecs.html.Button;
import org.apache.ecs.html.Center;
import org.apache.ecs.html.Div;
import org.apache.ecs.html.Form;
import org.apache.ecs.html.H1;
import org.apache.ecs.html.H3;
import org.apache.ecs.html.Html;
import org.apache.ecs.html.Input;
import org.apache.ecs.html.Option;
import org.apache.ecs.html.P;
import org.apache.ecs.html.Select;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TH;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

public class DisplayHandler
{
	/**
	 * Used both as every form's action and as the redirect target, so all requests come back to
	 * this handler.
	 */
	private final static String	SERVLET_ADDRESS						= "PhoenixJobViewer";
	private final static String	ACTION_KILLJOB						= "KillJob";
	private final static String	ACTION_VIEWLOG						= "ViewLog";
	private final static String	ACTION_VIEWLOG_INNER				= "ViewLogInner";
	private final static String	ACTION_ADMIN_LOGIN					= "AdminLogin";
	private final static String	ACTION_ADMIN_LOGOUT					= "AdminLogout";
	private final static String	ACTION_CHECK_PASSWORD				= "CheckPassword";
	private final static String	ACTION_CHANGE_PASSWORD				= "ChangePassword";
	/**
	 * The spelling only has to agree between getPrioritySelect, which posts it, and
	 * processRequest, which tests it; both use this constant.
	 */
	private final static String	ACTION_UPDATE_PRIORITY				= "UpdatePirority";

	private final static String	PARAMETER_ACTION					= "action";
	private final static String	PARAMETER_JOBID						= "jobid";
	/**
	 * Also the session attribute key that marks admin mode.
	 */
	private final static String	PARAMETER_USER						= "username";
	private final static String	PARAMETER_PASSWORD					= "password";
	private final static String	PARAMETER_PASSWORD_REENTRY	= "passwordreentry";


	// /////////////////////////////////////////////////////////////////
	// member data
	// /////////////////////////////////////////////////////////////////

	HttpServletRequest	request	= null;
	HttpServletResponse	response	= null;
	HttpSession				session	= null;
	/**
	 * Style, page and scripts are all written to this one writer, in that order.
	 */
	PrintWriter				out		= null;


	// /////////////////////////////////////////////////////////////////
	// public constructors
	// /////////////////////////////////////////////////////////////////

	public DisplayHandler(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		this.request = request;
		this.response = response;
		// getSession() creates a session when none exists, so session is never null here.
		session = request.getSession();
		out = this.response.getWriter();
	}



	// /////////////////////////////////////////////////////////////////
	// public methods
	// /////////////////////////////////////////////////////////////////

	public void processRequest() throws Exception
	{
		final String action = request.getParameter(PARAMETER_ACTION);
		final String jobId = request.getParameter(PARAMETER_JOBID);
		Body body;

		// Skips all page building, so the response body holds nothing but the JSON text.
		if (action != null && action.equals(ACTION_VIEWLOG_INNER))
		{
			out.write(getLogJSON(jobId));
		}
		else
		{
			// The style block goes out before html.output, so it precedes the html element in the
			// response.
			writeStyleElement();

			Html html = new Html();
			body = new Body();
			html.addElement(body);

			H1 h1 = new H1("Phoenix Job Server");
			h1.addAttribute("align", "center");
			body.addElement(h1);

			// if action not requested, go with regular displayJobs
			if (null == action || action.length() == 0)
			{
				// The plain list view clears every job's log-requested flag; only the ViewLog
				// branch sets it again.
				resetLogRequests();
				displayJobs(body);
			}
			else if (action.equals(ACTION_ADMIN_LOGIN))
				displayPasswordCheck(body, true);
			else if (action.equals(ACTION_ADMIN_LOGOUT))
			{
				session.removeAttribute(PARAMETER_USER);
				displayJobs(body);
			}
			else if (action.equals(ACTION_CHECK_PASSWORD))
			{
				String user = request.getParameter(PARAMETER_USER);
				String pass = request.getParameter(PARAMETER_PASSWORD);
				// An account whose stored password is empty accepts an empty entry, and that case
				// opens the change-password form instead of logging in: stored "" with entered ""
				// shows the form, while stored "abc" with entered "abc" sets the session user and
				// redirects.
				if (AdminUser.IsValidPassword(user, pass))
				{
					// pass is non-null here, since IsValidPassword returns false for null.
					if (pass.length() == 0)
						displayChangePassword(body, user, true);
					else
					{
						session.setAttribute(PARAMETER_USER, user);
						response.sendRedirect(SERVLET_ADDRESS);
					}
				}
				else
				{
					displayPasswordCheck(body, false);
				}
			}
			else if (action.equals(ACTION_CHANGE_PASSWORD))
			{
				String user = request.getParameter(PARAMETER_USER);
				String pass = request.getParameter(PARAMETER_PASSWORD);
				String rePass = request.getParameter(PARAMETER_PASSWORD_REENTRY);
				// A mismatch redisplays the form with the "do not match" line and the same hidden
				// user.
				if (pass.equals(rePass))
				{
					// a password may only be set here while it is still blank
					if (AdminUser.IsValidPassword(user, ""))
					{
						// A user name not in the file also fails this test and gets the login form
						// with its error line.
						AdminUser.SetPassword(user, pass);
						session.setAttribute(PARAMETER_USER, user);
						response.sendRedirect(SERVLET_ADDRESS);
					}
					else
						displayPasswordCheck(body, false);
				}
				else
					displayChangePassword(body, user, false);
			}
			else
			{
				// Null for an unknown or absent jobid; every branch below checks for that before
				// using it.
				final PhoenixJob job = PhoenixJobServlet.jobs.get(jobId);
				// the same rights as the buttons that the job table shows
				String userName = (String) session.getAttribute(PARAMETER_USER);
				boolean isAdmin = userName != null && userName.length() != 0;
				if (action.equals(ACTION_KILLJOB))
				{
					// Only the address that submitted the job, or an admin, can cancel; the
					// redirect happens either way, so a refused kill just shows the list again.
					if (job != null && (request.getRemoteAddr().equals(job.getUserAddress()) || isAdmin))
						PhoenixJob.cancelJob(job);
					response.sendRedirect(SERVLET_ADDRESS);
				}
				else if (action.equals(ACTION_VIEWLOG))
				{
					// a job that has already ended shows that it finished
					if (job != null)
					{
						job.setLogRequested(true);
						// Writes the flagged job back into the shared map under the same id.
						PhoenixJobServlet.jobs.put(jobId, job);
					}
					displayLog(body, jobId);
				}
				else if (action.equals(ACTION_UPDATE_PRIORITY))
				{
					if (job != null && isAdmin)
					{
						// Each select is named "prioritySelect" plus its job id, so for jobid "42"
						// this reads "prioritySelect42", the select that fired the change.
						final String priority = request.getParameter(getPrioritySelectName(job));
						job.setPriority(priority);
						PhoenixJobServlet.jobs.put(job.getJobId(), job);
					}
					displayJobs(body);
				}
			}
			html.output(out);
			// The log page starts startPolling and every other page startPollingMain.
			if (action != null && action.equals(ACTION_VIEWLOG))
				writeLogScriptElements();
			else
				writeMainScriptElements();
		}
	}


	// /////////////////////////////////////////////////////////////////
	// private methods
	// /////////////////////////////////////////////////////////////////

	private void displayPasswordCheck(Body body, boolean firstTime)
	{
		H3 h3 = new H3("Admin Login");
		h3.addAttribute("align", "center");
		body.addElement(h3);
		// A retry after a failed check adds the red error line above the form.
		if (!firstTime)
		{
			h3 = new H3("Invalid User/Password.  Please try again.");
			h3.addAttribute("align", "center");
			h3.setStyle("color:red");
			body.addElement(h3);
		}

		Form form = new Form();
		form.setName("mainForm");
		form.setMethod("POST");
		form.setAction(SERVLET_ADDRESS);
		// The hidden action is filled by the login button's script, which sets CheckPassword
		// before submitting.
		form.addElement(getActionInput());

		Center center = new Center();
		Table table = new Table();
		TR tr = new TR();
		TD td = new TD();
		td.setTagText("User:");
		tr.addElement(td);
		Input input = new Input();
		input.setName(PARAMETER_USER);
		tr.addElement(new TD(input));
		table.addElement(tr);
		tr = new TR();
		td = new TD();
		td.setTagText("Password:");
		tr.addElement(td);
		tr.addElement(new TD(getPasswordInput(PARAMETER_PASSWORD)));
		table.addElement(tr);
		center.addElement(table);
		center.addElement("<BR>");
		center.addElement(getLoginButton());

		form.addElement(center);
		body.addElement(form);
	}

	private void displayChangePassword(Body body, String name, boolean firstTime)
	{
		H3 h3 = new H3("Change Password");
		h3.addAttribute("align", "center");
		body.addElement(h3);
		if (!firstTime)
		{
			h3 = new H3("Entries do not match.  Please try again.");
			h3.addAttribute("align", "center");
			h3.setStyle("color:red");
			body.addElement(h3);
		}

		Form form = new Form();
		form.setName("mainForm");
		form.setMethod("POST");
		form.setAction(SERVLET_ADDRESS);
		form.addElement(getActionInput());
		Input input = new Input();
		// The user name travels in a hidden field because this form has no user box, and the
		// ChangePassword branch reads it from there.
		input.setName(PARAMETER_USER);
		input.setType("hidden");
		input.setValue(name);
		form.addElement(input);

		Center center = new Center();
		Table table = new Table();
		TR tr = new TR();
		TD td = new TD();
		td.setTagText("New Password:");
		tr.addElement(td);
		tr.addElement(new TD(getPasswordInput(PARAMETER_PASSWORD)));
		table.addElement(tr);
		tr = new TR();
		td = new TD();
		td.setTagText("Reenter Password:");
		tr.addElement(td);
		tr.addElement(new TD(getPasswordInput(PARAMETER_PASSWORD_REENTRY)));
		table.addElement(tr);
		center.addElement(table);
		center.addElement("<BR>");
		center.addElement(getChangePasswordButton(name));

		form.addElement(center);
		body.addElement(form);
	}

	private void displayJobs(Body body)
	{
		{
			// No method is set, so the browser submits with GET by default.
			Form form = new Form();
			form.setName("mainForm");
			form.setID("mainform");
			form.setAction(SERVLET_ADDRESS);
			Input input = getActionInput();
			// An empty action makes a submit that skips the scripts land on the plain list view.
			input.setValue("");
			form.addElement(input);
			// The hidden jobid is filled in by the per-row buttons and the priority select before
			// they submit.
			form.addElement(getJobIdInput());

			// The login or logout link appears only when admin security is enabled; without it no
			// one can become admin through this page.
			if (JobViewerServlet.IsAdminSecurityEnabled())
			{
				// Show a link to enter or leave admin mode
				String userName = (String) session.getAttribute(PARAMETER_USER);
				A a = new A();
				if (userName != null && userName.length() != 0)
				{
					a.setTagText("Logout");
					a.setHref("javascript: mainForm.action.value='" + ACTION_ADMIN_LOGOUT + "'; mainForm.submit();");
				}
				else
				{
					a.setTagText("Login as administrator");
					a.setHref("javascript: mainForm.action.value='" + ACTION_ADMIN_LOGIN + "'; mainForm.submit();");
				}
				Center center = new Center();
				center.addElement(a);
				form.addElement(center);
			}

			P p1 = new P();
			p1.setAlign("center");
			p1.setNeedClosingTag(true);
			p1.setID("lastupdated");
			Date today = new Date();
			DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			p1.setTagText("Last Updated: " + df.format(today));
			form.addElement(p1);

			form.addElement(createJobTable());
			body.addElement(form);
		}
	}

	private Table createJobTable()
	{
		Table table = new Table();
		table.setAlign("center");

		// header
		TR row = new TR();
		TH cell = new TH("Current Jobs");
		// Spans the eleven header cells below; rows may add log and kill cells beyond those
		// eleven.
		cell.setColSpan("11");
		row.addElement(cell);
		table.addElement(row);

		row = new TR();
		row.addElement(new TH("Job ID"));
		row.addElement(new TH("Type"));
		row.addElement(new TH("User"));
		row.addElement(new TH("Status"));
		row.addElement(new TH("User Machine"));
		row.addElement(new TH("JPS Machine"));
		row.addElement(new TH("Request IP"));
		row.addElement(new TH("Process IP"));
		row.addElement(new TH("Submit Time"));
		row.addElement(new TH("Elapsed Time"));
		row.addElement(new TH("Priority"));
		table.addElement(row);

		// rows
		if (PhoenixJobServlet.jobs.size() == 0)
		{
			// If no jobs in the table, display a message
			row = new TR();
			TD cell2 = new TD();
			cell2.setColSpan("11");
			cell2.setTagText("No jobs available");
			row.addElement(cell2);
			table.addElement(row);
		}
		else
		{
			for (PhoenixJob job : PhoenixJob.getSortedJobs())
			{
				row = new TR();
				row.addElement(new TD(job.getJobId()));
				row.addElement(new TD(job.getProcessType()));
				row.addElement(new TD(job.getUserName()));
				row.addElement(new TD(job.getStatus().toString()));
				row.addElement(new TD(job.getUserMachine()));
				row.addElement(new TD(job.getJpsMachine()));
				row.addElement(new TD(job.getClientAddress()));
				row.addElement(new TD(job.getProcessorAddress()));
				row.addElement(new TD(job.getSubmitTime()));
				row.addElement(new TD(job.getElapsedTime()));

				// The same non-empty session user test that processRequest uses for kill and
				// priority rights.
				String userName = (String) session.getAttribute(PARAMETER_USER);
				boolean isAdmin = userName != null && userName.length() != 0;
				TD td = new TD();
				// Only waiting jobs get an editable priority; every other status shows the
				// priority as text.
				if (isAdmin && job.getStatus() == PhoenixMessage.Status.waiting)
					td.addElement(getPrioritySelect(job));
				else
					td.setTagText(job.getPriority().toString());
				row.addElement(td);

				// if the job is processing, offer the view-log button
				if (job.getStatus() == PhoenixMessage.Status.processing)
				{
					td = new TD();
					td.addElement(getLogButton(job));
					row.addElement(td);
				}

				// if the kill button is to be shown
				if (request.getRemoteAddr().equals(job.getUserAddress()) || isAdmin)
				{
					td = new TD();
					td.addElement(getKillButton(job));
					row.addElement(td);
				}

				table.addElement(row);
			}
		}
		return table;
	}

	private Input getPasswordInput(String name)
	{
		Input rtn = new Input();
		rtn.setName(name);
		rtn.setType("password");
		return rtn;
	}

	private Input getActionInput()
	{
		Input rtn = new Input();
		rtn.setName(PARAMETER_ACTION);
		rtn.setType("hidden");
		return rtn;
	}

	private Input getJobIdInput()
	{
		Input rtn = new Input();
		rtn.setName(PARAMETER_JOBID);
		rtn.setType("hidden");
		return rtn;
	}

	private Button getLoginButton()
	{
		Button rtn = new Button();
		rtn.setTagText("Submit");
		// Sets the hidden action to CheckPassword and submits mainForm, which carries the user and
		// password fields.
		String script = "javascript:";
		script += "mainForm.action.value='" + ACTION_CHECK_PASSWORD + "';";
		script += "mainForm.submit();";
		rtn.setOnClick(script);
		return rtn;
	}

	private Button getChangePasswordButton(String name)
	{
		Button rtn = new Button();
		rtn.setTagText("Submit");
		String script = "javascript:";
		script += "mainForm.action.value='" + ACTION_CHANGE_PASSWORD + "';";
		script += "mainForm.submit();";
		rtn.setOnClick(script);
		return rtn;
	}

	private Button getLogButton(PhoenixJob job)
	{
		Button rtn = new Button();
		rtn.setTagText("View Log");
		String script = "javascript:";
		script += "mainForm.action.value='" + ACTION_VIEWLOG + "';";
		script += "mainForm.jobid.value='" + job.getJobId() + "';";
		script += "mainForm.submit();";
		rtn.setOnClick(script);
		return rtn;
	}

	private Button getKillButton(PhoenixJob job)
	{
		Button rtn = new Button();
		rtn.setTagText("Kill");
		String script = "javascript:";
		script += "mainForm.action.value='" + ACTION_KILLJOB + "';";
		script += "mainForm.jobid.value='" + job.getJobId() + "';";
		script += "mainForm.submit();";
		rtn.setOnClick(script);
		return rtn;
	}

	private Select getPrioritySelect(PhoenixJob job)
	{
		Select rtn = new Select();
		rtn.setName(getPrioritySelectName(job));
		String script = "javascript:";
		script += "mainForm.action.value='" + ACTION_UPDATE_PRIORITY + "';";
		script += "mainForm.jobid.value='" + job.getJobId() + "';";
		script += "mainForm.submit();";
		rtn.setOnChange(script);

		// One option per Priority value, with the job's current one preselected; picking another
		// posts UpdatePirority with this job's id.
		for (PhoenixMessage.Priority p : PhoenixMessage.Priority.values())
		{
			Option o = new Option();
			o.setValue(p.toString());
			o.setTagText(p.toString());
			if (p == job.getPriority())
				o.setSelected(true);
			rtn.addElement(o);
		}
		return rtn;
	}

	private String getPrioritySelectName(PhoenixJob job)
	{
		return "prioritySelect" + job.getJobId();
	}

	private void displayLog(Body body, String jobId)
	{
		// Scrolls the logtext div to its end once the page loads, so the latest lines are in view.
		body.setOnLoad("javascript: scrollToBottom(document.getElementById('logtext'));");
		H3 titleHeader = new H3("Log Tail for Job: " + jobId);
		titleHeader.addAttribute("align", "center");
		body.addElement(titleHeader);
		H3 fileHeader = new H3("");
		fileHeader.addAttribute("align", "center");
		body.addElement(fileHeader);
		body.addElement(new BR());
		P p1 = new P();
		p1.setAlign("center");
		A a1 = new A();
		// A random query value makes each back link URL different from the last.
		a1.setHref(SERVLET_ADDRESS + "?t=" + Math.random());
		a1.setTagText("Back to View Jobs");
		p1.addElement(a1);
		body.addElement(p1);
		body.addElement(new BR());

		Form form = new Form();
		form.setName("mainForm");
		form.setAction(SERVLET_ADDRESS);
		Input input = getActionInput();
		// The form is preset to ViewLogInner and this job id, so submitting it returns the JSON
		// tail instead of a page.
		input.setValue(ACTION_VIEWLOG_INNER);
		form.addElement(input);
		input = getJobIdInput();
		input.setValue(jobId);
		form.addElement(input);

		Center center = new Center();
		Div logDiv = new Div();
		logDiv.setID("logdiv");
		logDiv.setNeedClosingTag(true);
		// getLogElementInner can block until the job yields log lines.
		logDiv.addElement(getLogElementInner(jobId));
		PhoenixJob job = PhoenixJobServlet.jobs.get(jobId);
		if (job != null)
			fileHeader.setTagText("Log File: " + job.getLogFileName());
		center.addElement(logDiv);

		form.addElement(center);
		body.addElement(form);
	}

	private Div getLogElementInner(String jobId)
	{
		ArrayList<String> lines = getLog(jobId);

		Div rtn = new Div();
		P p = new P();
		p.setNeedClosingTag(true);
		p.setID("lastupdated");
		Date today = new Date();
		DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		p.setTagText("Last Updated: " + df.format(today));
		rtn.addElement(p);

		Div logText = new Div();
		logText.setID("logtext");
		logText.setClass("divScrollAuto");
		String text = "";
		// Each line is followed by a break tag: ["a","b"] becomes "a<BR>b<BR>".
		for (String s : lines)
			text += s + "<BR>";
		logText.setTagText(text);
		rtn.addElement(logText);

		return rtn;
	}

	private String escapeJSON(String s)
	{
		// Backslashes are doubled before quotes get their backslash, so the added backslashes are
		// not doubled again: a"b\ becomes a\"b\\. Other characters pass unchanged.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public String getLogJSON(String jobId) throws Exception
	{
		// %1$s takes the timestamp and %2$s the joined log HTML, both already escaped.
		String template = " { \n \"log\": { \n   \"dt\": \"%1$s\", \n  \"html\": \"%2$s\" \n} \n} \n";
		DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		ArrayList<String> lines = getLog(jobId);
		String html = "";
		for (String s : lines)
			html += s + "<br>";

		// Adds one more break after the last line's own break.
		html += "<br>";

		String result = String.format(template, escapeJSON(df.format(new Date())), escapeJSON(html));

		// The JSON is also printed to standard output on every call.
		System.out.println(result);

		return result;
	}

	private ArrayList<String> getLog(String jobId)
	{
		ArrayList<String> lines = null;
		// Loops until it has lines: a missing job or one not processing yields the single "Job
		// finished processing." line, a processing job's null log means wait 500 ms and ask again,
		// and an interrupt during the wait yields "Error getting log."
		while (lines == null)
		{
			PhoenixJob job = PhoenixJobServlet.jobs.get(jobId);
			if (job == null || job.getStatus() != PhoenixMessage.Status.processing)
			{
				lines = new ArrayList<String>();
				lines.add("Job finished processing.");
			}
			else
			{
				lines = job.getLogLines();
			}

			if (lines == null)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					lines = new ArrayList<String>();
					lines.add("Error getting log.");
				}
			}
		}
		return lines;
	}

	private void resetLogRequests()
	{
		// Covers every job in the shared map, whatever its status.
		for (PhoenixJob job : PhoenixJobServlet.jobs.values())
			job.setLogRequested(false);
	}

	private void writeStyleElement()
	{
		out.println("<style>");
		out.println("table");
		out.println("{");
		out.println("font: normal 10pt Tahoma;");
		out.println("border: 1pt solid black;");
		out.println("border-collapse:collapse;");
		out.println("}");
		out.println("th");
		out.println("{");
		out.println("font: bold 10pt Tahoma;");
		out.println("border: 1pt solid black;");
		out.println("border-collapse:collapse;");
		out.println("padding: 2pt 8pt;");
		out.println("}");
		out.println("td");
		out.println("{");
		out.println("font: normal 10pt Tahoma;");
		out.println("border: 1pt solid black;");
		out.println("border-collapse:collapse;");
		out.println("padding: 2pt 8pt;");
		out.println("}");

		out.println(".divScrollAuto");
		out.println("{");
		// Fixed 400 by 800 pixel scrolling box, used by the logtext div, with nowrap so long lines
		// scroll instead of wrapping.
		out.println("height:400px;");
		out.println("width:800px;");
		out.println("text-align:left;");
		out.println("overflow:auto;");
		out.println("white-space:nowrap;");
		out.println("font-weight: 300;");
		out.println("font-size: 10pt;");
		out.println("color: #000000;");
		out.println("font-family: arial, helvetica, sans-serif;");
		out.println("padding: 0px;");
		out.println("margin: 10px;");
		out.println("background-color: #ffffff;");
		out.println("border: 1pt solid black;");
		out.println("}");
		out.println("</style>");
	}

	private void writeCommonScriptElements()
	{
		// These relative script URLs resolve against the page's URL, so the files must sit beside
		// the servlet path.
		out.println("<script src=\"ajax-utils.js\" type=\"text/javascript\">");
		out.println("</script>");
		out.println("<script src=\"ajax-logviewer.js\" type=\"text/javascript\">");
		out.println("</script>");
		out.println("<script src=\"json2.js\" type=\"text/javascript\">");
		out.println("</script>");
	}

	private void writeLogScriptElements()
	{
		writeCommonScriptElements();
		out.println("<script type=\"text/javascript\">");
		out.println("startPolling();");
		out.println("</script>");
	}

	private void writeMainScriptElements()
	{
		writeCommonScriptElements();
		out.println("<script type=\"text/javascript\">");
		out.println("startPollingMain();");
		out.println("</script>");
	}
}
