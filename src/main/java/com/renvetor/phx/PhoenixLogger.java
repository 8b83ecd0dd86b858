/*
 * Holds one process-wide logger that writes both to a log file, appending in SimpleFormatter
 * format, and to the console. CreateLogger builds it and swaps it into the static slot, and
 * getLogger and logMessage reach it from anywhere. Until CreateLogger has run, getLogger returns
 * null and logMessage does nothing.
 */
package com.renvetor.phx;

import java.io.File;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class PhoenixLogger extends Logger
{
	public static String LOG_SUFFIX = ".log";
	private static PhoenixLogger logger = null;
	
	/**
	 * If opening the file handler fails, the error is printed and neither handler is added, so the
	 * logger exists but has no handlers of its own.
	 */
	public PhoenixLogger(String name, File logfile) {
		super(name, null);
		FileHandler fh;
		try{
			fh = new FileHandler(logfile.getAbsolutePath(), true);
	        fh.setFormatter(new SimpleFormatter());
	        addHandler(fh);
	        Handler consoleHandler = new ConsoleHandler();
	        addHandler(consoleHandler);
		}
		catch(Exception ex){
			System.out.println("PhoenixLogger: " + ex.getMessage());
		}
	}
	public static PhoenixLogger getLogger(){
		return logger;
	}
	public static PhoenixLogger CreateLogger(String name, File logfile, Level logLevel){
		// the logger it replaces lets go of its log file
		if (logger != null)
			for (Handler handler : logger.getHandlers())
				handler.close();
		logger = new PhoenixLogger(name, logfile);
		logger.setLevel(logLevel);
		return logger;
	}
	/**
	 * A no-op before CreateLogger, so callers need not check for a logger.
	 */
	public static void logMessage(Level logLevel, String message) {
		if (logger != null)
			logger.log(logLevel, message);
	}
}
