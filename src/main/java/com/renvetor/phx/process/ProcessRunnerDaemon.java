/*
 * Adapts the Commons Daemon lifecycle to one ProcessRunnerThread. init redirects standard error to
 * a file in the working directory and creates the thread. start starts it, and stop and destroy
 * call done on it. The calls must come in daemon order, since start does nothing until init has
 * set the field.
 */
package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Level;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;

public class ProcessRunnerDaemon implements Daemon {

	// The process runner thread
	private ProcessRunnerThread processRunnerThread = null;

	// Create the daemon instance.
	public ProcessRunnerDaemon(){

		System.out.println("ProcessRunnerDaemon: instance " + this.hashCode() + " created");
	}

	/**
	 * Prints to standard output only if the collector finalizes the instance; the JVM gives no
	 * promise of when or whether that happens.
	 */
	protected void finalize()
	{
		System.out.println("ProcessRunnerDaemon: instance " + this.hashCode() + " garbage collected");
	}

	@Override
	public void destroy() {

		PhoenixLogger.logMessage(Level.INFO, "ProcessRunnerDaemon: destroy");
		// The check covers a destroy before init or after an earlier destroy; clearing the field
		// makes any later start or stop do nothing.
		if (processRunnerThread != null)
		{
			processRunnerThread.done();
			processRunnerThread = null;
		}

		PhoenixLogger.logMessage(Level.INFO, "ProcessRunnerDaemon: instance " + this.hashCode() + " destroy");
	}

	@Override
	public void init(DaemonContext context) throws Exception {

		PhoenixLogger.logMessage(Level.INFO, "Init ProcessRunnerDaemon");

		// redirect standard error to a file.
		System.setErr(new PrintStream(new FileOutputStream(new File("ProcessRunnerDaemon.err")), true));

		PhoenixLogger.logMessage(Level.INFO, "ProcessRunnerDaemon: instance " + this.hashCode() + " init");
		System.out.println("ProcessRunnerDaemon: instance " + this.hashCode() + " init");

		processRunnerThread = new ProcessRunnerThread();

		PhoenixLogger.logMessage(Level.INFO, "ProcessRunnerDaemon: init done");
		System.out.println("ProcessRunnerDaemon: init done");
	}

	@Override
	public void start() {
		PhoenixLogger.logMessage(Level.INFO, "ProcessRunnerDaemon: starting");
		System.out.println("ProcessRunnerDaemon: starting");

		// Skipped when init failed before creating the thread or destroy already cleared it.
		if (processRunnerThread != null)
			processRunnerThread.start();
	}

	@Override
	public void stop() throws IOException, InterruptedException 
	{
		PhoenixLogger.logMessage(Level.INFO, "ProcessRunnerDaemon: stopping");
		if (processRunnerThread != null)
		{
			// Unlike destroy, stop keeps the reference, so a later destroy calls done on the same
			// thread again.
			processRunnerThread.done();
			System.out.println("ProcessRunnerDaemon: stopped");			
		}
	}
}
