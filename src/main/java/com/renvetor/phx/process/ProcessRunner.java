package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixLogger;
import com.renvetor.phx.PhoenixMessage;
import com.renvetor.phx.PhoenixMessage.Command;
import com.renvetor.phx.PhoenixMessage.Status;
import com.renvetor.util.TextEscapeBean;

import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.logging.Level;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** A class that manages offline processes.
 * <br><br>
 * The ProcessRunner class contains properties and methods that manage offline
 * processing. A ProcessRunner will cycle waiting for work to be posted to
 * the Phoenix queue server. When a job is found, a delegate module will be
 * called to process the job. A single ProcessRunner may have multiple
 * processing modules working at the same time.
 */

public class ProcessRunner {


	/** Name of the log file */
	public static String LOGFILE="PhoenixProcessing";
	/** Name property to point to the jobprocessor home */
	public static String JOB_PROCESSOR_HOME="JobProcessorHome";
	/** Name of the configuration file */
	public static String SETTINGS_FILE = "serverConfig.xml";
	/** Name of the settings element */
	public static String SETTINGS_ELEMENT = "settings";
	/** Name of the log level attribute */
	public static String SETTINGS_LOGLEVEL_ATTRIBUTE = "logLevel";
	/** Name of the processors element */
	public static String PROCESSORS_ELEMENT = "processors";
	/** Name of the maxProcess attribute */
	public static String PROCESSORS_MAXPROCESSES_ATTRIBUTE = "maxProcesses";
	/** Name of the maxLogLines attribute */
	public static String PROCESSORS_MAXLOGLINES_ATTRIBUTE = "maxLogLines";
	/** Name of the processor element */
	public static String PROCESSOR_ELEMENT = "processor";
	/** Name of the name attribute */
	public static String PROCESSOR_NAME_ATTRIBUTE = "name";
	/** Name of the class attribute */
	public static String PROCESSOR_CLASS_ATTRIBUTE = "class";
	/** Name of the allow concurrent execution attribute */
	public static String PROCESSOR_ALLOWCONCURRENTEXECUTION_ATTRIBUTE = "allowConcurrentExecution";
	/** Name of the log file attribute */
	public static String PROCESSOR_LOG_FILE_ATTRIBUTE = "logFile";
	/** Name of the output folder attribute */
	public static String PROCESSOR_OUTPUT_FOLDER_ATTRIBUTE = "outputFolder";
	/** Name of the output share name attribute */
	public static String PROCESSOR_OUTPUT_SHARE_NAME_ATTRIBUTE = "outputShareName";
	/** Name of the parameter element */
	public static String PROCESSOR_PARAMETER_ELEMENT = "parameter";
	/** Name of the parameter name attribute */
	public static String PROCESSOR_PARAMETER_NAME_ATTRIBUTE = "name";
	/** Name of the parameter value attribute */
	public static String PROCESSOR_PARAMETER_VALUE_ATTRIBUTE = "value";
	/** Name of the server element */
	public static String SERVER_ELEMENT = "server";
	/** Name of the server name attribute */
	public static String SERVER_NAME_ATTRIBUTE = "name";
	/** Name of the server root attribute */
	public static String SERVER_ROOT_ATTRIBUTE = "root";
	/** Name of the server port attribute */
	public static String SERVER_PORT_ATTRIBUTE = "port";
	/** Name of the server SSL attribute */
	public static String SERVER_SSL_ATTRIBUTE = "useSSL";
	/** Name of the server timeout attribute */
	public static String SERVER_TIMEOUT_ATTRIBUTE = "timeout";
	/** Name of the server poll interval attribute */
	public static String SERVER_POLLINTERVAL_ATTRIBUTE = "pollInterval";

	/** Name of the value based boolean for "true" */
	public static String TRUE = "true";

	private int maxProcesses = 1;
	private int maxLogLines = 25;
	private ArrayList<ProcessorMeta> processors = null;
	private Server queueServer;
	private Map <String, IProcessor> currentProcesses = new HashMap<String, IProcessor>();

