/*
 * Bus event carrying the user that became current, stored as passed and only readable afterwards.
 */
package com.hp.esupplies.application.busevents;

import com.hp.esupplies.authenticator.User;
import com.hp.esupplies.util.bus.BusEvent;

public class UserChangedEvent extends BusEvent {

	public UserChangedEvent(final User aNewUser) {
		fNewUser = aNewUser;
	}

	public User getNewUser() {
		return fNewUser;
	}

	private final User fNewUser;

}
