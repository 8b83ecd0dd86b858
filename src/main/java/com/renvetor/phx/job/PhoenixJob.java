/*
 * Handles one request of an XML job protocol: clients submit and poll jobs, and processing
 * machines fetch work, report status, return results and send logs. The constructor parses the
 * request, and ProcessRequest reads the jobId and command and acts on PhoenixJobServlet.jobs. That
 * table is shared by all requests and holds the object created when each job was submitted. Each
 * job's XML lives in its own directory under the system temp directory; it is written on
 * submission and overwritten by returned results. Replies collect in responseBuffer and are
 * written as UTF-8 at the end, except results, which are streamed from the job file.
 */
package com.renvetor.phx.job;

import com.renvetor.phx.PhoenixLogger;
import com.renvetor.phx.PhoenixMessage;
import com.renvetor.phx.PhoenixMessage.Command;
import com.renvetor.phx.PhoenixMessage.Priority;
import com.renvetor.phx.PhoenixMessage.Status;
import com.renvetor.util.TextEscapeBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PhoenixJob implements Comparable<PhoenixJob> {
  /**
   * Name of the file in each job's directory; it holds the submitted document, and later the
   * returned results that replace it.
   */
  private final String JOB_FILE = "job.xml";
  private final String TEMP_DIRECTORY = "PhoenixServer";
  /**
   * Number of chars copied per read when a results file is streamed.
   */
  private final int BUFFER_SIZE = 8192;

  private String id;
  private Document document;
  private Command command;
  /**
   * Writes to the HTTP response and is closed when ProcessRequest ends, so each instance answers
   * one request.
   */
  private OutputStreamWriter responseWriter;
  private Status status;
  /**
   * When non-null, it is sent HTML-escaped as the reply's statusMessage element.
   */
  private String message = null;
  private boolean debug = false;
  /**
   * Set on submission from the root element and compared with the handler types a processor offers
   * in getjob.
   */
  private String processType;
  private Priority priority = Priority.normal;
  private String clientAddress;
  private String clientMachineName;
  private String processorAddress;
  private String processorMachineName;
  /**
   * The machine sending the current request. On execute it becomes the client, on getjob the
   * processor, and it is compared with processor addresses when cancellations and log requests are
   * chosen.
   */
  private String requestAddress;
  private String requestMachineName;
  private String userName = null;
  private String userMachine = null;
  private String userAddress = null;
  private String jpsMachine = null;
  /**
   * Set only when execute is processed. The time getters and compareTo need it to be set.
   */
  private Date submitTime = null;
  private boolean logRequested = false;
  private ArrayList<String> logLines = null;
  private String logFileName = null;
  /**
   * Collects the reply text until the finally block of ProcessRequest sends it.
   */
  private StringBuffer responseBuffer = new StringBuffer("");

  public PhoenixJob(InputSource requestSource,
                    HttpServletResponse httpResponse,
                    String requestAddress,
                    String requestMachineName)
      throws IOException, SAXException {
    // The request is fully parsed before any other state is set, so a malformed document throws
    // SAXException out of the constructor.
    responseWriter = new OutputStreamWriter(httpResponse.getOutputStream(), StandardCharsets.UTF_8);
    DOMParser parser = new DOMParser();
    // Do not resolve external entities or DTDs from request documents
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    parser.parse(requestSource);
    document = parser.getDocument();
    this.requestAddress = requestAddress;
    this.requestMachineName = requestMachineName;
  }

  public String getJobId() {
    return this.id;
  }

  public String getProcessType() {
    return this.processType;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void setLogRequested(boolean value) {
    this.logRequested = value;
  }

  public ArrayList<String> getLogLines() {
    return logLines;
  }

  public void setLogLines(ArrayList<String> value) {
    this.logLines = value;
  }

  public void resetLog() {
    this.logLines = null;
  }

  public String getLogFileName() {
    return logFileName;
  }

  public void setLogFileName(String logFileName) {
    this.logFileName = logFileName;
  }

  public boolean isLogRequested() {
    return logRequested;
  }

  public Status getStatus() {
    // Each read of the status is logged at INFO level.
    PhoenixLogger.logMessage(Level.INFO, "GetStatus: " + this.status.toString());
    return this.status;
  }

  public void setStatus(Status status) {
    this.status = status;
    PhoenixLogger.logMessage(Level.INFO, "SetStatus: " + this.status.toString());
  }

  public void setMessage(String message) {
    this.message = message;
    PhoenixLogger.logMessage(Level.INFO, "SetMessage: " + this.message);
  }

  public void setProcessorInfo(String processorMachineName, String processorAddress) {
    this.processorMachineName = processorMachineName;
    this.processorAddress = processorAddress;
  }

  public String getProcessorAddress() {
    return processorAddress;
  }

  public String getProcessorMachineName() {
    return processorMachineName;
  }

  public String getClientAddress() {
    return clientAddress;
  }

  public String getClientMachineName() {
    return clientMachineName;
  }

  public String getUserName() {
    String userName = null;

    // A null or empty user name reads as "Not available"; the machine getters below follow the
    // same rule.
    if (this.userName == null || this.userName.length() == 0) {
      userName = "Not available";
    } else {
      userName = this.userName;
    }

    return userName;
  }

  public String getUserMachine() {
    String userMachine = null;

    if (this.userMachine == null || this.userMachine.length() == 0) {
      userMachine = "Not available";
    } else {
      userMachine = this.userMachine;
    }

    return userMachine;
  }

  public String getUserAddress() {
    return userAddress;
  }

  public String getJpsMachine() {
    String jpsMachine = null;

    if (this.jpsMachine == null || this.jpsMachine.length() == 0) {
      jpsMachine = "Not available";
    } else {
      jpsMachine = this.jpsMachine;
    }

    return jpsMachine;
  }

  public String getSubmitTime() {
    // Formats the submit time in the JVM's default time zone.
    SimpleDateFormat timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return timeStamp.format(submitTime);
  }

  public String getElapsedTime() {
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
    // The elapsed milliseconds are formatted as a time of day in GMT, so a span of 3,725,000 ms
    // reads "01:02:05".
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    long end = new Date().getTime();
    long start = submitTime.getTime();

    return dateFormat.format((end - start));
  }

  public Priority getPriority() {
    return priority;
  }

  public void setPriority(Priority priority) {
    this.priority = priority;
  }

  public void setPriority(String priorityName) {
    // The name must match a Priority constant exactly, or valueOf throws IllegalArgumentException.
    this.priority = Priority.valueOf(priorityName);
  }

  public void ProcessRequest() {

    try {

      // If the phoenixMessage or request element is missing, the cast-and-read fails with an
      // exception. The catch below turns that into a failed reply.
      Element root = (Element) document.getElementsByTagName("phoenixMessage").item(0);
      id = root.getAttribute("jobId");
      status = Status.submitted;

      // Determine the command and call appropriate method
      Element requestElement = (Element) root.getElementsByTagName("request").item(0);
      String commandString = requestElement.getAttribute("command");
      PhoenixLogger.logMessage(Level.INFO, commandString);
      // An unknown command name throws here and is also answered as a failure.
      command = Command.valueOf(commandString);
      if (command == Command.execute) {
    	// The arrival time breaks ties between jobs of equal priority.
    	submitTime = new Date();
        if (requestElement.getAttribute("user") != null) {
          userName = requestElement.getAttribute("user");
        }
        if (requestElement.getAttribute("userMachine") != null) {
        	userMachine = requestElement.getAttribute("userMachine");
            try {
              // Resolves the user's machine name through DNS to an IP address string.
              userAddress = InetAddress.getByName(userMachine).getHostAddress();
            } catch (UnknownHostException e) {
              // a machine name that does not resolve leaves the address unknown; the job is queued all the same
            }
        }
        if (requestElement.getAttribute("jpsMachine") != null) {
        	jpsMachine = requestElement.getAttribute("jpsMachine"); 
        }
        processType = root.getAttribute("processType");
        // The job is in the table before its file is written. If writing fails, it stays there
        // with status submitted, and getjob never hands it out because only waiting jobs qualify.
        PhoenixJobServlet.jobs.put(id, this);
        copyJobToTemp();
        this.clientAddress = requestAddress;
        this.clientMachineName = requestMachineName;
        this.status = Status.waiting;
        PhoenixJobServlet.jobs.put(id, this);
        writeResponseHeader();
        writeEndTags();
      } else if (command == Command.status) {
        // The stored job's status is reported under this request's id. An unknown id fails on the
        // null lookup and produces a failed reply.
        this.status = PhoenixJobServlet.jobs.get(id).getStatus();
        writeResponseHeader();
        writeEndTags();
      } else if (command == Command.results) {
        PhoenixJob job = PhoenixJobServlet.jobs.get(id);
        status = job.getStatus();
        // The results file is streamed straight to the response writer, and nothing goes into the
        // buffer, so the reply is the file content alone.
        returnCompletedJob(job);
      } else if (command == Command.cancel) {
        PhoenixJob job = PhoenixJobServlet.jobs.get(id);
        // No reply body is written; the buffer stays empty.
        cancelJob(job);
      } else if (command == Command.delete) {
        PhoenixJob job = PhoenixJobServlet.jobs.get(id);
        // Only complete jobs are removed. The status read afterwards is the removed job's last
        // status, complete.
        if (job.getStatus() == Status.complete) {
          deleteJob(job);
          status = job.getStatus();
          setMessage("Job " + id + " deleted.");
          writeResponseHeader();
          writeEndTags();
        }
      } else if (command == Command.setstatus) {
        PhoenixJob job = PhoenixJobServlet.jobs.get(id);
        String statusValue = requestElement.getAttribute("status");
        Status newStatus = Status.valueOf(statusValue);
        // A processor reporting cancelled causes the job's files and table entry to be removed; no
        // reply body is written.
        job.setStatus(newStatus);
        if (job.status == Status.cancelled)
          deleteJob(job);
      } else if (command == Command.getjob) {
        // See if there are any old cancellation that match the submiting machine
        if (areCancellationsWaiting()) {
          // A processor with cancellations waiting gets those, plus any log requests, in place of
          // a new job.
          writeResponseHeader();
          writeCancelElements();
          writeGetLogElements();
          writeEndTags();
        } else {
          // Get the process handler types offered by the requesting machine
          NodeList processorNodes = requestElement.getElementsByTagName("processHandler");
          ArrayList<String> handlers = new ArrayList<String>();
          for (int i = 0; i < processorNodes.getLength(); i++) {
            Node processorNode = processorNodes.item(i);
            // Only element nodes are read, so text and comment nodes among the handler elements
            // are skipped.
            if (processorNode.getNodeType() == Node.ELEMENT_NODE) {
              handlers.add(((Element) processorNode).getAttribute("type"));
            }
          }

          // Return an available job
          PhoenixJob job = getJobToProcess(handlers);
          if (job != null) {
            PhoenixLogger.logMessage(Level.INFO, "getjob: " + getJobId());
            // The chosen job is marked processing and records the caller as its processor; the
            // reply is the job file's text.
            job.status = Status.processing;
            job.setProcessorInfo(this.requestMachineName, this.requestAddress);
            PhoenixJobServlet.jobs.put(job.getJobId(), job);
            sendJobResponse(job.getJobId());
          } else if (waitingForLog()) {
            writeResponseHeader();
            writeGetLogElements();
            writeEndTags();

          } else {
            PhoenixLogger.logMessage(Level.INFO, "getJob: No jobs to process");
            sendEmptyResponse();
          }
        }
      } else if (command == Command.getcancellations) {
        // Sends the same cancel and getLog elements as above, without offering a job.
        writeResponseHeader();
        writeCancelElements();
        writeGetLogElements();
        writeEndTags();
      } else if (command == Command.returnjob) {
        PhoenixJob job = PhoenixJobServlet.jobs.get(id);
        // the results are in place before a client can see the job complete
        copyJobToTemp();
        // The stored object keeps its other fields; only its status changes, and no reply body is
        // written.
        job.status = Status.complete;
        PhoenixJobServlet.jobs.put(id, job);
      } else if (command == Command.setlog) {
        NodeList processLogNodes = requestElement.getElementsByTagName("processLogMessages");
        // One request can carry log messages for several jobs, each naming its job id and log
        // file. An unknown id fails the lookup and ends the loop with a failed reply, but entries
        // already handled stay applied.
        for (int i = 0; i < processLogNodes.getLength(); i++) {
          Node node = processLogNodes.item(i);
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element processLogNode = (Element) node;
            String jobIdValue = processLogNode.getAttribute("jobId");
            PhoenixJob job = PhoenixJobServlet.jobs.get(jobIdValue);
            job.setLogFileName(processLogNode.getAttribute("logFile"));
            setLogLines(job, processLogNode);
            PhoenixJobServlet.jobs.put(jobIdValue, job);
          }
        }
      } else if (command == Command.ping) {
        // Answers a ping with status ImHere and no job data.
        this.status = Status.ImHere;
        writeResponseHeader();
        writeEndTags();
      }

    } catch (Exception e) {
      this.status = Status.failed;
      // The exception message becomes the statusMessage. If it is null, as with a bare
      // NullPointerException, the failed reply has no message element.
      this.message = e.getMessage();
      PhoenixLogger.logMessage(Level.SEVERE, e.getMessage());
      // the client is told of the failure in place of what was written so far
      responseBuffer.setLength(0);
      writeResponseHeader();
      writeEndTags();
    } finally {
      try {
        // For results, the file was already written to the response writer and the buffer is
        // empty, so only the flush and close matter.
        responseWriter.write(responseBuffer.toString());
        responseWriter.flush();
        responseWriter.close();
      } catch (IOException e) {
        PhoenixLogger.logMessage(Level.SEVERE, e.getMessage());
        System.out.println(e.getMessage());
      }
    }
  }

  /**
   * Returns a sorted copy of the table's jobs. Every job in the table came through execute, which
   * sets submitTime before adding it, so compareTo can always fall back to times.
   */
  public static ArrayList<PhoenixJob> getSortedJobs() {
    Collection<PhoenixJob> jobs = PhoenixJobServlet.jobs.values();
    ArrayList<PhoenixJob> sortedJobs = new ArrayList<PhoenixJob>();
    for (PhoenixJob job : jobs) {
      sortedJobs.add(job);
    }
    Collections.sort(sortedJobs);
    return sortedJobs;
  }

  private void sendJobResponse(String jobId) throws IOException {
    PhoenixJob job = PhoenixJobServlet.jobs.get(jobId);
    // Reads the stored job file into the reply buffer as text.
    String jobPath = job.getJobPath() + JOB_FILE;
    File jobFile = new File(jobPath);
    try {
      writeResponse(getFileContents(jobFile));
    } catch (IOException e) {
      // a job whose file cannot be read is not left processing
      job.setStatus(Status.failed);
      throw e;
    }
  }

  /**
   * Picks the first waiting job in priority and submit-time order whose processType is among the
   * caller's handlers, or null. For example, with two matching waiting jobs of equal priority
   * submitted at 10:00 and 10:05, the 10:00 job is returned.
   */
  private PhoenixJob getJobToProcess(ArrayList<String> processHandlers) {
    PhoenixJob jobToProcess = null;
    for (PhoenixJob job : getSortedJobs()) {
      if (job.status == Status.waiting &&
          processHandlers.contains(job.processType)) {
        jobToProcess = job;
        break;
      }
    }

    return jobToProcess;
  }

  /**
   * Serializes this request's document into job.xml under this request's id, creating the
   * directories as needed and replacing any existing file.
   */
  private void copyJobToTemp() throws Exception {
    DOMSource domSource = new DOMSource(document);

    // This file is what the process handler will use to get the job.
    String jobFilePath = getJobPath() + JOB_FILE;
    File jobFile = new File(jobFilePath);
    StreamResult result = new StreamResult(jobFile);

    Transformer transformer = TransformerFactory.newInstance().newTransformer();

    transformer.transform(domSource, result);
  }

  private void returnCompletedJob(PhoenixJob job) throws Exception {
    String resultsPath = job.getJobPath() + JOB_FILE;
    File resultsFile = new File(resultsPath);
    // A missing results file throws FileNotFoundException, which ProcessRequest answers with a
    // failed reply.
    FileInputStream resultsFileStream = new FileInputStream(resultsFile);
    InputStreamReader inputReader = new InputStreamReader(resultsFileStream, StandardCharsets.UTF_8);
    writeResponse(inputReader);
  }

  public static void cancelJob(PhoenixJob job) {
    // If there is no processor address then this job can be deleted
    if (job.processorAddress == null)
      deleteJob(job);
    else {
      // The processor learns of the cancellation on its next getjob or getcancellations request.
      job.status = Status.waitingtocancel;
      PhoenixJobServlet.jobs.put(job.getJobId(), job);
    }
  }

  /**
   * Deletes the files in the job's directory and then the directory. The table entry is removed in
   * the finally block, so it goes even when the file cleanup throws.
   */
  public static void deleteJob(PhoenixJob job) {
    try {
      String tempJobPath = job.getJobPath();
      File tempJobDirectory = new File(tempJobPath);
      File[] tempFiles = tempJobDirectory.listFiles();
      for (File tempFile : tempFiles) {
        tempFile.delete();
      }
      tempJobDirectory.delete();
    } finally {
      PhoenixJobServlet.jobs.remove(job.id);
    }
  }

  private String getFileContents(File file) throws IOException {
    StringBuilder contents = new StringBuilder();
    BufferedReader input = null;
    FileReader fileReader = null;
    try {
      fileReader = new FileReader(file, StandardCharsets.UTF_8);
      input = new BufferedReader(fileReader);
      String line = null;

      // Lines are joined with the platform line separator, so the text always ends with one,
      // whatever line endings the file had.
      while ((line = input.readLine()) != null) {
        contents.append(line);
        contents.append(System.getProperty("line.separator"));
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        input.close();
        fileReader.close();
      } catch (Exception ex) {
      }
    }
    return contents.toString();
  }

  private String getJobPath() {
    // The path is <java.io.tmpdir>/PhoenixServer/<id>/. Each mkdir creates a single level, so the
    // system temp directory itself must exist.
    String tempDirPath = System.getProperty("java.io.tmpdir") + File.separator + TEMP_DIRECTORY + File.separator;
    File tempDirectory = new File(tempDirPath);
    if (!tempDirectory.exists())
      tempDirectory.mkdir();
    String jobDirPath = tempDirPath + id + File.separator;
    File jobDirectory = new File(jobDirPath);
    // An id that leads outside the base directory, such as "../other", canonicalizes elsewhere and
    // is refused with IllegalArgumentException, which ProcessRequest answers with a failed reply.
    if (!isInsideDirectory(tempDirectory, jobDirectory))
      throw new IllegalArgumentException("Invalid job id");
    if (!jobDirectory.exists())
      jobDirectory.mkdir();

    return jobDirPath;
  }

  private static boolean isInsideDirectory(File baseDirectory, File file) {
    try {
      // Canonical paths resolve "." and ".." segments and symbolic links before comparing.
      // Appending the separator keeps a sibling such as PhoenixServerX from counting as inside,
      // and a path that cannot be canonicalized counts as outside.
      String basePath = baseDirectory.getCanonicalPath();
      if (!basePath.endsWith(File.separator))
        basePath += File.separator;
      return file.getCanonicalPath().startsWith(basePath);
    } catch (IOException e) {
      return false;
    }
  }

  private void sendEmptyResponse() {
    // Send "nojobs" response
    id = null;
    setStatus(Status.nojobs);
    writeResponseHeader();
    writeEndTags();
  }

  /**
   * Opens the phoenixMessage and response elements and leaves them open for writeEndTags. The
   * status must be set before this is called, because its text is always written.
   */
  private void writeResponseHeader() {
    writeResponse("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
    writeResponse(PhoenixMessage.getStartElement("phoenixMessage"));
    if (this.id != null) {
      writeResponse(PhoenixMessage.getAttributeString("jobId", this.id));
    }
    writeResponse(">");
    writeResponse(PhoenixMessage.getStartElement("response"));
    writeResponse(PhoenixMessage.getAttributeString("status", this.status.toString()));
    writeResponse(">");
    if (message != null) {
      writeResponse(PhoenixMessage.getStartElement("statusMessage", false));
      writeResponse(escape(message));
      writeResponse(PhoenixMessage.getEndElement("statusMessage"));
    }
  }

  private void writeEndTags() {
    writeResponse(PhoenixMessage.getEndElement("response"));
    writeResponse(PhoenixMessage.getEndElement("phoenixMessage"));
  }

  private boolean areCancellationsWaiting() {
    boolean cancellationsWaiting = false;
    // Along the way, jobs waiting to cancel that have no processor are deleted. The result is true
    // if any of the remaining ones belong to the calling machine.
    for (PhoenixJob job : PhoenixJobServlet.jobs.values()) {
      if (job.status == Status.waitingtocancel) {
        String processorAddress = job.getProcessorAddress();
        if (processorAddress == null)
          deleteJob(job);
        else if (processorAddress.equals(requestAddress)) {
          cancellationsWaiting = true;
        }
      }
    }
    return cancellationsWaiting;
  }

  private boolean waitingForLog() {
    boolean isWaitingForLog = false;
    for (PhoenixJob job : PhoenixJobServlet.jobs.values()) {
      // True if any job this processor is running has a log requested.
      if (job.status == Status.processing &&
          job.isLogRequested() &&
          job.getProcessorAddress().equals(requestAddress)) {
        isWaitingForLog = true;
        break;
      }
    }
    return isWaitingForLog;

  }

  private void writeCancelElements() {
    for (PhoenixJob job : PhoenixJobServlet.jobs.values()) {
      if (job.status == Status.waitingtocancel) {
        String processorAddress = job.getProcessorAddress();
        if (processorAddress == null)
          deleteJob(job);
        else if (processorAddress.equals(requestAddress)) {
          writeResponse(PhoenixMessage.getStartElement("cancel"));
          writeResponse(PhoenixMessage.getAttributeString("jobId", job.id));
          writeResponse("/>");
          // Moving the job to cancelling keeps its cancel element from being sent again on later
          // polls.
          job.status = Status.cancelling;
        }
      }
    }
  }

  private void writeGetLogElements() {
    for (PhoenixJob job : PhoenixJobServlet.jobs.values()) {
      // The job's status and flag are not changed here, so the getLog element is repeated on each
      // poll while the job is processing with a log requested.
      if (job.status == Status.processing &&
          job.isLogRequested() &&
          job.getProcessorAddress().equals(requestAddress)) {
        writeResponse(PhoenixMessage.getStartElement("getLog"));
        writeResponse(PhoenixMessage.getAttributeString("jobId", job.id));
        writeResponse("/>");
      }
    }
  }

  private void setLogLines(PhoenixJob job, Element processLogElement) {
    ArrayList<String> lines = new ArrayList<String>();
    // Finds logLine elements at any depth under the message element and replaces the job's log
    // lines with their text, in document order.
    NodeList logLineNodes = processLogElement.getElementsByTagName("logLine");
    for (int i = 0; i < logLineNodes.getLength(); i++) {
      Node logLineNode = logLineNodes.item(i);
      if (logLineNode.getNodeType() == Node.ELEMENT_NODE) {
        lines.add(logLineNode.getTextContent());
      }
    }
    job.setLogLines(lines);
  }

  private void writeResponse(String line) {
    try {
      // Only adds to the buffer; the client sees nothing until ProcessRequest's finally block
      // writes it.
      responseBuffer.append(line);
    } catch (Exception e) {
      PhoenixLogger.logMessage(Level.SEVERE, e.getMessage());
      System.out.println(e.getMessage());
    }
  }

  private void writeResponse(InputStreamReader resultsFileStream) throws Exception {
    try {
      char[] buffer = new char[BUFFER_SIZE];
      int count = 0;
      // Chunks go straight to the response writer, bypassing the buffer. read returns -1 at the
      // end of the file, which stops the loop.
      while ((count = resultsFileStream.read(buffer, 0, BUFFER_SIZE)) > 0) {
        responseWriter.write(buffer, 0, count);
      }
    } finally {
      // The file reader is closed and the writer flushed even when a read or write fails.
      resultsFileStream.close();
      responseWriter.flush();
    }
  }

  private String escape(String value) {
    return TextEscapeBean.htmlEscape(value);
  }

  public int compareTo(PhoenixJob job) {
    // Orders by Priority declaration order, then by earlier submit time. Jobs equal in both
    // compare as 0.
    int result = this.priority.compareTo(job.priority);
    if (result == 0) {
      result = submitTime.compareTo(job.submitTime);
    }
    return result;
  }
}
