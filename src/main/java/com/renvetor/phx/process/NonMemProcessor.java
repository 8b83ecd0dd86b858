/*
 * Runs a NONMEM job as an external process whose settings come from a configuration parameter map.
 * processJob checks that the configured executable exists, parses the job document, then starts
 * the executable in the job folder with the control file name and a log file name as arguments.
 * Separate ProcessHandler threads drain its output and error streams. A failure to start is
 * recorded in status and message rather than thrown.
 */
package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixLogger;
import com.renvetor.phx.PhoenixMessage;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.w3c.dom.Document;

public class NonMemProcessor extends BaseProcessor {

    /**
     * Keys looked up in the parameters map; LOG_FILE is passed to the executable as its second
     * argument.
     */
    public static String PARAM_EXECUTABLE = "executablepath";
    public static String PARAM_ARGS = "args";
    public static String LOG_FILE = "Raw_Output";

    private final String SUBDIR = "NONMEM";

    /**
     * When non-null it overrides the base class job folder; only main sets it.
     */
    private String job_path = null;


    public static void main(String[] args) {
        try {
            NonMemProcessor nc = new NonMemProcessor();
            //Example Executable
            nc.executable = "CONTROL5";
            //Get parameters from the processor configuration
            boolean found = false;
            // Copies every parameter of each configuration entry whose class name matches this
            // class; if several match, later values overwrite earlier ones for the same key.
            for (ProcessorMeta p : ProcessRunner.getProcessors()) {
                String className = NonMemProcessor.class.getName();
                if (p.getClassName().equals(className)) {
                    found = true;
                    for (String key : p.getParameters().keySet())
                        nc.setParameter(key, p.getParameters().get(key));
                }
            }
            if (!found) {
                System.out.println("NonMem Processor configuration not found");
                return;
            }
            //Example Input folder
            nc.job_path = "c:\\NonMem";
            // A null result means the start failed, so status and message are printed instead of
            // waiting.
            Process p = nc.startProcess();
            if (p != null) {
                p.waitFor();
            } else {
                System.out.println("Status:" + nc.status.toString());
                System.out.println("Message:" + nc.message);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    
    /**
     * Fails if the executable parameter is absent or names no existing file; processJob runs this
     * before parsing the document, so a bad configuration stops the job early.
     */
    public void checkConfig() throws Exception {
        //validate config
        String executablePath = getExecutablePath();
        if (executablePath == null) {
            throw new Exception(String.format("Configuration parameter [%1$s] is not defined.", PARAM_EXECUTABLE));
        }
        File f = new File(executablePath);
        if (!f.exists()) {
            throw new Exception(String.format("Executable path [%1$s] defined for parameter [%2$s] not found.", executablePath, PARAM_EXECUTABLE));
        }
    }

    
    public String getJobPath() {
        if (this.job_path != null) {
            return this.job_path;
        }
        return super.getJobPath();
    }


    public Process processJob(Document d) throws Exception {
        PhoenixLogger.logMessage(Level.INFO, "NonMemProcessor.processJob start");
        checkConfig();
        parseDocument(d);
        startProcess();

        PhoenixLogger.logMessage(Level.INFO, "NonMemProcessor.processJob end");

        return this.process;
    }


    @Override
    protected String getTempSubDir() {
        return SUBDIR;
    }


    private String getExecutablePath() {
        if (parameters.containsKey(PARAM_EXECUTABLE)) {
            return parameters.get(PARAM_EXECUTABLE);
        }
        return null;
    }

    /**
     * An absent key yields an empty string rather than null.
     */
    private String getArgs() {
        if (parameters.containsKey(PARAM_ARGS)) {
            return parameters.get(PARAM_ARGS);
        }
        return "";
    }


    private Process startProcess() {
        try {

            PhoenixLogger.logMessage(Level.INFO, "NonMemProcessor.startProcess.  Executable path: " + getExecutablePath());

            // This string form is only logged; the array built below is what is passed to exec.
            String cmd = getExecutablePath() + " \"" + executable + "\" \"" + LOG_FILE + "\" > stdout.txt";
            
            PhoenixLogger.logMessage(Level.INFO, "Command:\n" + cmd);
            File workingDir = new File(this.getJobPath());
            // the executable path stays one argument, spaces and all
            String[] command = {getExecutablePath(), "\"" + executable + "\"", "\"" + LOG_FILE + "\"", ">", "stdout.txt"};
            process = Runtime.getRuntime().exec(command, null, workingDir);
            // the output is read away, so that a full pipe cannot stop the run
            new ProcessHandler(process.getInputStream(), "Input").start();
            new ProcessHandler(process.getErrorStream(), "Error").start();

        } catch (IOException e) {
            // On a start failure the error goes into status and message, and the method returns
            // whatever the process field already held.
            this.status = PhoenixMessage.Status.failed;
            this.message = e.getMessage();
        }
        return process;
    }
    
    // Exit value that marks a normal NONMEM run
    @Override
    public int expectedExitValue() {
    		return 1;
    }
}
