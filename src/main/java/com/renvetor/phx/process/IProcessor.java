/*
 * Contract a job runner uses for any processor: run a job from its XML message, expose the
 * Process, job id, type and folder, accept output location, server, status and parameters, and
 * produce the return job file.
 */
package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixMessage.Status;

import java.io.File;

import org.w3c.dom.Document;

public interface IProcessor
{
	Process processJob(Document jobXml) throws Exception;
	void setServer(Server server);
	File createReturnJobXml() throws Exception;
	Process getProcess();
	String getProcessType();
	void setStatus(Status statusIn);
	String getJobId();
	String getJobPath();
	void setOutputFolder(String folder);
	void setOutputShareName(String shareName);
	void setParameter(String name, String value);
	int expectedExitValue();
	LogFileTailer getLogFileTailer();
	void setLogFileTailer(LogFileTailer tailer);
}
