/*
 * Runs an R script. It first checks that the configured executable exists, then parses the job
 * document, then starts the executable in batch mode in the job folder. The extra args, the script
 * name and the PHOENIX.LOG output file are passed as separate arguments.
 */
package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixMessage.Status;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

public class RProcessor extends BaseProcessor
{
    public static String PARAM_EXECUTABLE = "executablepath";
    public static String PARAM_ARGS = "args";
    public static String RCOMMANDLOG = "PHOENIX.LOG";
    private final String SUBDIR = "R";

	/**
	 * Only creates an instance; nothing is run.
	 */
	public static void main(String[] args) 
	{
		RProcessor proc = new RProcessor();
		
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
	
    private Process startProcess()
    {
        try
        {
        	/* Exec uses the command split into arguments -   For R this will look like: 
        	   C:\Program Files\R\R-2.13.2\bin\x64\Rterm.exe CMD BATCH --no-save --no-restore fm_error_level_8.txt output/level8.log PHOENIX.LOG */
        	String cmd = "CMD BATCH  " + getArgs();
        	// The executable path stays one argument, spaces and all; the args are split on
        	// whitespace.
        	List<String> command = splitCommand(cmd);
        	// For example, executablepath "C:\R\Rterm.exe", args "--no-save" and script "a.R" give
        	// [C:\R\Rterm.exe, CMD, BATCH, --no-save, a.R, PHOENIX.LOG].
        	command.add(0, getExecutablePath());
        	command.add(executable);
        	command.add(RCOMMANDLOG);
            File workingdir = new File(getJobPath());
            process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]), null, workingdir);
        }
        catch (IOException e)
        {
        	// A launch failure is recorded in status and message instead of being thrown.
        	status = Status.failed;
        	message = e.getMessage();
        }
		return process;
    }

    /**
     * StringTokenizer splits on spaces, tabs and line breaks and drops empty tokens, so the
     * doubled space after BATCH adds nothing. Quotes are not treated specially.
     */
    private static List<String> splitCommand(String line)
    {
    	List<String> parts = new ArrayList<String>();
    	StringTokenizer st = new StringTokenizer(line);
    	while (st.hasMoreTokens())
    	{
    		parts.add(st.nextToken());
    	}
    	return parts;
    }
}