	private Timer timer;

	/** Constructor for the ProcessRunner class. */
	public ProcessRunner(){
		// initialize the process runner.
		try
		{
			// Settings are read before the timer starts because initTimer needs queueServer for
			// the poll interval; if reading fails, the catch below runs, no timer is created and
			// nothing is ever polled.
			getSettings();

			// initialize the thread.
			initTimer();
		}
		catch (Throwable err)
		{
			// Every failure, including a missing configuration file, is only printed and logged
			// here, so the constructor always returns normally even when the runner cannot work.
			System.out.println(err.getMessage());
			err.printStackTrace(System.out);
			// The logger is created while the queue server settings are read, so an error raised
			// before that point leaves getLogger() null and the failure reaches only standard
			// output.
			if (PhoenixLogger.getLogger() != null)
				PhoenixLogger.getLogger().log(Level.SEVERE, err.getMessage(),err);
		}
	}

	// Initialize the timer to wake the thread.
	private void initTimer() 
	{
		timer = new Timer();
		// The poll interval is in seconds and is multiplied in int arithmetic before being widened
		// to long, so 5 becomes 5000 ms, but a very large interval can overflow.
		long delay = queueServer.getPollInterval() * 1000; // convert seconds to milliseconds
		pollQueueTask task = new pollQueueTask();
		
		PhoenixLogger.logMessage(Level.INFO, "ProcessRunner: initTimer " + delay);

		// The first poll happens one full interval after start, then repeats every interval. One
		// Timer thread runs every poll, so polls never overlap and the poll task needs no locking.
		timer.scheduleAtFixedRate(task, delay, delay);
	}

	/** Returns the Queue server from a configuration file.
	 * 
	 * @return A Server instance.
	 * @throws SAXException
	 * @throws IOException
	 */
	public static Server getQueueServer() throws SAXException, IOException
	{
		// This overload parses SETTINGS_FILE relative to the working directory, while getSettings
		// uses the path under the processor home.
		DOMParser parser = new DOMParser();
		parser.parse(SETTINGS_FILE);

		return getQueueServer(parser.getDocument());
	}

	/** Returns the Queue server from a configuration file.
	 * 
	 * @param doc the configuration file to parse.
	 * @return A Server instance.
	 * @throws SAXException parsing error.
	 * @throws IOException read error.
	 */
	public static Server getQueueServer(Document doc) throws SAXException, IOException
	{
		// set up the log
		Element settingsNode = (Element)doc.getElementsByTagName(SETTINGS_ELEMENT).item(0);
		// Reading the queue server also creates the process-wide logger, so this must run before
		// any log call that is expected to reach the log file. An unknown level name makes
		// Level.parse throw IllegalArgumentException.
		Level logLevel = Level.parse(settingsNode.getAttribute(SETTINGS_LOGLEVEL_ATTRIBUTE));

		// createTempFile adds a unique part to the name, so each start writes a new log file in
		// the logs folder instead of appending to an old one.
		File outputFile = File.createTempFile(LOGFILE, PhoenixLogger.LOG_SUFFIX, new File(getLogPath()));
		PhoenixLogger.CreateLogger("PhoenixProcessor", outputFile, logLevel);

		PhoenixLogger.logMessage(Level.INFO, "Getting Settings");

		// get the server settings.
		Element serverNode = (Element)doc.getElementsByTagName(SERVER_ELEMENT).item(0);
		String name = serverNode.getAttribute(SERVER_NAME_ATTRIBUTE);
		String root = serverNode.getAttribute(SERVER_ROOT_ATTRIBUTE);
		String port = serverNode.getAttribute(SERVER_PORT_ATTRIBUTE);
		// The SSL flag is case sensitive: only the exact text "true" turns it on.
		boolean useSSL = serverNode.getAttribute(SERVER_SSL_ATTRIBUTE).equals(TRUE);
		// Timeout and poll interval must be integers; if the attribute is missing or not a number,
		// parseInt throws NumberFormatException.
		int timeout = Integer.parseInt(serverNode.getAttribute(SERVER_TIMEOUT_ATTRIBUTE));
		int pollInterval = Integer.parseInt(serverNode.getAttribute(SERVER_POLLINTERVAL_ATTRIBUTE));

		Server queueServer = new Server(name, port, root, pollInterval, timeout, useSSL);

		PhoenixLogger.logMessage(Level.INFO, "Queue Server: " + queueServer.getUrlString());	
		
		return queueServer;
	}

