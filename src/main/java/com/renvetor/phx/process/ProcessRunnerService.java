/*
 * A single shared instance runs the job processor. With the argument "start", or with no argument,
 * it creates a ProcessRunnerThread, starts it, then holds the calling thread in a loop of timed
 * waits until its stopped flag is set. When the loop ends, or an exception leaves it, the thread
 * is told to finish and is dropped. The argument "stop" sets that flag and wakes the waiting loop.
 * Any other argument does nothing.
 */
package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixLogger;

import java.util.logging.Level;

public class ProcessRunnerService 
{
	/**
	 * Created eagerly, so main always has an instance to act on.
	 */
	private static ProcessRunnerService processRunnerService = new ProcessRunnerService();
	private ProcessRunnerThread processRunnerThread = null;
	/**
	 * The loop in serviceStart keeps going while this is false; only serviceStop sets it to true.
	 */
	private boolean stopped = false;

	private ProcessRunnerService()
	{
	}
	
	private void init() throws Exception
	{
		PhoenixLogger.logMessage(Level.INFO, "Init ProcessRunnerService");

		PhoenixLogger.logMessage(Level.INFO, "ProcessRunnerService: instance " + this.hashCode() + " init");	
		
		processRunnerThread = new ProcessRunnerThread();
		PhoenixLogger.logMessage(Level.INFO, "ProcessRunnerService: init done");
	}
	
	private void start()
	{
		PhoenixLogger.logMessage(Level.INFO, "ProcessRunnerService: starting");

		if (processRunnerThread != null)
		{
			processRunnerThread.start();
		}
	}
		
	private void serviceStart() throws Exception
	{
        try
        {
        	stopped = false;

        	// init must come before start, because start only starts the thread when init has
        	// created it.
        	processRunnerService.init();
        	processRunnerService.start();
        	
        	PhoenixLogger.logMessage(Level.INFO, "Job Processor Service Started");

            // Spin while the service is running
            while (!stopped)
            {
                synchronized (this) 
                {
                    try 
                    {
                        // The 60-second timeout makes the loop check stopped again even if no
                        // notify arrives. Interrupts are ignored, so only the flag ends the loop.
                        wait(60000);
                    } 
                    catch (InterruptedException e) 
                    {
                    }
                }
            }
        }        
        finally
        {
			// This runs on exceptions too, so the runner thread is always told to finish once the
			// wait loop ends.
			if (processRunnerThread != null)
			{
				processRunnerThread.done();
		        processRunnerThread = null;
			}
        }
        
    	PhoenixLogger.logMessage(Level.INFO, "Job Processor Service Stopped");
	}

    private void serviceStop()
    {
    	// The flag is set before notify, so the woken waiter sees it and leaves the loop.
    	stopped = true;
        synchronized (this) 
        {
            this.notify();
        }
    }
    
	public static void main(String[] args) 
	{
		try
		{
			String command = "start";
			
			// The first argument chooses the command; "start" and "stop" match in any letter case.
			if (args.length > 0)
			{
				command = args[0];
			}
			
			if (command.equalsIgnoreCase("start"))
			{
				processRunnerService.serviceStart();
			}
			else
			{
				if (command.equalsIgnoreCase("stop"))
				{
					processRunnerService.serviceStop();
				}
			}
		}
		catch(Exception e)
		{
			PhoenixLogger.getLogger().log(Level.SEVERE, e.getMessage(), e);
		}
	}
}
