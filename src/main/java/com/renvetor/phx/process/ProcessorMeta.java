/*
 * Holds the settings for one processor: its name, class name and concurrency flag from the
 * constructor, an optional log name, output folder and share name (each null until set), and
 * string parameters looked up by key.
 */
package com.renvetor.phx.process;

import java.util.HashMap;

public class ProcessorMeta 
{
	private String name;
	private String className;
	private boolean executesConcurrently = false;
	private String logName = null;
	private String outputFolder = null;
	private String outputShareName = null;
	protected HashMap<String, String> parameters = new HashMap<String, String>();
	
	public ProcessorMeta(String name, String className, boolean executesConcurrently)
	{
		this.name = name;
		this.className = className;
		this.executesConcurrently = executesConcurrently;
	}
	
	public String getName() 
	{
		return name;
	}

	public String getClassName() 
	{
		return className;
	}		
	
	public String getLogName() 
	{
		return logName;
	}

	public void setLogName(String logName) 
	{
		this.logName = logName;
	}

	public String getOutputFolder() 
	{
		return outputFolder;
	}

	public void setOutputFolder(String outputFolder) 
	{
		this.outputFolder = outputFolder;
	}
	
	public String getOutputShareName() 
	{
		return outputShareName;
	}

	public void setOutputShareName(String outputShareName) 
	{
		this.outputShareName = outputShareName;
	}

	public void setParameter(String key, String value)
	{
		// A later value for the same key replaces the earlier one.
		if (parameters.containsKey(key))
		{
			parameters.remove(key);
		}
		parameters.put(key, value);
	}

	public HashMap<String, String> getParameters()
	{
		// Returns the map itself, so a caller's changes alter this object's parameters.
		return parameters;
	}	
	
	public boolean canExecuteConcurrently()
	{
		return executesConcurrently;
	}
}
