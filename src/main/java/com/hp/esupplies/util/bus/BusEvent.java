package com.hp.esupplies.util.bus;

/**
 * Event used for communication over the {@link EventBus}.
 */
public abstract class BusEvent {
}
