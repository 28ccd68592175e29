/*
 * Bus event announcing a new preferred reseller by id and display name. The two strings are stored
 * exactly as passed, with no null check, and exposed through read-only getters.
 */
package com.hp.esupplies.application.busevents;

import com.hp.esupplies.util.bus.BusEvent;

public class PreferredResellerChangedEvent extends BusEvent {

	public PreferredResellerChangedEvent(final String aNewPreferredResellerId, final String aNewPreferredResellerName) {
		fNewPreferredResellerId = aNewPreferredResellerId;
		fNewPreferredResellerName = aNewPreferredResellerName;
	}

	public String getNewPreferredResellerId() {
		return fNewPreferredResellerId;
	}

	public String getNewPreferredResellerName() {
		return fNewPreferredResellerName;
	}

	private final String fNewPreferredResellerId;
	private final String fNewPreferredResellerName;

}
