package com.dalmelia.util;

/**
 * A simple callback base class; subclasses override the invoke variants
 * they need.
 * 
 */
public abstract class Invokable {

	/**
	 * methodId selects the action; no values are defined in this class.
	 */
	public void invoke(int methodId,Object o) {
	}
	
	public void invoke(int methodId,int arg1,int arg2) {
	}
	
}
