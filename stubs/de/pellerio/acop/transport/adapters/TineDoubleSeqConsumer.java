/* Stand-in for the display beans library (not available): consumer of control-system number readings. */
package de.pellerio.acop.transport.adapters;

import com.cosylab.gui.displayers.DoubleSeqConsumer;
import com.cosylab.util.CommonException;

/**
 * Receives one reading: its time stamp in ms, system stamp, user stamp and values.
 */
public interface TineDoubleSeqConsumer extends DoubleSeqConsumer {

	void updateValue(long timestamp, long systemstamp, long userstamp, double[] data) throws CommonException;
}
