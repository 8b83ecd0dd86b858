/*
 * Base for job processors. parseDocument reads a job message, unpacks its base64 gzip file
 * payloads into a per-job folder and snapshots that folder's file names and timestamps; the
 * subclass's processJob then does the work. createReturnJobXml builds a returnjob message that
 * carries back only the files that are new or changed since the snapshot, each either embedded or
 * as a shortcut path reference chosen by the shortcut rules. getJobPath is the shared anchor: it
 * derives and creates the job folder from outputFolder, or else the temp dir plus getTempSubDir(),
 * and the job id, so id must be set before any file work. A failed status yields a setstatus
 * message instead, and setStatusOnQueue can post the same message to the queue server.
 */
package com.renvetor.phx.process;

import com.renvetor.phx.PhoenixLogger;
import com.renvetor.phx.PhoenixMessage;
import com.renvetor.phx.PhoenixMessage.Command;
import com.renvetor.phx.PhoenixMessage.ShortcutRuleType;
import com.renvetor.phx.PhoenixMessage.Status;
import com.renvetor.util.Base64;
import com.renvetor.util.GZip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseProcessor implements IProcessor
{
	protected String id;
	protected String processType;
	protected Command command;
	protected String executable;
	protected Status status;
	protected String message;
	protected Process process;
	protected LogFileTailer logTailer = null;
	/**
	 * This is the root for job folders; when it is null, getJobPath uses java.io.tmpdir plus
	 * getTempSubDir().
	 */
	protected String outputFolder = null;
	/**
	 * When set, shortcut paths are reported under this share name instead of as local canonical
	 * paths.
	 */
	protected String outputShareName = null;
	/**
	 * These are filled from the job message by parseDocument and read by isShortcutFile.
	 */
	protected ArrayList<ShortcutRule> shortcutRules = new ArrayList<ShortcutRule>();
	/**
	 * Maps file name to last-modified time in the job folder, captured right after the input files
	 * are written; getDirectoryDiff compares against it.
	 */
	protected HashMap<String, Long> inputFiles = new HashMap<String, Long>();
	protected Server queueServer;
	protected HashMap<String, String> parameters = new HashMap<String, String>();
	
	public void setServer(Server newServer)
	{
		queueServer = newServer;
	}
	
	public abstract Process processJob(Document jobXml) throws Exception;
	/**
	 * This is the folder name under java.io.tmpdir that getJobPath uses when outputFolder is null.
	 */
	protected abstract String getTempSubDir();
	
	public Process getProcess()
	{
		return process;
	}
	
	public void setStatus(Status statusIn)
	{
		status = statusIn;
	}
	
	public void setOutputFolder(String folder)
	{
		outputFolder = folder;		
	}
	
	public void setOutputShareName(String shareName)
	{
		outputShareName = shareName;
	}
	
	public String getJobId()
	{
		return id;
	}
	
	public String getProcessType()
	{
		return processType;
	}
	
	public LogFileTailer getLogFileTailer()
	{
		return logTailer;
	}
	
	public void setLogFileTailer(LogFileTailer tailer)
	{
		logTailer = tailer;
	}
	
	public File createReturnJobXml() throws Exception
	{
		FileOutputStream fs = null;
		PrintWriter pw = null;
		File returnJobFile;
		try
		{			
			//Create the request file
			returnJobFile = File.createTempFile("request", ".xml", new File(getJobPath()));
			fs = new FileOutputStream(returnJobFile);
			pw = new PrintWriter(fs);

			//If the process failed, create the setstatus call to set the status
			if (status == Status.failed)
				pw.print(createSetStatusXML());
			//otherwise create the returnjob call by default
			else
			{
				// Only the returnjob branch writes the XML header, since createSetStatusXML's
				// output has none. The order is root, request, files, then the closing tags.
				pw.print(PhoenixMessage.XML_HEADER_TAG);
				//Write the header elements
				writePhoenixMessageElement(pw);
				//Write the request elements
				writeRequestElement(pw);
				//Write the file elements
				writeFileElements(returnJobFile, pw);
				//Close the returnjob call						
				writeEndElements(pw);
			}
		}
		finally
		{
			// Close errors are swallowed. If createTempFile failed, pw and fs are still null, the
			// failed close is caught here, and the original exception propagates.
			try
			{
				pw.close();
			}
			catch(Exception ex)
			{
			}
			
			try
			{
				fs.close();
			}
			catch(Exception ex)
			{
			}
		}			
		return returnJobFile;
	}
	
	/**
	 * Leaves the root element open; writeEndElements closes it.
	 */
	protected void writePhoenixMessageElement(PrintWriter pw)
	{
		pw.print(PhoenixMessage.getStartElement(PhoenixMessage.ROOT_ELEMENT));
		pw.print(PhoenixMessage.getAttributeString(PhoenixMessage.ROOT_JOBID_ATTRIBUTE, id));
		pw.print(PhoenixMessage.getAttributeString(PhoenixMessage.ROOT_PROCESSTYPE_ATTRIBUTE, processType));
		pw.print(PhoenixMessage.CLOSE_ELEMENT);		
	}

	/**
	 * Always reports status complete and the local host name as processMachine; createReturnJobXml
	 * calls it only for jobs whose status is not failed.
	 */
	protected void writeRequestElement(PrintWriter pw) throws UnknownHostException
	{
		pw.print(PhoenixMessage.getStartElement(PhoenixMessage.REQUEST_ELEMENT));
		pw.print(PhoenixMessage.getAttributeString(PhoenixMessage.REQUEST_COMMAND_ATTRIBUTE, Command.returnjob.name()));
		pw.print(PhoenixMessage.getAttributeString(PhoenixMessage.RESPONSE_STATUS_ATTRIBUTE, Status.complete.name()));
		pw.print(PhoenixMessage.getAttributeString(PhoenixMessage.RESPONSE_MACHINE_ATTRIBUTE, InetAddress.getLocalHost().getHostName()));
		pw.print(PhoenixMessage.CLOSE_ELEMENT);
	}
	
	protected void writeFileElements(File returnJobFile, PrintWriter pw) throws IOException
	{
		File directory = new File(getJobPath());
		PhoenixLogger.logMessage(Level.INFO, "Getting files from folder: " + directory.getAbsolutePath());
		// Only files new or changed since the input snapshot are considered. The shortcut test
		// runs before the executable filter, so a matching .exe is still sent as a shortcut
		// reference.
		for(File file : getDirectoryDiff())
		{
			//Do not write directories or the return job file itself
			if (!file.isDirectory() && !returnJobFile.getAbsolutePath().equals(file.getAbsolutePath()))
			{
				if (isShortcutFile(file))
				{
					pw.print(createShortcutFileElement(file));
				}
				else if (isFileToWrite(file))
				{
					pw.print(createFileElement(file));
				}
			}
		}
	}
	
	protected void writeEndElements(PrintWriter pw)
	{
		pw.print(PhoenixMessage.getEndElement(PhoenixMessage.REQUEST_ELEMENT));
		pw.print(PhoenixMessage.getEndElement(PhoenixMessage.ROOT_ELEMENT));		
	}
	
	protected void parseDocument(Document jobXml) throws Exception
	{
		// Only the first phoenixMessage and first request elements are used, and the message must
		// contain both or the getAttribute calls fail.
		Element phxMessageElement = (Element)jobXml.getElementsByTagName(PhoenixMessage.ROOT_ELEMENT).item(0);
		id = phxMessageElement.getAttribute(PhoenixMessage.ROOT_JOBID_ATTRIBUTE);
		processType = phxMessageElement.getAttribute(PhoenixMessage.ROOT_PROCESSTYPE_ATTRIBUTE);

		Element requestElement = (Element)phxMessageElement.getElementsByTagName(PhoenixMessage.REQUEST_ELEMENT).item(0);
		
		// valueOf throws IllegalArgumentException for any name not in Command, so an unknown
		// command aborts parsing before any files are written.
		command = Command.valueOf(requestElement.getAttribute(PhoenixMessage.REQUEST_COMMAND_ATTRIBUTE));
		
		executable = requestElement.getAttribute(PhoenixMessage.REQUEST_EXECUTABLE_ATTRIBUTE);
		
		//Make a directory for this job and write out all of the files in fileElements
		createJobFolder(requestElement.getElementsByTagName(PhoenixMessage.FILE_ELEMENT));
		// This has to run after createJobFolder so that the snapshot includes the unpacked inputs;
		// unchanged inputs are then not sent back in the return message.
		getInputFiles();
		
		//Parse the shortcut rules
		NodeList rulesNodeList = requestElement.getElementsByTagName(PhoenixMessage.SHORTCUT_RULES_ELEMENT);
		if (rulesNodeList != null && rulesNodeList.getLength() > 0)
		{
			Element rulesElement = (Element)rulesNodeList.item(0);
			NodeList ruleNodes = rulesElement.getElementsByTagName(PhoenixMessage.SHORTCUT_RULE_ELEMENT);
			for(int curRule = 0; curRule < ruleNodes.getLength(); curRule++)
			{
				if (ruleNodes.item(curRule).getNodeType() == Node.ELEMENT_NODE)
				{
					Element ruleElement = (Element)ruleNodes.item(curRule);
					// The rule type is parsed as strictly as the command, and only the first
					// shortcutRules element is read.
					ShortcutRuleType type = ShortcutRuleType.valueOf(ruleElement.getAttribute(PhoenixMessage.SHORTCUT_RULETYPE_ATTRIBUTE));
					String ruleText = ruleElement.getAttribute(PhoenixMessage.SHORTCUT_RULE_ATTRIBUTE);
					ShortcutRule rule = new ShortcutRule(type, ruleText);
					shortcutRules.add(rule);
				}
			}
		}
	}
	
	protected String createJobFolder(NodeList fileElements) throws Exception
	{
		String jobDir = getJobPath();
		
		for(int curFileElement = 0; curFileElement < fileElements.getLength(); curFileElement ++)
		{
			Node fileNode = fileElements.item(curFileElement);
			if (fileNode.getNodeType() == Node.ELEMENT_NODE)
			{
				Element fileElement = (Element)fileNode;
				String subDir = fileElement.getAttribute(PhoenixMessage.FILE_SUBDIR_ATTRIBUTE);
				String outputDir = "";
				if (subDir == null)
					outputDir = jobDir;
				else
				{
					// Canonical containment checks reject a subDir such as ../other before
					// anything is written. The full path is checked again because the file name
					// itself can contain .. too.
					if (!isInsideFolder(new File(jobDir), new File(jobDir + subDir)))
						throw new IOException("Sub folder is outside the job folder: " + subDir);
					outputDir = getSubDir(subDir);
				}
				String fullPath = outputDir + fileElement.getAttribute(PhoenixMessage.FILE_NAME_ATTRIBUTE);
				if (!isInsideFolder(new File(jobDir), new File(fullPath)))
					throw new IOException("File is outside the job folder: " + fullPath);
				// The element text is the base64 gzip payload.
				String fileContents = fileNode.getTextContent();
				writeEncodedFile(fullPath, fileContents);
			}
		}		
		return jobDir;
	}

	/**
	 * Compares canonical paths, so .. segments are resolved first. The separator-terminated prefix
	 * keeps /tmp/job1 from accepting /tmp/job10/a, and the base folder itself counts as inside.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	protected void writeEncodedFile(String fullPath, String fileContents) throws Exception
	{
		// Empty contents create no file at all, so an input element with no text leaves nothing on
		// disk.
		if (fileContents.length() > 0)
		{
			//The contents are base64 encoded gzip data
			GZip.decompress(Base64.decode(fileContents).stream, fullPath);
		}
	}
	
	/**
	 * A shortcut element carries only a path, with no contents. With outputFolder /data/out and
	 * share name S, the file /data/out/42/a.txt leaves the suffix /42/a.txt and becomes
	 * S/42/a.txt; the substring step requires the file to lie under outputFolder.
	 */
	protected String createShortcutFileElement(File file) throws IOException
	{
		StringBuilder builder = new StringBuilder();
		builder.append(PhoenixMessage.getStartElement(PhoenixMessage.FILE_ELEMENT));
		builder.append(PhoenixMessage.getAttributeString(PhoenixMessage.FILE_NAME_ATTRIBUTE, file.getName()));
		builder.append(PhoenixMessage.getAttributeString(PhoenixMessage.FILE_TYPE_ATTRIBUTE, "shortcut"));
		if (outputShareName == null)
			builder.append(PhoenixMessage.getAttributeString(PhoenixMessage.FILE_PATH_ATTRIBUTE, file.getCanonicalPath()));
		else
		{
			//Build the path relative to the share instead of the output folder
			String path = "";
			String root = new File(outputFolder).getCanonicalPath();
			String filePath = file.getCanonicalPath().substring(root.length());
			if (filePath.startsWith(File.separator))
				path = outputShareName + filePath;
			else
				path = outputShareName + File.separator + filePath;
			builder.append(PhoenixMessage.getAttributeString(PhoenixMessage.FILE_PATH_ATTRIBUTE, path));
		}
		builder.append(PhoenixMessage.CLOSE_EMPTY_ELEMENT);
		return builder.toString();
	}
	
	/**
	 * On any error no element is returned, so the message never holds an unfinished file
	 * element.
	 */
	protected String createFileElement(File file)
	{
		FileInputStream fs = null;
		InputStream compressedStream = null;
		StringBuilder builder = new StringBuilder();
		try
		{				
			PhoenixLogger.logMessage(Level.INFO, "CreateFileElement: " + file.getAbsolutePath());
			fs = new FileInputStream(file);
			
			// The start tag is closed with > so the encoded contents become element text.
			builder.append(PhoenixMessage.getStartElement(PhoenixMessage.FILE_ELEMENT));
			builder.append(PhoenixMessage.getAttributeString(PhoenixMessage.FILE_NAME_ATTRIBUTE, file.getName()));
			builder.append(PhoenixMessage.getAttributeString(PhoenixMessage.FILE_TYPE_ATTRIBUTE, "normal"));
			builder.append(PhoenixMessage.CLOSE_ELEMENT);
			
			//Compress the file contents and base64 encode them
			compressedStream = GZip.compress(fs);
			builder.append(Base64.encode(compressedStream, 0));
			
			builder.append(PhoenixMessage.getEndElement(PhoenixMessage.FILE_ELEMENT));
		}
		catch(Exception ex)
		{
			System.out.println(ex.getMessage());
			builder.setLength(0);
		}
		finally
		{
			try
			{
				if (compressedStream != null)
					compressedStream.close();
				fs.close();
			}
			catch(Exception ex)
			{}
		}
		
		return builder.toString();
	}

	/**
	 * Returns <base>/<id>/ and creates each level if it is missing. The trailing separator lets
	 * callers append names directly. mkdir makes one level per call, so the base's parent must
	 * already exist. Example: tmpdir /tmp, temp subdir x and id 42 give /tmp/x/42/.
	 */
	public String getJobPath()
	{
		String subDirName;
		String tempDirName;
		if (outputFolder == null)
		{
			tempDirName = System.getProperty("java.io.tmpdir");
			subDirName = tempDirName + File.separator + getTempSubDir() + File.separator;
		}
		else
		{
			subDirName = outputFolder + File.separator;
		}

		File tempDir = new File(subDirName);
		if (!tempDir.exists())
			tempDir.mkdir();
		String jobDirName = subDirName + id + File.separator;
		File jobDir = new File(jobDirName);
		if (!jobDir.exists())
			jobDir.mkdir();		
		return jobDirName;
	}
	
	/**
	 * Unlike getJobPath, this uses mkdirs, so subDir may be nested, like a/b.
	 */
	protected String getSubDir(String subDir)
	{
		String subDirName = getJobPath() + subDir + File.separator;
		File dir = new File(subDirName);
		if (!dir.exists())
			dir.mkdirs();
		return subDirName;
	}
		
	/**
	 * Reads line by line and rejoins the lines with the platform line separator, so line endings
	 * are normalised and the last line always ends with one. On a read error it returns what was
	 * read so far.
	 */
	protected String getFileContents(File file)
	{
		StringBuilder contents = new StringBuilder();
		String line = null;
		
		FileReader fr = null;
		BufferedReader br = null; 

		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			
			while((line = br.readLine()) != null){
				contents.append(line).append(System.getProperty("line.separator"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			try{
				br.close();
				fr.close();
			}
			catch(Exception ex){}
		}
		
		return contents.toString();
	}

	/**
	 * Overwrites any existing contents rather than appending.
	 */
	protected void writeFile(File file, String contents) throws IOException
	{
		FileOutputStream fs = new FileOutputStream(file, false);
		PrintWriter pw = new PrintWriter(fs);
		pw.print(contents);
		pw.flush();
		pw.close();
	}
	
	/**
	 * The process field is only set by subclasses, so this requires a job that has been started.
	 */
	protected void cancelProcess()
	{
		process.destroy();
	}
	
	/**
	 * Posts createSetStatusXML to queueServer, so setServer and a status must both be set first.
	 * BasicResponseHandler throws for HTTP status codes of 300 and above. A new client is created
	 * for each call and shut down in finally.
	 */
	protected void setStatusOnQueue() throws Exception
	{
		HttpClient httpClient = new DefaultHttpClient();
		String serverUrl = queueServer.getUrlString();
		HttpPost httpPost = new HttpPost(serverUrl);
		String setStatusXml = createSetStatusXML();
		StringEntity requestEntity = new StringEntity(setStatusXml);
		httpPost.setEntity(requestEntity);
		try
		{
			httpClient.execute(httpPost, new BasicResponseHandler());
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Produces a message with no XML header and a self-closed request element, for example
	 * <phoenixMessage jobId="42" ><request command="setstatus" status="failed"
	 * /></phoenixMessage>.
	 */
	protected String createSetStatusXML()
	{
		//Build the setstatus request
		StringBuffer requestXml = new StringBuffer();
		requestXml.append(PhoenixMessage.getStartElement(PhoenixMessage.ROOT_ELEMENT)).append(PhoenixMessage.getAttributeString(PhoenixMessage.ROOT_JOBID_ATTRIBUTE, id)).append(PhoenixMessage.CLOSE_ELEMENT);
		requestXml.append(PhoenixMessage.getStartElement(PhoenixMessage.REQUEST_ELEMENT)).append(PhoenixMessage.getAttributeString(PhoenixMessage.REQUEST_COMMAND_ATTRIBUTE, Command.setstatus.name()));
		requestXml.append(PhoenixMessage.getAttributeString(PhoenixMessage.RESPONSE_STATUS_ATTRIBUTE, status.toString()));
		requestXml.append(PhoenixMessage.CLOSE_EMPTY_ELEMENT);
		requestXml.append(PhoenixMessage.getEndElement(PhoenixMessage.ROOT_ELEMENT));

		return requestXml.toString();
	}
	
	/**
	 * The check ignores case, so names ending in .exe or .bat, such as RUN.BAT, are never
	 * embedded.
	 */
	protected boolean isFileToWrite(File file)
	{
		boolean isFileToWrite = false;
		String fileName = file.getName();
		
		if (!fileName.toLowerCase().endsWith(".exe") && !fileName.toLowerCase().endsWith(".bat"))
			isFileToWrite = true;

		return isFileToWrite;
	}
	
	/**
	 * Any matching rule that is not includeFileName marks the file as a candidate, but any
	 * matching include rule vetoes it, whatever the rule order. A file matching both a fileSize
	 * rule and an includeFileName rule is therefore not a shortcut, and with no rules nothing is.
	 */
	protected boolean isShortcutFile(File file)
	{
		boolean isInclude = false;
		boolean isExclude = false;
		
		for(ShortcutRule rule : shortcutRules)
		{
			if (rule.MatchesRule(file))
			{
				if (rule.getRuleType() == ShortcutRuleType.includeFileName)
					isInclude = true;
				else
					isExclude = true;
			}
		}
		
		return (isExclude && !isInclude);
	}
	
	/**
	 * A later value for the same name replaces the earlier one.
	 */
	public void setParameter(String name, String value)
	{
		if (parameters.containsKey(name))
			parameters.remove(name);
		
		parameters.put(name, value);
		
	}
	
	/**
	 * The default is 0; subclasses may override it.
	 */
	public int expectedExitValue()
	{
		return 0;
	}

	/**
	 * Records every top-level entry, directories included, by name and last-modified time.
	 * listFiles is not recursive, so the contents of subfolders are never snapshotted.
	 */
	private void getInputFiles()
	{
		File dir = new File(getJobPath());
		File[] inputFileArray = dir.listFiles();
		for(int curFile = 0; curFile < inputFileArray.length; curFile++)
			inputFiles.put(inputFileArray[curFile].getName(), inputFileArray[curFile].lastModified());
	}
	
	/**
	 * A file is listed if its name is missing from the snapshot or its timestamp differs. Files
	 * deleted since the snapshot are simply absent, and only the top level of the job folder is
	 * scanned.
	 */
	protected ArrayList<File> getDirectoryDiff()
	{
		ArrayList<File> outputFileList = new ArrayList<File>();
		File dir = new File(getJobPath());
		File[] outputFileArray = dir.listFiles();
		for(int curFile = 0; curFile < outputFileArray.length; curFile++)
		{
			boolean isChangedOrNewFile = false;
			File file = outputFileArray[curFile];
			//If the file was not in the array, or if the timestamps are different, need to add it
			if (!inputFiles.containsKey(file.getName()) 
					|| file.lastModified() != inputFiles.get(file.getName())
				)
				isChangedOrNewFile = true;
			
			if (isChangedOrNewFile)
				outputFileList.add(file);
		}
		
		return outputFileList;
	}
	
}
