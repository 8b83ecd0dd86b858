/*
 * Runs a job by clearing the loose files in the job folder, parsing the job document, and starting
 * the last .bat script found there. Windows runs the script through cmd.exe; other systems run the
 * matching .sh through sh. When results are written, the job folder is walked a limited number of
 * levels deep. Any entry that is not an input, or whose timestamp differs from the recorded
 * input's, is collected. XML elements are written for shortcut files and for the collected plain
 * files.
 */
package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixLogger;
import com.renvetor.phx.PhoenixMessage.Status;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.w3c.dom.Document;

public class PsnProcessor extends BaseProcessor 
{
	/**
	 * The script's output is appended to this file, named relative to the working directory.
	 */
	public static String LOGFILE = "PsN_LOG.txt";
	private final String PSN_SUBDIR = "psn";
	private HashMap<File, Boolean> resultingFiles = new HashMap<File, Boolean>();
	/**
	 * Levels of subfolders searched below the job folder when no parameter gives a count.
	 */
	private final int defaultNumberOfDirectoriesToRecurse = 2;  
	
	public static String PARAM_WORKINGDIR = "workingDirectory";
	public static String PARAM_NUMBEROFSUBDIRECTORIESTOSEARCH = "numberOfSubDirectoryLevelsToSearchForOutput";
	
    public Process processJob(Document document) throws Exception
    {
    	// Order matters: loose files are deleted first, then the document is parsed, then the
    	// script is started. The returned process is the field that startProcess sets only when a
    	// .bat file exists.
    	cleanRootWorkingDirectory();
    	
    	parseDocument(document);
	    startProcess();	    	
    	
    	return process;    	
    }
    
    private void cleanRootWorkingDirectory()
    {
    	File currentFolder;
    	File[] files;
    	int len;
    	
    	currentFolder = new File(getJobPath());
    	files = currentFolder.listFiles();
    	
    	len = files.length;
    	
        for (int i = 0; i < len; i++)
        {
        	// Only plain files are removed; subfolders and their contents stay.
        	if (files[i].isFile())
        	{
        		try
        		{
        			// If a file cannot be deleted it stays, and the loop goes on.
        			files[i].delete();
        		}
        		catch(Exception e) 
        		{
        			// Cannot delete the file
        		}
        	}
        }
    }
    
	protected String getTempSubDir()
	{
		return this.PSN_SUBDIR;
	}	
	
	public String getJobPath()
	{
		String jobPath = null;
		
		if (parameters.containsKey(PARAM_WORKINGDIR))
		{
			// A configured working directory overrides the inherited path and gets a trailing
			// separator.
			jobPath = parameters.get(PARAM_WORKINGDIR) + File.separator;
		}
		else
		{
			jobPath = super.getJobPath();
		}

		return jobPath;
	}
		
	@Override
	protected void writeFileElements(File executable, PrintWriter xmlWriter) throws IOException
	{
		File currentFolder;
		int subDirectoryLevels;
		
		currentFolder = new File(getJobPath());
		PhoenixLogger.logMessage(Level.INFO, "Getting files from folder: " + currentFolder.getAbsolutePath());		
		
		subDirectoryLevels = defaultNumberOfDirectoriesToRecurse;
		// Cleared on each call, so entries from an earlier job are not written again.
		resultingFiles = new HashMap<File, Boolean>();
		
		if (parameters.containsKey(PARAM_NUMBEROFSUBDIRECTORIESTOSEARCH))
		{
			// A value that is not an integer throws NumberFormatException out of this method.
			subDirectoryLevels = Integer.parseInt(parameters.get(PARAM_NUMBEROFSUBDIRECTORIESTOSEARCH));
		}
		
		// With 2 levels, the job folder is listed at level 2, its subfolders at 1 and theirs at 0.
		// Their children would get -1 and return, so the job folder and two levels below it are
		// searched.
		getDirectoryDiffWithSubdirectories(currentFolder, subDirectoryLevels);
		
		for (File file : resultingFiles.keySet())
		{
			// The script itself is never written back.
			if (!executable.getAbsolutePath().equals(file.getAbsolutePath()))
			{
				// A shortcut file is written as a shortcut element even if it is a folder. Other
				// entries are written only if they are not folders (map value false) and pass
				// isFileToWrite.
				if (isShortcutFile(file))
				{
					xmlWriter.print(createShortcutFileElement(file));					
				}				
				else if (!resultingFiles.get(file) && isFileToWrite(file))
					{
					xmlWriter.print(createFileElement(file));
					}
			}			
		}
	}
	
