/*
 * Stand-in for the esotericsoftware wildcard library's Paths, which no package registry serves:
 * only the members ShortcutRule calls. Matching is handed to java.nio's glob PathMatcher, without
 * regard to case.
 */
package com.esotericsoftware.wildcard;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;

public class Paths {
	private final List<String> names = new ArrayList<String>();

	/** Collects the names of the files in dir that match any of the glob patterns. */
	public Paths glob(String dir, String... patterns) {
		File[] files = new File(dir).listFiles();
		if (files == null)
			return this;
		for (String pattern : patterns) {
			PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern.toLowerCase());
			for (File file : files) {
				String name = file.getName();
				if (!names.contains(name) && matcher.matches(java.nio.file.Paths.get(name.toLowerCase())))
					names.add(name);
			}
		}
		return this;
	}

	public String[] getNames() {
		return names.toArray(new String[names.size()]);
	}
}
