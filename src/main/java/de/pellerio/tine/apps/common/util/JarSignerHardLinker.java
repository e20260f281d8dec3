package de.pellerio.tine.apps.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Verifies the signed jars of the class path once at start and keeps them referenced, so their
 * verified state stays in memory for the whole run. A jar whose signature does not verify throws
 * a SecurityException here. Without signed jars nothing happens.
 */
public class JarSignerHardLinker {

	/**
	 * Held for the life of the application.
	 */
	private static final List<JarFile> verifiedJars = new ArrayList<>();

	public static synchronized void go() throws IOException {
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!path.endsWith(".jar") || !new File(path).isFile()) {
				continue;
			}
			JarFile jar = new JarFile(path, true);
			if (isSigned(jar)) {
				verify(jar);
				verifiedJars.add(jar);
			} else {
				jar.close();
			}
		}
	}

	private static boolean isSigned(JarFile jar) {
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			String name = entries.nextElement().getName().toUpperCase();
			if (name.startsWith("META-INF/") && name.endsWith(".SF")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A jar entry is verified when it is read to the end.
	 */
	private static void verify(JarFile jar) throws IOException {
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			try (InputStream in = jar.getInputStream(entry)) {
				while (in.read(buffer) != -1) {
				}
			}
		}
	}
}
