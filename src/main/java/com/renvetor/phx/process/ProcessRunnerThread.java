/*
 * A background thread that creates one ProcessRunner on its first pass, then checks every 500 ms
 * until done() or an interrupt ends the loop, and then stops that runner.
 */
package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixLogger;

import java.util.logging.Level;

public class ProcessRunnerThread extends Thread
{
	ProcessRunner processRunner = null;
	/**
	 * volatile, so a done() call from another thread is seen by the loop in run.
	 */
	private volatile boolean threadDone = false;
	
	public ProcessRunnerThread()
	{
	}
	
	public void done()
	{
		threadDone = true;
	}
	
	public void run()
	{
		while (!threadDone)
		{
			if (processRunner == null)
			{
				PhoenixLogger.logMessage(Level.INFO, "ProcessRunnerThread: run");			
				processRunner = new ProcessRunner();
			}
			
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				PhoenixLogger.logMessage(Level.WARNING, "ProcessRunnerThread: " + e.getMessage());
				// An interrupt ends the loop the same way done() does.
				threadDone = true;
			}
		}
		
		// done() may come before the first pass has made a runner
		if (threadDone && processRunner != null)
		{
			PhoenixLogger.logMessage(Level.INFO, "ProcessRunnerThread: stop thread");
			processRunner.stop();
			processRunner = null;
		}
	}
}
