/* Stand-in for the Cosylab widget library (not available): the consumer type for double sequences. */
package com.cosylab.gui.displayers;

/**
 * Consumer type of sequences of doubles; the update method belongs to the concrete library's
 * subinterface.
 */
public interface DoubleSeqConsumer extends DataConsumer {
}
