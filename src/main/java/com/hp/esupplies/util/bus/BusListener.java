package com.hp.esupplies.util.bus;

/**
 * Listener for events used for communication over the {@link EventBus}.
 */
public abstract class BusListener<T extends BusEvent> {

    private final Class<T> fEventClass;

    /**
     * The event class is fixed here and is the key under which the bus registers this listener.
     */
    public BusListener(Class<T> aEventClass) {
        fEventClass = aEventClass;
    }

    Class<T> getEventClass() {
        return fEventClass;
    }

    public abstract void eventHappened(T aEvent);
}
