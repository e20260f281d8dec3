/* Stand-in for the Cosylab widget library (not available): the default look and feel. */
package com.cosylab.gui.laf;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The Metal look and feel under its own name; Metal is complete on every platform and keeps its
 * colours as ColorUIResource, which callers rely on.
 */
public class CosyLookAndFeel extends MetalLookAndFeel {

	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return "Cosy";
	}

	@Override
	public String getID() {
		return "Cosy";
	}

	@Override
	public String getDescription() {
		return "Metal based look and feel of the Cosylab widgets";
	}

}
