/*
 * Adapts a description and a File predicate into a Swing file chooser filter. The accept method
 * hands every file to the predicate, directories included, so the predicate also decides whether
 * directories are shown.
 */
package de.pellerio.tine.apps.common.function;

import java.io.File;
import java.util.function.Predicate;

import javax.swing.filechooser.FileFilter;

public class SimpleFileFilter extends FileFilter {

	private final Predicate<File> filter;
	private final String description;
	
	public SimpleFileFilter(String description, Predicate<File> filter) {
		super();
		this.filter = filter;
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		return filter.test(f);
	}

	@Override
	public String getDescription() {
		return description;
	}

}