	/** Returns a list of processors
	 * 
	 * @return processors found in configuration file.
	 * @throws SAXException
	 * @throws IOException
	 */
	public static ArrayList<ProcessorMeta> getProcessors() throws SAXException, IOException
	{
		DOMParser parser = new DOMParser();
		parser.parse(SETTINGS_FILE);

		return getProcessors(parser.getDocument());
	}

	/** Returns a list of processors from a configuration file
	 * 
	 * @param doc configuration file
	 * @return list of processors found in the configuration file.
	 */
	public static ArrayList<ProcessorMeta> getProcessors(Document doc)
	{
		ArrayList<ProcessorMeta> processors = new ArrayList<ProcessorMeta>();
		
		// get the processors.
		Element processorListNode = (Element)doc.getElementsByTagName(PROCESSORS_ELEMENT).item(0);
		// getElementsByTagName also finds processor elements nested at any depth under processors,
		// not only direct children.
		NodeList processorNodes = processorListNode.getElementsByTagName(PROCESSOR_ELEMENT);
		for (int i = 0; i < processorNodes.getLength(); i++)
		{
			if (processorNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				Element processorNode = (Element)processorNodes.item(i);
				String name = processorNode.getAttribute(PROCESSOR_NAME_ATTRIBUTE);
				String className = processorNode.getAttribute(PROCESSOR_CLASS_ATTRIBUTE);
				String allowConcurrent = processorNode.getAttribute(PROCESSOR_ALLOWCONCURRENTEXECUTION_ATTRIBUTE);
				boolean allowConcurrentExecution = false;
				// allowConcurrentExecution defaults to false; any value other than "true", in any
				// case, also gives false.
				if (allowConcurrent!=null && allowConcurrent.length() > 0)
					allowConcurrentExecution = allowConcurrent.equalsIgnoreCase("true");

				ProcessorMeta meta = new ProcessorMeta(name, className, allowConcurrentExecution);

				// get log file.
				String logFileName = processorNode.getAttribute(PROCESSOR_LOG_FILE_ATTRIBUTE);
				if (logFileName!=null && logFileName.length() > 0)
					meta.setLogName(logFileName);

				// get output folder.
				String outputFolder = processorNode.getAttribute(PROCESSOR_OUTPUT_FOLDER_ATTRIBUTE);
				if (outputFolder!=null && outputFolder.length() > 0)
					meta.setOutputFolder(outputFolder);

				// get output share name.
				String outputShareName = processorNode.getAttribute(PROCESSOR_OUTPUT_SHARE_NAME_ATTRIBUTE);
				if (outputShareName!=null && outputShareName.length() > 0)
					meta.setOutputShareName(outputShareName);

				// get parameters
				NodeList parameterList = processorNode.getElementsByTagName(PROCESSOR_PARAMETER_ELEMENT);
				// A repeated parameter name goes to setParameter again, so the later value
				// probably replaces the earlier one.
				for (int j = 0; j < parameterList.getLength(); j++)
				{
					Element parameterNode = (Element)parameterList.item(j);
					String parameterName = parameterNode.getAttribute(PROCESSOR_PARAMETER_NAME_ATTRIBUTE);
					String parameterValue = parameterNode.getAttribute(PROCESSOR_PARAMETER_VALUE_ATTRIBUTE);

					meta.setParameter(parameterName, parameterValue);
				}

				processors.add(meta);

				PhoenixLogger.logMessage(Level.INFO, "Added processor: " + name);		

			}
		}

		return processors;
	}

