package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixMessage;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

import org.w3c.dom.Document;

/**
 * Runs an NLME job by rewriting its batch file and running it through cmd.exe. A bootstrap batch
 * file is rerun with a fresh seed until out.txt has content.
 */
public class NlmeProcessor extends BaseProcessor {
    
    private final String NLME_SUBDIR = "NLME";
    private final String BOOTSTRAP_FLAG = "/boot";
    private final String COV_SRCH_STEPWISE_FLAG = "/cstep";
    private final String COV_SRCH_SHOTGUN_FLAG = "/cshot";
    private boolean tryMultiple = false;
    private boolean isCovariateSearch = false;
    private int seedValue;


    /**
     * The batch file is rewritten on disk before it is started, and the rewrite also sets
     * tryMultiple, so these calls must keep this order.
     */
    public Process processJob(Document d) throws Exception {
        parseDocument(d);
        replaceExecutionPath(new File(this.getJobPath() + executable));
        startProcess();
        if (tryMultiple) performMultiTries();
        
        return this.process;
    }

    @Override
    protected String getTempSubDir() {
        return NLME_SUBDIR;
    }


    private void replaceExecutionPath(File f) throws IOException {
		String text = getFileContents(f);
		String newText = text;
		// Get special strings if they exist to detect special cases
		if (text.indexOf(BOOTSTRAP_FLAG) > 0){ // if ends with "/boot {number}
			tryMultiple = true;
			int beginIndex = text.indexOf(BOOTSTRAP_FLAG) + BOOTSTRAP_FLAG.length();
			// the seed is the word after the flag, wherever the line ends
			seedValue = new Scanner(text.substring(beginIndex)).nextInt();
		} else if (text.indexOf(COV_SRCH_SHOTGUN_FLAG) > 0) //possible edge case (search string may occurr elsewhere in the file)
			isCovariateSearch = true;
		else if (text.indexOf(COV_SRCH_STEPWISE_FLAG) > 0) // May have to check that it occurrs at the end
			isCovariateSearch = true;
		// Call normal replacement logic
		String basePath = null;
		String workingFolder = null;
		// The base path is the text between the first two double quotes in the batch file.
		int firstDoubleQuote = text.indexOf("\"");
		basePath = text.substring(firstDoubleQuote +1, text.indexOf("\"", firstDoubleQuote + 1));
		File jobPath = new File(this.getJobPath());
		workingFolder = jobPath.getCanonicalPath();
		// Replace every occurrence of the quoted base path with the job's working folder; the search
		// goes on after each working folder put in, which may itself hold the base path
		boolean basePathFound = basePath.length() > 0;
		int searchFrom = 0;
		while (basePathFound) {	
			int basePathIndex = newText.indexOf(basePath, searchFrom);
			newText = newText.substring(0, basePathIndex) + workingFolder
					+ newText.substring(basePathIndex + basePath.length());
			searchFrom = basePathIndex + workingFolder.length();
			if (newText.indexOf(basePath, searchFrom) < 0) basePathFound = false;
		}
		writeFile(f, newText);
	}
    
    private Process startProcess() {
    	try {
            // /q turns command echo off, and /c makes cmd.exe exit when the batch file ends, so
            // waitFor returns once the batch is done.
            String[] cmd = {"cmd.exe", "/q", "/c", executable};
            File workingDir = new File(this.getJobPath());
            process = Runtime.getRuntime().exec(cmd, null, workingDir);
            // the output is read away, so that a full pipe cannot stop the batch
            new ProcessHandler(process.getInputStream(), "Input").start();
            new ProcessHandler(process.getErrorStream(), "Error").start();
    	} catch (IOException e) {
            this.status = PhoenixMessage.Status.failed;
            this.message = e.getMessage();
        }
        return process;
    }
    
    /**
     * Blocks until a final status is set, with at most five runs. Any nonzero exit fails at once.
     * With seed 100 the runs use 100 to 104, and a fifth run that exits 0 without output counts as
     * failed.
     */
    private void performMultiTries() throws IOException{
    	boolean isFinished = false;
    	for (int i=1; !isFinished; i++){
    		try {
    			process.waitFor();
    		} catch (InterruptedException e) {
    			// the runner tracks the process from here
    			Thread.currentThread().interrupt();
    			break;
    		}
    		if (process.exitValue() == 0 && (i != 5 || gotOutput())){ // success
    			if (gotOutput()) {
    				isFinished = true;
    				status = PhoenixMessage.Status.complete;
    			}
    			else {
        			// try again
        			replaceSeed();
        			startProcess();
    			}
    		}
    		else {
    			isFinished = true;
    			status = PhoenixMessage.Status.failed;
    		}
    	}
    }
    
    private boolean gotOutput(){
    	// getJobPath is joined without a separator, so it must end with one. An empty out.txt
    	// counts as no output.
    	String out = getFileContents(new File(this.getJobPath() + "out.txt"));
    	return (out.length() > 0);
    }
    
    private void replaceSeed() throws IOException {
    	File f = new File(this.getJobPath() + executable);
    	String text = getFileContents(f);
    	int flagIndex = text.indexOf(BOOTSTRAP_FLAG);
    	// Finds the seed digits after the flag. The number may grow in length, e.g. "/boot 99"
    	// becomes "/boot 100".
    	int seedStart = text.indexOf("" + seedValue, flagIndex);
    	int seedEnd = seedStart + ("" + seedValue).length();
    	seedValue++;
    	String newText = text.substring(0, seedStart) + seedValue + text.substring(seedEnd);
    	this.writeFile(f, newText);
    }
}
