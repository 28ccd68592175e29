/*
 * Reuses the confirmation screen unchanged under a second activity class.
 */
package com.hp.esupplies.express;

public class ExpressEnrollmentConfirmationActivity2 extends
		ExpressEnrollmentConfirmationActivity {
}
