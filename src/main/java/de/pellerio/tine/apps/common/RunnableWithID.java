/*
 * A Runnable that also reports an integer identifier through getID.
 */
package de.pellerio.tine.apps.common;

public interface RunnableWithID extends Runnable{
	public int getID();
}
