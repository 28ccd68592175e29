/*
 * Holds Express enrollment progress in one eagerly created shared instance: the reseller found,
 * the code used to find it, and whether enrollment runs during app startup. The confirmation
 * screen reads the reseller and the startup flag, then clears the reseller.
 */
package com.hp.esupplies.express;

import com.hp.esupplies.express.proto.ResellerModel;

public class ExpressEnrollmentState {

	private static ExpressEnrollmentState instance = new ExpressEnrollmentState();

	public static ExpressEnrollmentState i() {
		return instance;
	}

	private ResellerModel resellerModel;
	private boolean isDuringStartup;
	private String lastCode;

	private ExpressEnrollmentState() {}

	/**
	 * Model and code are always replaced together, and passing nulls clears both; returns this for
	 * chaining.
	 */
	public ExpressEnrollmentState setResellerModel(ResellerModel rd, String lastCode) {
		this.resellerModel = rd;
		this.lastCode = lastCode;
		return this;
	}
	
	public String lastCode(){
		return lastCode;
	}

	public ResellerModel resellerData() {
		return resellerModel;
	}

	public boolean isDuringStartup() {
		return isDuringStartup;
	}

	public void setDuringStartup(boolean s) {
		isDuringStartup = s;
	}

	/**
	 * lastCode is not included in this text.
	 */
	@Override
	public String toString() {
		return "ExpressEnrollmentState{" +
				"resellerModel=" + resellerModel +
				", isDuringStartup=" + isDuringStartup +
				'}';
	}
}
