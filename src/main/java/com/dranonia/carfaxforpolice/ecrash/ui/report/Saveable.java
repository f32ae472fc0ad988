package com.dranonia.carfaxforpolice.ecrash.ui.report;

/**
 * Implemented by components that can save user input.
 */
public interface Saveable {
	/**
	 * Persists current input. Nothing is returned, so failures are not reported.
	 */
	void save();
}
