/* Stand-in for the control-system client library (not available): the receiver of a link's deliveries. */
package de.pellerio.tine.client;

/**
 * Called on the link's own thread after its output buffer was filled (or an error occurred).
 */
public interface TLinkCallback {
	void callback(TLink link);
}
