/*
 * Decides whether a file matches one shortcut rule. A name rule globs its pattern in the file's
 * own folder and compares the names. A size rule matches files at or above a byte count.
 */
package com.renvetor.phx.process;

import com.esotericsoftware.wildcard.Paths;
import com.renvetor.phx.PhoenixMessage.ShortcutRuleType;

import java.io.File;

public class ShortcutRule 
{
	private ShortcutRuleType ruleType;
	private long fileSize;
	private String pattern;
	
	public ShortcutRule(ShortcutRuleType ruleType, String pattern)
	{
		this.ruleType = ruleType;
		
		if (ruleType == ShortcutRuleType.fileSize)
		{
			// The pattern of a size rule must be a whole number, or Long.parseLong throws. For a
			// size rule, pattern stays null.
			fileSize = Long.parseLong(pattern);
		}
		else
		{			
			this.pattern = pattern;
		}
	}
	
	public ShortcutRuleType getRuleType()
	{
		return ruleType;
	}
	
	public boolean MatchesRule(File file)
	{
		boolean match = false;
		
		// Include and exclude rules test the same way; which one the rule is, is left to the
		// caller via getRuleType.
		if (ruleType == ShortcutRuleType.excludeFileName || ruleType == ShortcutRuleType.includeFileName)
		{
			match = fileMatchesPattern(file);
		}
		else if (file.length() >= fileSize)
		{
			match = true;
		}

		return match;
	}
	
	private boolean fileMatchesPattern(File file)
	{
		boolean match = false;
		
		// The pattern is globbed in the file's parent folder, and the file matches when a
		// resulting name equals its name, ignoring case.
		Paths paths = new Paths();
		paths.glob(file.getParent(), new String[] {pattern});		
		String[] resultingFiles = paths.getNames();
		
		for (String resultingFile:resultingFiles)
		{
			if (resultingFile.equalsIgnoreCase(file.getName()))
			{
				match = true;
				break;
			}
		}
		
		return match;
	}	
}
