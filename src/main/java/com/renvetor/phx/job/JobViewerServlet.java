/*
 * Serves the job viewer pages: GET and POST requests both go to a DisplayHandler, which writes the
 * HTML response. Initialization stores two settings in static fields shared by every instance and
 * read through the static accessors: whether admin security is on, and where the admin-users file
 * sits under the web application's root.
 */
package com.renvetor.phx.job;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JobViewerServlet extends HttpServlet {

  private static final String DOC_TYPE = null;

  public static final String PARAM_SHOW_JOBS = "showjobs";
  public static final String PARAM_SHOW_LOGS = "showlogs";

  private static String adminUserPath = null;
  private static boolean enableAdminSecurity = false;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    // Only the exact, case-sensitive value "true" turns security on; without the parameter the
    // static flag keeps its current value, false unless an earlier init changed it.
    String enableSecurity = config.getInitParameter("enableAdminSecurity");
    if (enableSecurity != null) {
      enableAdminSecurity = enableSecurity.equals("true");
    }

    String pathParam = config.getInitParameter("adminUserPath");
    if (pathParam == null) {
      // Get path for adminusers file relative to container
      adminUserPath = getServletContext().getRealPath("/");
    } else {
      // The parameter is taken relative to the deployed application's root, and any backslashes in
      // the joined path become forward slashes.
      adminUserPath = getServletContext().getRealPath("/");
      adminUserPath += "/" + pathParam;
      adminUserPath = adminUserPath.replace('\\', '/');
    }
  }

  /**
   * Returns null when no path has been set or the file cannot be opened, after printing the error
   * message; the caller owns a returned stream and must close it.
   */
  public static FileInputStream getAdminUserStream() {
    FileInputStream inputStream = null;

    try {
      if (adminUserPath != null) {
        inputStream = new FileInputStream(adminUserPath);
      }
    } catch (FileNotFoundException e) {
      System.out.println(e.getMessage());
    }

    return inputStream;
  }

  public static String getAdminUserPath() {
    return adminUserPath;
  }

  public static boolean IsAdminSecurityEnabled() {
    return enableAdminSecurity;
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    if (null != DOC_TYPE) {
      out.println(DOC_TYPE);
    }

    // The handler writes the page itself. Any exception it raises is printed and rethrown as a
    // ServletException, and in that case the writer is not closed here.
    DisplayHandler dh = new DisplayHandler(request, response);

    try {
      dh.processRequest();
    } catch (Exception e) {
      System.out.println(e.getMessage());
      throw new ServletException(e);
    }
    out.close();
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    try {
      // POST requests are answered exactly as GET requests are.
      this.doGet(request, response);
    } catch (Exception e) {
      System.out.println(e.getMessage());
      throw e;
    }
  }
}
