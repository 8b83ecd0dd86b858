/*
 * Runs a SAS script. It first checks that the configured executable exists, then parses the job
 * document, then starts the executable from the job folder. The script path, the log path and a
 * scratch folder, all inside the job folder, go in as separate arguments. On Windows, each path
 * argument is wrapped in double quotes.
 */
package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixMessage.Status;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class SasProcessor extends BaseProcessor
{
    public static String PARAM_EXECUTABLE = "executablepath";
    public static String PARAM_ARGS = "args";
    private final String SUBDIR = "SAS";

	/**
	 * Only creates an instance; nothing is run.
	 */
	public static void main(String[] args) 
	{
		SasProcessor proc = new SasProcessor();	
	}
	
	/**
	 * Fails with an exception if the executablepath parameter is missing or names no existing
	 * file.
	 */
	public void checkConfig() throws Exception
	{
		String exe = getExecutablePath();
		if (exe == null)
		{
			throw new Exception(String.format("Configuration parameter [%1$s] is not defined.", PARAM_EXECUTABLE));
		}
		File f = new File(exe);
		if (!f.exists())
		{
			throw new Exception(String.format("Executable path [%1$s] defined for parameter [%2$s] not found.", exe, PARAM_EXECUTABLE));
		}		
	}
	
    public Process processJob(Document document) throws Exception
    {
    	checkConfig();
    	parseDocument(document);
	    startProcess();	    	
    	return process;    	
    }
    
	protected String getTempSubDir()
	{
		return this.SUBDIR;
	}	   
	
	private String getExecutablePath()
	{
		if (parameters.containsKey(PARAM_EXECUTABLE))
		{
			return parameters.get(PARAM_EXECUTABLE);
		}
		else
		{
			return null;
		}
	}
	
	private String getArgs()
	{
		String args = "";
		if (parameters.containsKey(PARAM_ARGS))
		{
			args = parameters.get(PARAM_ARGS);
		}
		return args;
	}

	/**
	 * For example, job path "/jobs/1" and script "prog.sas" give "/jobs/1/prog.sas". The separator
	 * is added only when the job path lacks one.
	 */
	private String getScriptPath()
	{
		String jobPath = getJobPath();
		
		if (!jobPath.endsWith(File.separator))
		{
			jobPath = jobPath + File.separator;
		}
		
		String spath = jobPath + executable;
		
		if (isWindows())
		{
			spath = "\"" + spath + "\"";
		}
		
		return spath;
	}	
	
	/**
	 * The SAS log goes to a file named Log_File in the job folder, quoted on Windows.
	 */
	private String getLogPath()
	{
		String jobPath = getJobPath();
		
		if (!jobPath.endsWith(File.separator))
		{
			jobPath = jobPath + File.separator;
		}
		
		String spath = jobPath + "Log_File";
		
		if (isWindows())
		{
			spath = "\"" + spath + "\"";
		}
		
		return spath;
	}
	
	/**
	 * On Windows, "C:\jobs\1" becomes "C:\jobs\1\\" in quotes; elsewhere it is "/jobs/1/" as is.
	 */
	private String getWorkPath()
	{
		String jobPath = getJobPath();
		
		if (!jobPath.endsWith(File.separator))
		{
			jobPath = jobPath + File.separator;
		}
				
		if (isWindows())
		{
			// the separator before the closing quote is doubled, so that it does not escape it
			jobPath = "\"" + jobPath + File.separator + "\"";
		}
		
		return jobPath;
	}	

	 /* To run an SAS file:
	  * 
 	  * "C:\Program Files\SAS\SASFoundation\9.3\sas.exe" -sysin <path_to_script> -work <scratch_dir> -log <path_to_log_file>
	  * 
	  * Note: Double quotes needed around aguments containing spaces.
	  ** 	*/
    private Process startProcess()
    {
        try
        {
        	// This string is only printed; the list built below is what gets executed.
        	String cmd = String.format("%1$s -sysin %2$s -log %3$s -work %4$s",
        			isWindows() ? "\"" + getExecutablePath() + "\"" : getExecutablePath(),
        			getScriptPath(),
        			getLogPath(),
        			getWorkPath()
        			);
           
            System.out.println("Command:");
            System.out.println(cmd);
            // Each path is added as a single argument, so it survives spaces.
            List<String> command = new ArrayList<String>();
            // The quotes added on Windows stay part of the argument passed to exec.
            command.add(isWindows() ? "\"" + getExecutablePath() + "\"" : getExecutablePath());
            command.add("-sysin");
            command.add(getScriptPath());
            command.add("-log");
            command.add(getLogPath());
            command.add("-work");
            command.add(getWorkPath());
            File workingdir = new File(getJobPath());
            process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]), null, workingdir);
        }
        catch (IOException e)
        {
        	status = Status.failed;
        	message = e.getMessage();
        }
        catch (Exception ex)
        {
        	// Any other exception while building or starting the command also marks the job failed
        	// instead of propagating.
        	status = Status.failed;
        	message = ex.getMessage();
        }
		return process;
    }
    
    private boolean isWindows()
    {
        // The os.name property is checked on each call.
        return System.getProperty("os.name").toLowerCase().contains("windows");
    }
}
