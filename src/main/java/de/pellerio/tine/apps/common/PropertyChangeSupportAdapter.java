/*
 * Gives subclasses a PropertyChangeSupport whose events are fired either on the calling thread or
 * posted to the Swing event thread. An exception thrown by a listener is caught, printed, and
 * appended to an error log file. The constructor flag sets the default thread policy, and destroy
 * removes every registered listener.
 */
package de.pellerio.tine.apps.common;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.SwingUtilities;

public abstract class PropertyChangeSupportAdapter {
	
	private static final String EXCEPTION_LOG = "error.log";
	private static final String UNHANDLED_EXCEPTION_MESSAGE = "**** Unhandled Exception ****";
	
	/**
	 * The timestamp written into each log entry, as day.month.year@hours:minutes:seconds.
	 */
	private final DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yyyy@HH:mm:ss");

	private File errorLogFile;
	/**
	 * Uses this as the event source, so listeners receive the subclass instance.
	 */
	private PropertyChangeSupport support = new PropertyChangeSupport(this);

	private final boolean defaultFireInThisThread;
	
	protected PropertyChangeSupportAdapter(boolean defaultFireInThisThread){
		this.defaultFireInThisThread = defaultFireInThisThread;
	}
	
	/**
	 * By default, events fire synchronously on whatever thread calls firePropertyChange.
	 */
	protected PropertyChangeSupportAdapter() {
		this(true);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener){
		support.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener){
		support.removePropertyChangeListener(listener);
	}
	
	public void addPropertyChangeListener(String property, PropertyChangeListener listener){
		support.addPropertyChangeListener(property, listener);
	}
	
	public void removePropertyChangeListener(String property, PropertyChangeListener listener){
		support.removePropertyChangeListener(property, listener);
	}
	
	protected void firePropertyChange(String property, Object oldValue, Object newValue){
		firePropertyChange(property, oldValue, newValue, defaultFireInThisThread);
	}

	protected void firePropertyChange(final String property, final Object oldValue, final Object newValue, boolean fireInThisThread){
		// Fires at once when already on the event thread or when asked to. Otherwise it queues the
		// event with invokeLater, so the call returns before any listener runs. A background
		// thread calling with the flag false is one such case.
		if (SwingUtilities.isEventDispatchThread() || fireInThisThread){
			try{
				// PropertyChangeSupport skips the event when the old and new values are equal and
				// non-null.
				support.firePropertyChange(property, oldValue, newValue);
			}catch(Exception e){
				e.printStackTrace();
				logError(e, getErrorLogFile(), UNHANDLED_EXCEPTION_MESSAGE);
			}
		}else{
			SwingUtilities.invokeLater(() -> {
					try{
						support.firePropertyChange(property, oldValue, newValue);
					}catch(Exception e){
						e.printStackTrace();
						logError(e, getErrorLogFile(), UNHANDLED_EXCEPTION_MESSAGE);
					}
				});
		}
	}
	
	protected void logError(Throwable e, File file, String message){
		// A null file or message falls back to the default log file and the default heading.
		if (file==null){
			file = getErrorLogFile();
		}
		if (message==null){
			message = UNHANDLED_EXCEPTION_MESSAGE;
		}
		// Opens the file in append mode, so each entry is added after earlier ones: heading,
		// timestamp, stack trace, separator. A failure to write is only printed.
		try(PrintWriter out = new PrintWriter(new FileWriter(file, true))){
			out.println(message);
			out.println(format.format(LocalDateTime.now()));
			e.printStackTrace(out);
			out.println("-----------------------------------");
			out.flush();
		}catch(Exception e1){
			e1.printStackTrace();
		}
	}
	
	protected PropertyChangeListener[] getPropertyChangeListeners(){
		return support.getPropertyChangeListeners();
	}
	
	protected void destroy(){
		// The returned array is a snapshot, so removing listeners inside the loop does not disturb
		// the iteration.
		PropertyChangeListener[] pcListeners = getPropertyChangeListeners();
		for(PropertyChangeListener p: pcListeners){
			support.removePropertyChangeListener(p);
		}
	}
	
	protected File getErrorLogFile(){
		if (errorLogFile==null){
			// Created lazily from getLogFileName and then cached. A subclass override of that
			// method therefore only takes effect on the first call. The relative name resolves
			// against the working directory.
			errorLogFile = new File(getLogFileName());
		}
		return errorLogFile;
	}
	
	protected String getLogFileName(){
		return EXCEPTION_LOG;
	}
}
