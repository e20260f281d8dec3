/*
 * Contract for components that export and import AcopGraphParameters and let callers add and
 * remove Consumer listeners for such parameters.
 */
package de.pellerio.tine.apps.common.util;

import de.pellerio.acop.displayers.tools.AcopGraphParameters;

import java.util.function.Consumer;

public interface DnDReceiver {
	AcopGraphParameters[] exportParameters();
	void importParameters(AcopGraphParameters parameters);
	void addDnDListener(Consumer<AcopGraphParameters> listener);
	void removeDnDListener(Consumer<AcopGraphParameters> listener);
}
