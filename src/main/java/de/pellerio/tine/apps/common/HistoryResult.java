/*
 * Holds the outcome of one history read: the data with its TINE error code, the source, tolerances
 * and system stamps. Every field except contextSrc is fixed in the constructor. The point-count
 * queries work through the THistorySource and choose between its central archive and its local
 * history.
 */
package de.pellerio.tine.apps.common;

import de.pellerio.tine.histUtils.HstSrc;
import de.pellerio.tine.histUtils.THistorySource;

public class HistoryResult<E> {
	private final E data;
	private final int tineError;
	
	private final THistorySource src;
	/**
	 * The only mutable field; it stays null until setContextSrc is called.
	 */
	private THistorySource contextSrc;
	
	private final float relativeTolerance;
	private final float absoluteTolerance;
	
	private final double[] systemStamps;
	
	public HistoryResult(E data, int tineError, THistorySource src, float relativeTolerance, float absoluteTolerance, double[] systemStamps) {
		this.data = data;
		this.tineError = tineError;
		this.src = src;
		this.relativeTolerance = relativeTolerance;
		this.absoluteTolerance = absoluteTolerance;
		this.systemStamps = systemStamps;
	}

	public THistorySource getSrc() {
		return src;
	}

	public E getData() {
		return data;
	}

	public int getTineError() {
		return tineError;
	}	
	
	public HstSrc getDefaultSource(){
		// The central archive is chosen only when it exists and reports isDefault. Otherwise the
		// local history is returned, which may itself be null.
		if (isCentralArchive()){
			return src.getCentralArchive();
		}
		return src.getLocalHistory();
	}
	
	public int getNumberOfPoints(){
		HstSrc src = getDefaultSource();
		// A missing source yields 0 points rather than an exception.
		if (src!=null){
			return src.getNumberOfPoints();
		}
		return 0;
	}
	
	public boolean isCentralArchive(){
		if (src.getCentralArchive()!=null){
			return src.getCentralArchive().isDefault();
		}
		return false;
	}
	
	public int getCentralArchiveNumberOfPoints(){
		// Each archive count falls back to 0 when that archive is absent.
		return src.getCentralArchive()!=null ? src.getCentralArchive().getNumberOfPoints() : 0;
	}
	
	public int getLocalArchiveNumberOfPoints(){
		return src.getLocalHistory()!=null ? src.getLocalHistory().getNumberOfPoints() : 0;
	}

	public void setContextSrc(THistorySource contextSrc) {
		this.contextSrc = contextSrc;
	}

	public THistorySource getContextSrc() {
		return contextSrc;
	}

	public float getAbsoluteTolerance() {
		return absoluteTolerance;
	}

	public float getRelativeTolerance() {
		return relativeTolerance;
	}

	public double[] getSystemStamps() {
		// Returns the stored array itself, so changes made by a caller are seen by every other
		// holder of this result.
		return systemStamps;
	}
}
