/*
 * Keeps administrator name and password pairs in an XML file of user elements, each with a name
 * attribute and a Base64-encoded password attribute. Every call re-reads the file through
 * JobViewerServlet: getUserDoc parses it, GetAdminUsers decodes each entry into an AdminUser, and
 * getUser picks the first entry whose name matches ignoring case. IsValidPassword compares a plain
 * password with the decoded one. SetPassword loads the full list and then rewrites the whole file,
 * re-encoding every password and putting the new one in place of the matching user's.
 */
package com.renvetor.phx.job;

import com.renvetor.util.Base64;
import com.renvetor.util.TextEscapeBean;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AdminUser
{

	/**
	 * Matched ignoring case, but written back exactly as read; password holds the decoded text.
	 */
	private String				name	= null;
	private String				password	= null;


	// /////////////////////////////////////////////////////////////////
	// public constructors
	// /////////////////////////////////////////////////////////////////

	public AdminUser(String name, String password)
	{
		this.name = name;
		this.password = password;
	}

	// /////////////////////////////////////////////////////////////////
	// public methods
	// /////////////////////////////////////////////////////////////////

	public static boolean IsValidPassword(String name, String password) throws Exception
	{
		boolean rtn = false;
		// An unknown name gives null and so false; a null password also gives false, since
		// equals(null) is false.
		AdminUser user = getUser(name);
		if (user != null)
			rtn = user.password.equals(password);
		return rtn;
	}

	public static void SetPassword(String name, String password) throws Exception
	{
		PrintWriter out = null;
		// The list is read before the writer opens, because opening a PrintWriter on the file
		// truncates it and the list is then the only copy of the other users.
		ArrayList<AdminUser> userList = GetAdminUsers();
		AdminUser user = getUser(userList, name);
		// An unknown name leaves the file untouched; this method never adds a user.
		if (user != null)
		{
			try
			{
				out = new PrintWriter(JobViewerServlet.getAdminUserPath());
				out.println("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
				out.println("<AdminUsers>");
				for (AdminUser u : userList)
				{
					String pwToUse;
					// Same case-insensitive test as getUser, so "Admin" replaces the password of
					// entry "admin" while the stored name keeps its case.
					if (u.name.equalsIgnoreCase(name))
						pwToUse = Base64.encode(new ByteArrayInputStream(password.getBytes()), password.length());
					else
						pwToUse = Base64.encode(new ByteArrayInputStream(u.password.getBytes()), u.password.length());
					// The name is escaped so a quote cannot end the attribute early; Base64 text
					// contains no quotes.
					out.println("<user name=\"" + TextEscapeBean.htmlEscape(u.name) + "\"" + " password=\"" + pwToUse + "\" />");
				}
				out.println("</AdminUsers>");
			}
			finally
			{
				if (out != null)
					out.close();
			}
		}
	}


	// /////////////////////////////////////////////////////////////////
	// private static methods
	// /////////////////////////////////////////////////////////////////

	private static ArrayList<AdminUser> GetAdminUsers() throws Exception
	{
		ArrayList<AdminUser> rtnList = new ArrayList<AdminUser>();
		Document doc = getUserDoc();
		if (doc != null)
		{
			// Finds user elements at any depth, in document order.
			NodeList nl = doc.getElementsByTagName("user");
			for (int i = 0; i < nl.getLength(); i++)
			{
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element element = (Element) node;
					String name = element.getAttribute("name");
					// A missing attribute reads as an empty string under the DOM rules.
					String password = Base64.decode2String(element.getAttribute("password"));
					AdminUser user = new AdminUser(name, password);
					rtnList.add(user);
				}
			}
		}
		return rtnList;
	}

	private static Document getUserDoc() throws Exception
	{
		// The stream is opened by JobViewerServlet and closed here, including when parsing throws.
		FileInputStream fis = JobViewerServlet.getAdminUserStream();
		Document rtn = null;
		try
		{
			DOMParser parser = new DOMParser();
			// the user file never needs a DOCTYPE; refusing it blocks external entities
			parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parser.parse(new InputSource(fis));
			rtn = parser.getDocument();
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					// A failed close is ignored so it cannot replace the parse result or the parse
					// exception.
					fis.close();
				}
				catch (Exception x)
				{
				}
			}
		}
		return rtn;
	}

	private static AdminUser getUser(String name) throws Exception
	{
		return getUser(GetAdminUsers(), name);
	}

	/**
	 * Returns the first match, so a later entry with the same name differing only in case is never
	 * used; returns null when none matches.
	 */
	private static AdminUser getUser(ArrayList<AdminUser> userList, String name) throws Exception
	{
		AdminUser rtn = null;
		for (AdminUser user : userList)
		{
			if (user.name.equalsIgnoreCase(name))
			{
				rtn = user;
				break;
			}
		}
		return rtn;
	}

}
