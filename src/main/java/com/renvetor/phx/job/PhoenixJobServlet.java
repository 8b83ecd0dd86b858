/*
 * Sets up a logger writing to a fresh temp file at startup, then hands each POSTed XML body to a
 * new PhoenixJob, which writes its reply into the response. GET requests do nothing. The static
 * jobs and processors maps are shared by every instance of the servlet.
 */
package com.renvetor.phx.job;

import com.renvetor.phx.PhoenixLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.InputSource;

public class PhoenixJobServlet extends HttpServlet
{	
	private static final String LOG_FILE = "PhoenixServer";
	
	//request parameters
	public static final String PARAM_SHOW_JOBS = "showjobs";
	public static final String PARAM_SHOW_LOGS = "showlogs";
		
	private boolean debug = false;
	private String logPath = null;
	private Level logLevel;
	
	//job tracking structure
	public static Map<String,PhoenixJob> jobs = new HashMap<String,PhoenixJob>();
	
	public static Map<String,String> processors = new HashMap<String,String>();
	
	@Override
	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);
		
		// An unrecognised level name makes Level.parse throw, which aborts init; with no parameter
		// logLevel stays null.
		String lStrLogLevel = config.getInitParameter("logLevel");
		
		if (lStrLogLevel != null)
			logLevel = Level.parse(lStrLogLevel);
	
		String lLogPath = config.getInitParameter("logPath");
		
		if (lLogPath == null)
		{
			this.logPath = getServletContext().getRealPath("/");
		}
		else
		{
			// With logPath "logs", this yields the web root plus "/logs", with every backslash
			// then turned into a forward slash.
			this.logPath = getServletContext().getRealPath("/");
			this.logPath += "/" + lLogPath;
			this.logPath = logPath.replace('\\', '/');
		}
		
		//get log file
		try
		{
			// createTempFile puts random digits between prefix and suffix, so each init gets a new
			// file; the directory must already exist.
			File logFileTmp = File.createTempFile(LOG_FILE, PhoenixLogger.LOG_SUFFIX, new File(this.logPath));
		
			PhoenixLogger.CreateLogger(LOG_FILE, logFileTmp, this.logLevel);
		}
		catch (Exception ex)
		{
			// On failure the error is only printed and startup goes on without the logger.
			System.out.println("Error creating log file: " + ex.getMessage());
		}	
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{	
		try
		{
			resp.setContentType("text/xml");
			
			PhoenixJob lPhoenixJob = new PhoenixJob(new InputSource(req.getInputStream()), resp, req.getRemoteAddr(), req.getRemoteHost());
			lPhoenixJob.setDebug(debug);
			lPhoenixJob.ProcessRequest();
			
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			return;
		}
		finally
		{
			// Runs even after the catch block returns, so anything already written is flushed.
			if (resp.getOutputStream() != null)
				resp.getOutputStream().flush();
		}
	}
}
