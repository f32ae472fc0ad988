/*
 * Contract for a component that can be asked to refresh itself.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report;

public interface Refreshable {
	void refresh();
}