	/**
	 * Adds to resultingFiles each entry that is new, or whose lastModified differs from the
	 * input's. The value is whether the entry is a folder. Unchanged input folders are not
	 * searched.
	 */
	protected void getDirectoryDiffWithSubdirectories(File currentFolder, int subFolderLevel)
	{
		File[] files;
		List<File> childFolders;
		int len;
		
		files = currentFolder.listFiles();
		
		len = files.length;
		
		// An empty folder ends the search here before the level is checked.
		if (len == 0)
		{
			return;
		}
		
		if (subFolderLevel < 0)
		{
			return;
		}
		
		childFolders = new ArrayList<File>();
		
        for (File file : files)
        {
    		// inputFiles is keyed by bare name, so a file in a subfolder is compared with any
    		// input of the same name.
    		if (inputFiles.containsKey(file.getName()))
    		{    		
    			if (file.lastModified() != inputFiles.get(file.getName()))
    			{
        			resultingFiles.put(file, file.isDirectory());
        			
        			if (file.isDirectory())
        			{
        				childFolders.add(file);
        			}
    			}
    		}
    		else
    		{
    			resultingFiles.put(file, file.isDirectory());
    			
    			if (file.isDirectory())
    			{
    				childFolders.add(file);
    			}
    		}
        }    
        
        len = childFolders.size();
        
        for (int i=0; i<len; i++)
        {
        	currentFolder = childFolders.get(i);
        	
        	getDirectoryDiffWithSubdirectories(currentFolder, subFolderLevel-1);
        }
	}
	
    private Process startProcess()
    {
        try
        {
            File workingdir = new File(getJobPath());
            
            File[] batchFiles = workingdir.listFiles(new FilenameFilter() 
            {
                public boolean accept(File dir, String name) 
                {
                    return name.toLowerCase().endsWith(".bat");
                }
            });
            
            // Sorted by path, so for run1.bat and run2.bat the second one is run.
            Arrays.sort(batchFiles);
            
            if (batchFiles.length > 0)
            {
            	// Run the last batch file in sorted order.
            	
                String cmd = batchFiles[batchFiles.length - 1].toString();
                String os = System.getProperty("os.name");
                String cmdLine = "";
                if (os.toLowerCase().contains("windows"))
                {
                    String osver = System.getProperty("os.version");
                    cmdLine = "cmd.exe /q /c " + cmd;
                    // An os.version starting with "5" runs the script in a new console and waits,
                    // without the log redirection. Other Windows versions append to LOGFILE.
                    if (!osver.startsWith("5"))
                    {
                        cmdLine += " >> " + LOGFILE;
                    }
                    else
                    {
                        cmdLine = "cmd.exe /c start /wait cmd /c " + cmd;
                    }
                }
                else
                {
                    cmdLine = "sh " + getLinuxScript(cmd);
                    cmdLine += " >> " + LOGFILE;
                }
                                
                // only cmd.exe reads the redirection in cmdLine; elsewhere the script's output is
                // appended to LOGFILE here
                if (os.toLowerCase().contains("windows"))
                    process = Runtime.getRuntime().exec(cmdLine, null, workingdir);
                else
                    process = new ProcessBuilder("sh", getLinuxScript(cmd)).directory(workingdir)
                            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(workingdir, LOGFILE))).start();
                
 		    	//init the input and error streams
    		    ProcessHandler input = new ProcessHandler(process.getInputStream(), "Input");
    	        // The process's output and error streams are each given to a ProcessHandler
    	        // thread, which is started at once.
    	        ProcessHandler error = new ProcessHandler(process.getErrorStream(), "Error");
    	        input.start();
    	        error.start();
            }
        }
        catch (IOException e)
        {
        	// A launch failure is recorded in status and message, and the process field is
        	// returned unchanged.
        	status = Status.failed;
        	message = e.getMessage();
        }
        
		return process;
    }
    
    private String getLinuxScript(String filepath)
    {
        // For example, a script "/jobs/run.bat" becomes "run.bat.sh", a bare name that the working
        // directory resolves.
        File f = new File(filepath + ".sh");
        String filename = f.getName();
        return filename;
    }
}
