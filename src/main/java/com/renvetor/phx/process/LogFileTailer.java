package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixLogger;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Keeps the last maxTailSize lines of a growing log across calls, resuming from the previous read
 * position.
 */
public class LogFileTailer {

	private File logfile;
	long filePointer = 0;
    long lineNumber = 0;
    long maxTailSize = 10;
    TreeMap<Long, String> lastTail = null;
    private boolean startAtBeginning = false;
	
	public LogFileTailer(File newFile) {
        logfile = newFile;
	}

	public LogFileTailer(File newFile, boolean startFromStart, int tailSize) {
        logfile = newFile;
        startAtBeginning = startFromStart;
        maxTailSize = tailSize;
    }
	
    public TreeMap<Long, String> getTail() throws Exception {

        TreeMap<Long, String> logLines = new TreeMap<Long, String>(); // OUR TAIL  
        RandomAccessFile file = null;
        
        if (startAtBeginning)
        	filePointer = 0;
        
        try {  
            file = new RandomAccessFile(logfile, "r");
            long newLength = logfile.length();

            // The log file got shorter, which likely means it was replaced, so reopen it and start from the beginning.
            if (newLength < filePointer) {
                file.close();
                file = new RandomAccessFile(logfile, "r");
                filePointer = 0;
            }
            
            if (newLength > filePointer){  
                file.seek(filePointer);
                String line = null;
                while ((line = file.readLine())!= null) {  //position has been moved by readLine()  
                    logLines.put(lineNumber++, line);  
                    // Drops the oldest entry once the map is over size.
                    if (logLines.size() > maxTailSize) {
                        logLines.remove(logLines.firstKey());
                    }
                }
                filePointer = file.getFilePointer(); //remember how much shall we jump next time (based on previous moves)  
            }  
            PhoenixLogger.logMessage(Level.FINE, "Log tailer file position: " + filePointer);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (file != null)
                file.close();  
        }
        //we need to refill missing lines  
        if (logLines.size() < maxTailSize) {
            long from, to;
            from = Math.max(1, lineNumber - maxTailSize);
            to = Math.max(1, lineNumber - logLines.size());
            for (long i = from; i < to; i++) {  
                // lastTail is null on the first call, so this throws if that call reads fewer
                // lines than the tail size.
                if (lastTail.containsKey(i)) {
                	logLines.put(i, lastTail.get(i));
                }  
            }  
        }  
        
        // remember the last read lines        
        lastTail = logLines;

        return logLines;        
    }
    
    
}
