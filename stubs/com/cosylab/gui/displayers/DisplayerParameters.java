/* Stand-in for the Cosylab widget library (not available): the parameters a displayer can be set up from. */
package com.cosylab.gui.displayers;

import java.io.Serializable;

/**
 * Parameters that describe what a displayer shows; moved by drag and drop, so serializable.
 */
public interface DisplayerParameters extends Serializable {
}
