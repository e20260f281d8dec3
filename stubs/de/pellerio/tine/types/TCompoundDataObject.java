/* Stand-in for the control-system client library (not available): common type of compound data values. */
package de.pellerio.tine.types;

/**
 * Marks compound data values (images, spectra, structures) that travel as one object.
 */
public interface TCompoundDataObject {
}
