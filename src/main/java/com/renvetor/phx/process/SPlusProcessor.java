package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixMessage.Status;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

/**
 * Runs S-PLUS in /BATCH mode. It passes S_PROJ as the job folder and writes standard output and
 * errors to OUT_FILE and OUT_ERR_FILE in that folder.
 */
public class SPlusProcessor extends BaseProcessor
{
    public static String PARAM_EXECUTABLE = "executablepath";
    public static String PARAM_ARGS = "args";
    public static String PARAM_SWITCHES = "switches";
    public static String OUT_FILE = "log.log";
    public static String OUT_ERR_FILE = "errors.log";
    private String job_path = null;
    private final String SUBDIR = "SPlus";

	/**
	 * Manual test entry point. It copies the parameters of every configured processor whose class
	 * is this one, fixes the job path, and waits for the process to finish.
	 */
	public static void main(String[] args) 
	{
        try
        {
			SPlusProcessor proc = new SPlusProcessor();
	        proc.executable = "SIMPLE.S";
	        boolean found = false;

	        for(ProcessorMeta p : ProcessRunner.getProcessors())
	        {
	        	String classname = SPlusProcessor.class.getName();
	        	if (p.getClassName().equals(classname))
	        	{
	        		found = true;
	        		for (String key : p.getParameters().keySet())
	        		{
	        			String value = p.getParameters().get(key);
	        			proc.setParameter(key, value);
	        		}
	        	}
	        }
	        
	        if (!found)
	        {
	        	System.out.println("SPlus Processor configuration not found");
	        	return;
	        }
        	   
	        /* override the job path for testing */
	        proc.job_path = "c:\\projects\\RemoteProcessing\\SPlus";
        	
            Process process = proc.startProcess();
            if (process != null)
            {
                process.waitFor();
            }
            else
            {
            	System.out.println("Status:" + proc.status.toString());
            	System.out.println("Message:" + proc.message);
            }
        }
        catch (Exception ex)
        {
        	System.out.println(ex.getMessage());
        	ex.printStackTrace();
        }		
	}
		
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

	private String getSwitches()
	{
		String sw = "";
		if (parameters.containsKey(PARAM_SWITCHES))
		{
			sw = parameters.get(PARAM_SWITCHES);
		}
		return sw;
	}	

	/* Creates folders for preferences and historical data. */
	private void setupJobPath() throws IOException
	{
		// Create directories for preferences and historical data
		String dirPath = getJobPath() + File.separator + ".Data";
		File data = new File(dirPath);
	    if(!data.exists()) 
	    {
		    if(!data.mkdir())
		    {
		    	throw new IOException("Cannot create data folder. " + dirPath);
		    }
	    }

		dirPath = getJobPath() + File.separator + ".Prefs";
		File prefs = new File(dirPath);
	    if(!prefs.exists()) 
	    {
		    if(!prefs.mkdir())
		    {
		    	throw new IOException("Cannot create preferences folder. " + dirPath);
		    }
	    }
	}	
	
	/*
	 * S+ 
	 * S-PLUS_path is the installation path of S-PLUS, for example: C:\Program Files\S-PLUS
	 * S-PROJ="directory" This directory is the location of the S-PLUS preferences and data directories.
	 * The switches are:
	 * /BATCH /ESTATE /ILRIX n /IC /IP /IC /INO_STARTUP /NSW /NGRAPHICS /SGRAPHICS
	 * The arguments are:
	 * /class filename
	 * 		filename is the path to a custom classfile containing new S classes.
	 * 		S-PLUS ignores this argument when run in either Plus5 or Plus6 compatibility mode.
	 * dotsargs
	 * 		Optional additional arguments to be passed to S-PLUS.
	 * /in filename stdfiles
	 * 		filename is either "stdin" or the name of some file to process as input to
	 * 		S-PLUS.  stdfiles is the input, output, and error file to use.  If two stdfile
	 * 		names are given, they are used for output and error; if three file names are
	 * 		given, they are used for input, output, and error, respectively.
	 *      
Example:

"C:\Program Files (x86)\TIBCO\splus\8.1.0\cmd\Splus.exe" S_PROJ="c:\projects\RemoteProcessing\SPlus" /BATCH SIMPLE.S log.log errors.log

Command:
S-PLUS_path S-PROJ="directory" dotsargs switches /BATCH filename
S-PLUS_path /class filename S-PROJ="directory" dotsargs switches /BATCH filename
S-PLUS_path S-PROJ="directory" switches [ /BATCH stdfiles ] [/in filename stdfiles]

Command generated:
"C:\Program Files (x86)\TIBCO\splus\8.1.0\cmd\Splus.exe" S_PROJ="c:\projects\RemoteProcessing\SPlus" /BATCH patchR.S log.log errors.log
	 */		
	
    private Process startProcess()
    {
        try
        {
        	setupJobPath();
            // This string is only used for splitting and logging.
            String options = String.format("%1$s %2$s %3$s %4$s /BATCH",
					"\"" + getExecutablePath() + "\"",
            		"S_PROJ=\"" + getJobPath() + "\"",
            		getArgs(),
            		getSwitches()
            		);
            String cmd = String.format("%1$s %2$s %3$s %4$s",
            		options,
            		executable,
            		OUT_FILE,
            		OUT_ERR_FILE
            		);
            System.out.println("Command:");
            System.out.println(cmd);
            
            // The quoted program and S_PROJ tokens stay whole, so a path with spaces, such as
            // "C:\Program Files\...", is one argument; the args and switches are split on whitespace.
            List<String> command = splitCommand(String.format("%1$s %2$s /BATCH", getArgs(), getSwitches()));
            command.add(0, "S_PROJ=\"" + getJobPath() + "\"");
            command.add(0, "\"" + getExecutablePath() + "\"");
            command.add(executable);
            command.add(OUT_FILE);
            command.add(OUT_ERR_FILE);
            
            File workingdir = new File(getJobPath());
            process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]), null, workingdir);
        }
        catch (IOException e)
        {
        	status = Status.failed;
        	message = e.getMessage();
        }
		return process;
    }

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

	/**
	 * A job_path set by main overrides the base path. It has no trailing separator, while
	 * setupJobPath adds one of its own.
	 */
	public String getJobPath()
	{
		if (job_path != null)
		{
			return job_path;
		}
		else
		{
			return super.getJobPath();
		}
	}	

	/**
	 * The .Data and .Prefs folders created for S-PLUS are never written back as job results.
	 */
	protected boolean isFileToWrite(File file)
	{
		String name = file.getName().toLowerCase();
		if (name.equals(".data") || name.equals(".prefs"))
		{
			return false;
		}
		else
		{
			return super.isFileToWrite(file);
		}
	}	
}
