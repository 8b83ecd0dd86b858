package com.renvetor.phx;

import com.renvetor.util.TextEscapeBean;

public class PhoenixMessage {
	public static final String XML_HEADER_TAG = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
		
	//Elements and attributes
	public final static String ROOT_ELEMENT = "phoenixMessage"; 
	/**
	 * The same jobId name is also used on the cancel, getLog and processLogMessages elements.
	 */
	public final static String ROOT_JOBID_ATTRIBUTE = "jobId";
	public final static String ROOT_PROCESSTYPE_ATTRIBUTE = "processType";
	public final static String REQUEST_ELEMENT = "request"; 
	public final static String REQUEST_COMMAND_ATTRIBUTE = "command";
	public final static String REQUEST_EXECUTABLE_ATTRIBUTE = "executable";
	public final static String REQUEST_USER_ATTRIBUTE = "user";
	public final static String REQUEST_USER_MACHINE_ATTRIBUTE = "userMachine";
	public final static String REQUEST_JPS_MACHINE_ATTRIBUTE = "jpsMachine";
	public final static String RESPONSE_ELEMENT = "response"; 
	public final static String RESPONSE_STATUS_ATTRIBUTE = "status";
	public final static String RESPONSE_LOG_REQUESTED_ATTRIBUTE = "logRequested";
	public final static String RESPONSE_CONSOLE_REQUESTED_ATTRIBUTE = "consoleRequested";
	public final static String RESPONSE_MACHINE_ATTRIBUTE = "processMachine";
	public static final String STATUS_MESSAGE_ELEMENT = "statusMessage"; 
	public static final String FILE_ELEMENT = "file"; 
	public final static String FILE_NAME_ATTRIBUTE = "fileName";
	public final static String FILE_SUBDIR_ATTRIBUTE = "subDir";
	public final static String FILE_TYPE_ATTRIBUTE = "fileType";
	public final static String FILE_PATH_ATTRIBUTE = "path";
	public static final String PROCESSHANDLER_ELEMENT = "processHandler"; 
	public final static String PROCESSHANDLER_TYPE_ATTRIBUTE = "type";
	public final static String CANCEL_ELEMENT = "cancel"; 
	public final static String CANCEL_JOBID_ATTRIBUTE = "jobId";
	public final static String GETLOG_ELEMENT = "getLog"; 
	public final static String GETLOG_JOBID_ATTRIBUTE = "jobId";
	public final static String GETLOG_MAXLINES_ATTRIBUTE = "maxLines";
	public final static String PROCESS_LOG_MESSAGES_ELEMENT = "processLogMessages"; 
	public final static String PROCESS_LOG_JOBID_ATTRIBUTE = "jobId";
	public final static String PROCESS_LOG_FILE_ATTRIBUTE = "logFile";
	public final static String LOG_LINE_ELEMENT = "logLine";
	public final static String SHORTCUT_RULES_ELEMENT = "shortcutRules";
	public final static String SHORTCUT_RULE_ELEMENT = "shortcutRule"; 
	public final static String SHORTCUT_RULETYPE_ATTRIBUTE = "ruleType";
	public final static String SHORTCUT_RULE_ATTRIBUTE = "rule";

	/**
	 * These end a start tag left open by getStartElement(element): > when element text or children
	 * follow, /> when the element is empty.
	 */
	public static final String CLOSE_ELEMENT = ">";
	public static final String CLOSE_EMPTY_ELEMENT = "/>";
	
	//Enums
	public enum Command {execute, cancel, status, ping, results, setstatus, getjob, returnjob, 
		getcancellations, delete, setlog};
	
	public enum Status {submitted, waiting, processing, complete, failed, outputAvailable, cancelled, cancelling, waitingtocancel, nojobs, ImHere};
	
	public enum Priority {high, normal, low};
	
	/**
	 * includeFileName is the only type that vetoes a shortcut in BaseProcessor.isShortcutFile;
	 * each other type counts as an exclude.
	 */
	public enum ShortcutRuleType {includeFileName, excludeFileName, fileSize};
	
	public static String getStartElement(String element, boolean open)
	{
		String startElement = "<" + element;
		if (open)
			startElement += " ";
		else
			startElement += CLOSE_ELEMENT;
		
		return startElement;
	}
	
	/**
	 * Defaults to the open form, the one used before attributes.
	 */
	public static String getStartElement(String element)
	{
		return getStartElement(element, true);
	}
	
	public static String getEndElement(String element)
	{
		return "</" + element + ">";
	}
	
	/**
	 * The trailing space lets attributes be chained straight up to the closing >, as in
	 * fileName="a.txt" followed by more. The value goes through TextEscapeBean.htmlEscape before
	 * it is quoted.
	 */
	public static String getAttributeString(String attribute, String value)
	{
		return attribute + "=\"" + TextEscapeBean.htmlEscape(value) + "\" ";
	}
	
}