	// Set up the processors.
	private void setupProcessors(Document doc)
	{
		// get the processors.
		Element processorListNode = (Element)doc.getElementsByTagName(PROCESSORS_ELEMENT).item(0);

		// maxProcesses and maxLogLines are both required here; either one missing makes parseInt
		// throw and stops the whole setup.
		maxProcesses = Integer.parseInt(processorListNode.getAttribute(PROCESSORS_MAXPROCESSES_ATTRIBUTE));
		maxLogLines = Integer.parseInt(processorListNode.getAttribute(PROCESSORS_MAXLOGLINES_ATTRIBUTE));

		processors = getProcessors(doc);
	}

	// Returns the log path.
	private static String getLogPath() throws IOException
	{
		// mkdir creates only the last folder, so the processor home itself must already exist.
		String path = getProcessorHome() + File.separator + "logs";
		File f = new File(path);
		if (!f.exists())
		{
			if (!f.mkdir())
				throw new IOException("Could not create log directory. " + path);
		}

		return path;
	}

	// Return the job processor home.
	private static String getProcessorHome()
	{
		// The JobProcessorHome system property takes priority; otherwise the working directory is
		// used.
		if (System.getProperty(JOB_PROCESSOR_HOME) != null)
			return System.getProperty(JOB_PROCESSOR_HOME);
		else
			return System.getProperty("user.dir");
	}

	private void getSettings() throws SAXException, IOException
	{
		PhoenixLogger.logMessage(Level.FINE, "Getting settings: begin");

		String settingsPath = getProcessorHome() + File.separatorChar + SETTINGS_FILE;
		if (new File(settingsPath).exists())
		{
			DOMParser parser = new DOMParser();
			parser.parse(settingsPath);

			Document doc = parser.getDocument();
			// getQueueServer must run first because it creates the logger that setupProcessors
			// logs to.
			queueServer = ProcessRunner.getQueueServer(doc);
			setupProcessors(doc);		
		}
		else
		{
			// throw an exception
			String errMessage = String.format("Configuration file [%1$s] not found.", settingsPath);
			throw new IOException(errMessage);
		}

		PhoenixLogger.logMessage(Level.FINE, "Getting settings: end");
	}

	public static void main(String[] args) 
	{
		new ProcessRunner();
	}

	public void stop()
	{
		timer.cancel();
	}

	private class pollQueueTask extends TimerTask
	{
		private File requestFile = null;
		private String requestJobId = null;
		
		public void run()
		{
			try
			{
				PhoenixLogger.logMessage(Level.FINE, "ProcessRunner: polling");
				HttpEntity requestXML = createRequestXML();	
				String responseText = sendRequest(requestXML);

				// An empty reply means there is nothing to do in this poll.
				if (responseText != null && responseText.length() > 0)
				{
					PhoenixLogger.logMessage(Level.FINE, "ProcessRunner: handling response.");
					handleResponse(responseText);	
				}

				PhoenixLogger.logMessage(Level.FINE, "ProcessRunner: done polling");
			}
			catch (Exception err)
			{
				// Catching here keeps one failed poll from ending the timer thread; an exception
				// thrown out of a TimerTask would cancel all later polls.
				PhoenixLogger.getLogger().log(Level.SEVERE,err.getMessage(),err);
				// a completion that was not posted is made again in the next poll
				if (requestFile != null)
					requestFile.delete();
			}
		}
		
