/*
 * Implements every MessageHandler callback as a no-op, with both boolean methods returning false.
 * A subclass therefore overrides only the events it cares about. The class is abstract but
 * declares no abstract methods, so it serves only as a base.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.tine.apps.common.channel.ArrayChannel;
import de.pellerio.tine.apps.common.channel.ScatterChannel;

import java.io.File;

public abstract class MessageHandlerAdapter implements MessageHandler{

	@Override
	public boolean errorInitializingChannel(String message, ErrorType type) {
		// Both boolean defaults return false, so an unmodified subclass never requests a retry.
		return false;
	}
	
	@Override
	public boolean errorWhenLoadingHistory(ScatterChannel c, ErrorType type, String sourceName, String tineMessage) {
		return false;
	}

	@Override
	public void dataStored(ScatterChannel[] channels, String fileName, boolean successful) {
	}

	@Override
	public void configurationStored(ScatterChannel[] channels, String fileName, boolean successful) {
	}
	
	@Override
	public void visibleConfigurationStored(String fileName, boolean successful) {
	}

	@Override
	public void dataStored(ArrayChannel channel, String fileName, boolean successful) {
	}

	@Override
	public void errorLoadingConfiguration(File f) {
	}

}
