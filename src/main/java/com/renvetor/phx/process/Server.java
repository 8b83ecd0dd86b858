/*
 * Holds the settings for one job queue server and builds the URL of its queue servlet from its
 * scheme, host name, port and root path.
 */
package com.renvetor.phx.process;

public class Server 
{
	private final String QUEUE_SERVLET_NAME = "phoenixjob";

	private String name;
	private String port;
	private String root;
	/**
	 * Stored only; no unit is fixed here for the timeout or the poll interval.
	 */
	private int timeout;
	private boolean useSSL = false;
	private int pollInterval;
	
	public Server(String name, String port, String root, int pollInterval, int timeout, boolean useSSL)
	{
		this.name = name;
		this.port = port;
		this.root = root;
		this.timeout = timeout;
		this.useSSL = useSSL;
		this.pollInterval = pollInterval;
	}
	
	public String getName() 
	{
		return name;
	}
	
	public String getPort() 
	{
		return port;
	}
	
	public String getRoot() 
	{
		return root;
	}
	
	public int getTimeout() 
	{
		return timeout;
	}
	
	public boolean UseSSL()
	{
		return useSSL;
	}

	public int getPollInterval() 
	{
		return pollInterval;
	}

	public String getUrlString()
	{
		String url = "http://";
		if (useSSL)
		{
			url = "https://";
		}
		
		url += name + ":" + port + "/" + root + "/" + QUEUE_SERVLET_NAME; 

		return url;
		
	}	

}