		// Handle the response by starting a new job if there is one, or canceling
		// jobs and sending logs as requested.
		private void handleResponse(String responseText) throws Exception
		{
			// External entities and DTDs are turned off below so that no text sent by the server
			// can make the parser read outside files or URLs.
			CharArrayReader reader = new CharArrayReader(responseText.toCharArray());

			InputSource is = new InputSource(reader);
			DOMParser domParser = new DOMParser();
			// do not resolve external entities or DTDs from the server response.
			domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domParser.parse(is);
			Document doc = domParser.getDocument();

			Element phoenixMessageNode = (Element)doc.getElementsByTagName("phoenixMessage").item(0);
			String jobId = phoenixMessageNode.getAttribute("jobId");

			// A jobId on the message root means a new job. Without one, the reply can only hold
			// cancel and getLog instructions.
			if (jobId!= null && jobId.length() > 0)
			{
				// get the process meta data.
				String processType = phoenixMessageNode.getAttribute("processType");
				// If the processType is not configured, pm is null and the next line throws; the
				// poll catch only logs that.
				ProcessorMeta pm = getMetaForProcessType(processType);

				// create a new job.
				IProcessor processor = (IProcessor)ProcessRunner.class.getClassLoader().loadClass(pm.getClassName()).newInstance();
				// set up the processor.
				processor.setServer(queueServer);
				processor.setOutputFolder(pm.getOutputFolder());
				processor.setOutputShareName(pm.getOutputShareName());
				Iterator<String> it = pm.parameters.keySet().iterator();
				while (it.hasNext())
				{
					String key = it.next();
					processor.setParameter(key, pm.parameters.get(key));
				}

				// process the job; one that cannot start is reported failed.
				try
				{
					processor.processJob(doc);
				}
				catch (Exception err)
				{
					sendRequest(new StringEntity(createSetStatusXML(jobId, Status.failed)));
					throw err;
				}

				// add the processor to the list.
				currentProcesses.put(jobId, processor);
			}
			else
			{
				Element response = (Element)doc.getElementsByTagName("response").item(0);
				NodeList cancelNodes = response.getElementsByTagName("cancel");
				NodeList getLogs = response.getElementsByTagName("getLog");
				// handle cancellation;
				if (cancelNodes != null && cancelNodes.getLength() > 0)
				{
					for (int i = 0; i < cancelNodes.getLength(); i++)
					{
						Node node = cancelNodes.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE)
						{
							Element cancelNode = (Element)node;
							String cancelJobId = cancelNode.getAttribute("jobId");
							// The finally block reports the job as cancelled even when this runner
							// does not know the jobId or destroy fails.
							try
							{
								// cancel the job.
								IProcessor processor = currentProcesses.get(cancelJobId);
								if (processor !=null)
								{
									if (processor.getProcess() != null)
									{
										// the engine may run in a child of the started process
										processor.getProcess().descendants().forEach(ProcessHandle::destroy);
										processor.getProcess().destroy();
									}

									currentProcesses.remove(cancelJobId);
								}
							}
							finally
							{
								String requestXML = createSetStatusXML(cancelJobId, Status.cancelled);
								StringEntity requestEntity = new StringEntity(requestXML);
								// post that he was cancelled.
								sendRequest(requestEntity);
							}
						}
					}			
				}

				// handle log.
				if (getLogs != null && getLogs.getLength() > 0)
				{
					// Logs for all requested jobs go into one setlog request. Jobs that are no
					// longer tracked are skipped, so the request can be sent with no log entries.
					String requestXML = createLogXmlStart();
					for (int i = 0; i < getLogs.getLength(); i++)
					{
						Node node = getLogs.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element getLogNode = (Element)node;
							String getLogJobId = getLogNode.getAttribute("jobId");
							IProcessor processor = currentProcesses.get(getLogJobId);
							// the job may no longer be running.
							if (processor == null)
								continue;

							ProcessorMeta pm = getMetaForProcessType(processor.getProcessType());
							if (pm !=null)
							{
								// handle the log.
								requestXML += createLogXml(processor, pm.getLogName());
							}
						}
					}

					requestXML += createLogXmlEnd();
					StringEntity requestEntity = new StringEntity(requestXML);
					sendRequest(requestEntity);
				}
			}
		}

		// Return the processor meta for a process name.
		private ProcessorMeta getMetaForProcessType(String name)
		{
			ProcessorMeta pm = null;

			Iterator<ProcessorMeta> it = processors.iterator();
			while (it.hasNext())
			{
				ProcessorMeta test = it.next();
				if (test.getName().equals(name))
				{
					pm = test;
					break;
				}
			}

			return pm;
		}

		// Creates the request XML.
		private HttpEntity createRequestXML() throws Exception
		{
			PhoenixLogger.logMessage(Level.FINE, "ProcessRunner: begin createRequestXML.");

			HttpEntity requestEntity = null;
			requestFile = null;

			// check for any completed jobs.
			IProcessor completedProcess = getCompletedProcess();
			if (completedProcess == null)
			{
				// Nope, nothing completed, so look to see if we can do more work.
				StringBuffer requestXML = new StringBuffer();
				requestXML.append(PhoenixMessage.getStartElement("phoenixMessage", false));
				requestXML.append(PhoenixMessage.getStartElement("request"));

				// can we process more?
				boolean canProcess = currentProcesses.size() < maxProcesses;

				if (canProcess)
					requestXML.append(PhoenixMessage.getAttributeString("command", Command.getjob.toString()));
				else
					requestXML.append(PhoenixMessage.getAttributeString("command", Command.getcancellations.toString()));

				requestXML.append(">");

				// add the supported processors if we can process more work.
				if (canProcess)
				{
					Iterator<ProcessorMeta> it = processors.iterator();
					while (it.hasNext())
					{
						ProcessorMeta pm = it.next();

						boolean canProcessType = true;

						// A type that may not run concurrently is offered only while no job of
						// that type is running.
						if (!pm.canExecuteConcurrently())
						{
							Iterator<IProcessor> iterationIt = currentProcesses.values().iterator();
							while (iterationIt.hasNext())
							{
								IProcessor process = iterationIt.next();
								if (process.getProcessType().equals(pm.getName()))
									canProcessType = false;
							}
						}

						if (canProcessType) {
							requestXML.append(PhoenixMessage.getStartElement("processHandler"));
							requestXML.append(PhoenixMessage.getAttributeString("type", pm.getName()));
							requestXML.append("/>");
						}
					}
				}

				requestXML.append(PhoenixMessage.getEndElement("request"));
				requestXML.append(PhoenixMessage.getEndElement("phoenixMessage"));			

				// create the request entity.
				requestEntity = new StringEntity(requestXML.toString());
			}
			else
			{
				// create the job completion file.
				requestFile = completedProcess.createReturnJobXml();
				// After sendRequest posts this file it deletes it, and the createRequestXML call
				// in the next poll clears requestFile first.
				requestEntity = new FileEntity(requestFile, "text/xml");

				// the process leaves the process list once sendRequest has posted its completion.
				requestJobId = completedProcess.getJobId();
			}

			PhoenixLogger.logMessage(Level.FINE, "ProcessRunner: end createRequestXML.");

			return requestEntity;
		}

		// check for any completed processes.
		private IProcessor getCompletedProcess()
		{
			PhoenixLogger.logMessage(Level.FINE, "ProcessRunner: begin getCompletedProcess.");

			IProcessor completedProcessor = null;
			Iterator<IProcessor> it = currentProcesses.values().iterator();
			// Only one completed job is reported per poll; any other finished jobs are reported in
			// later polls.
			while (it.hasNext())
			{
				IProcessor processor = it.next();
				try
				{
					// exitValue throws IllegalThreadStateException while the process is still
					// running, so this works as a check that does not block.
					// A process that could not start has ended too: its processor already holds
					// the failed status.
					if (processor.getProcess() != null)
					{
						int exitValue = processor.getProcess().exitValue();
						processor.setStatus(exitValue == processor.expectedExitValue() ? Status.complete : Status.failed);
					}
					completedProcessor = processor;
					break;
				}
				catch (IllegalThreadStateException err)
				{
					// do nothing, the process is still running.
				}
			}

			PhoenixLogger.logMessage(Level.FINE, "ProcessRunner: end getCompletedProcess.");

			return completedProcessor;
		}

		// Creates the set status xml.
		private String createSetStatusXML(String jobId, Status status)
		{
			StringBuffer requestXML = new StringBuffer();
			requestXML.append(PhoenixMessage.getStartElement("phoenixMessage"));
			requestXML.append(PhoenixMessage.getAttributeString("jobId",jobId));
			requestXML.append(">");
			requestXML.append(PhoenixMessage.getStartElement("request"));		
			requestXML.append(PhoenixMessage.getAttributeString("command", Command.setstatus.toString()));
			requestXML.append(PhoenixMessage.getAttributeString("status", status.toString()));
			requestXML.append(">");
			requestXML.append(PhoenixMessage.getEndElement("request"));
			requestXML.append(PhoenixMessage.getEndElement("phoenixMessage"));
			
			return requestXML.toString();
		}
		
		// creates the log xml.
		private String createLogXmlStart()
		{
			StringBuffer logXml = new StringBuffer();

			logXml.append(PhoenixMessage.getStartElement("phoenixMessage"));
			logXml.append(">");
			logXml.append(PhoenixMessage.getStartElement("request"));
			logXml.append(PhoenixMessage.getAttributeString("command", Command.setlog.toString()));
			logXml.append(">");
			
			return logXml.toString();
		}
		
		// creates the log xml.
		private String createLogXmlEnd()
		{
			StringBuffer logXml = new StringBuffer();

			logXml.append(PhoenixMessage.getEndElement("request"));
			logXml.append(PhoenixMessage.getEndElement("phoenixMessage"));
			
			return logXml.toString();
		}

		// create the log.
		private String createLogXml(IProcessor processor, String logName)
		{
			StringBuffer logXml = new StringBuffer();

			logXml.append(PhoenixMessage.getStartElement("processLogMessages"));
			logXml.append(PhoenixMessage.getAttributeString("jobId",processor.getJobId()));
			logXml.append(PhoenixMessage.getAttributeString("logFile",logName));
			logXml.append(">");

			LogFileTailer lft = processor.getLogFileTailer();
			// The job path is joined directly to the log name, so getJobPath must end with a
			// separator.
			String logFileName = processor.getJobPath() + logName;
			File logFile = new File(logFileName);
			// A processor without its own tailer gets a new one for each request, limited to
			// maxLogLines lines.
			if (lft == null)
				lft = new LogFileTailer(logFile, false, maxLogLines);

			TreeMap<Long, String> log;
			try {
				log = lft.getTail();

				// got a log, so add it to the buffer.
				if (log != null)
				{
					Iterator<String> logIt = log.values().iterator();

					while (logIt.hasNext())
					{
						String line = logIt.next();
						logXml.append(PhoenixMessage.getStartElement("logLine", false));
						// Log text is escaped before it goes into the XML, so characters like <
						// and & in a log line cannot break the message.
						logXml.append(TextEscapeBean.htmlEscape(line));
						logXml.append(PhoenixMessage.getEndElement("logLine"));
					}
				}
			} catch (Exception err) {
				PhoenixLogger.logMessage(Level.WARNING, "Error getting log: " + err.getMessage());
			}
			finally {
				// The element is closed even when reading the log fails, so the surrounding XML
				// stays well formed.
				logXml.append(PhoenixMessage.getEndElement("processLogMessages"));
			}

			return logXml.toString();
		}

		// Sends a request
		private String sendRequest(HttpEntity requestEntity) throws Exception
		{
			PhoenixLogger.logMessage(Level.FINE, "ProcessRunner: begin sendRequest");
			// A new client is created for each request, so no connections are shared between
			// polls; it is shut down after the request.
			HttpClient client = new DefaultHttpClient();
			String url = queueServer.getUrlString();
			HttpPost httpPost = new HttpPost(url);

			httpPost.setEntity(requestEntity);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseText;
			try
			{
				responseText = client.execute(httpPost, responseHandler);
			}
			finally
			{
				client.getConnectionManager().shutdown();
			}

			// The completion file is deleted and its process dropped only after a successful post,
			// because execute throws first on an error reply.
			if (requestFile != null)
			{ 
				try {
					requestFile.delete();
				} catch (Exception err){}
				currentProcesses.remove(requestJobId);
			}				

			PhoenixLogger.logMessage(Level.FINE, "ProcessRunner: end sendRequest");			

			return responseText;
		}
	}
}
