/*
 * Empty abstract base that request types can extend as a Simple XML root.
 */
package com.hp.esupplies.express.request;

import org.simpleframework.xml.Root;

@Root
public abstract class ExpressRequest2 {
}
