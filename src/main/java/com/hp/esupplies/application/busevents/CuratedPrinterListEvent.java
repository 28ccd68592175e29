/*
 * Bus event that carries one curated printer and the kind of change made to it: added, updated or
 * removed. Both values are set once in the constructor and only read afterwards.
 */
package com.hp.esupplies.application.busevents;

import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.util.bus.BusEvent;

public class CuratedPrinterListEvent extends BusEvent
{

	public enum Action
	{
		ADDED,
		UPDATED,
		REMOVED;
	}

	private final Action fAction;
	private final CuratedPrinter fCuratedPrinter;

	public CuratedPrinterListEvent(Action aAction, CuratedPrinter aCuratedPrinter)
	{
		fAction = aAction;
		fCuratedPrinter = aCuratedPrinter;
	}

	public Action getAction()
	{
		return fAction;
	}

	public CuratedPrinter getCuratedPrinter()
	{
		return fCuratedPrinter;
	}

}
