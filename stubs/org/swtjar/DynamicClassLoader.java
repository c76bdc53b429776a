/*
 * Stand-in for the swtjar launcher's DynamicClassLoader, which no package registry serves.
 * Written for Koguja from its one caller (Launch.getMyClassLoader): a URL class loader over the
 * given parent that sees the program's class path, so that Launch can read the jar manifests
 * (Implementation-Version, RunMode) and use it as the context class loader.
 */
package org.swtjar;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class DynamicClassLoader extends URLClassLoader {

	public DynamicClassLoader(ClassLoader parent) {
		this(classPath(), parent);
	}

	public DynamicClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	/**
	 * Classes come from the loader that started the program, so that none is defined twice;
	 * resources come from the class path URLs.
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		return Class.forName(name, false, DynamicClassLoader.class.getClassLoader());
	}

	private static URL[] classPath() {
		List<URL> urls = new ArrayList<URL>();
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			if (entry.isEmpty())
				continue;
			try {
				urls.add(new File(entry).toURI().toURL());
			} catch (MalformedURLException e) {
				// entries that are no file paths are skipped
			}
		}
		return urls.toArray(new URL[0]);
	}
}
