package com.hp.esupplies.util.bus;

import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides a mechanism to register/unregister listeners (subscribers) and for firing events to specific listeners based on the event class.
 * Class supports 2 modes of operation:
 * <ul>
 * <li> Immediate mode - upon fire event receiver's listeners receive event immediately by synchronously calling their {@link BusListener#eventHappened(BusEvent)} method.</li>
 * <li>Delayed mode - based on the used constructor the receiver can be provided with {@link Handler}, and upon fire event receiver will asynchronously execute
 * {@link BusListener#eventHappened(BusEvent)} method for its listeners from provided thread's message queue.
 * <b>Note:</b> in delayed mode the order in which listeners receive events is preserved.</li>
 * </ul>
 */
public class EventBus {

    /**
     * Map containing all subscribes for this event bus.
     */
    private final Map<Class, List<BusListener>> fListeners = new HashMap<Class, List<BusListener>>();

    /**
     * {@link Handler} used for delayed mode. This handler is used to handler incoming messages from the thread on which creation this
     * <code>EventBus</code> was created. If set to <code>null</code> meaning that object was created for immediate mode.
     */
    private final Handler fEventHandler;

    /**
     * Default constructor.
     */
    public EventBus() {
        // Without a handler, fireEvent delivers on the calling thread before it returns.
        fEventHandler = null;
    }

    /**
     * Constructor used in asynchronous mode. With this constructor listeners will not be notified immediately, but sending a job on the {@link android.os.MessageQueue} and
     * the observer will process it on its owner {@link Thread}
     *
     * @param aEventHandler The handler used to dispatch the job on the {@link android.os.MessageQueue}.
     */
    public EventBus(Handler aEventHandler) {
        // Events are posted to this handler's queue and delivered on its thread in the order they
        // were fired.
        fEventHandler = aEventHandler;
    }

    /**
     * Register the  <code>aBusListener</code> interest on the events with the same class on the same class of the events the <code>aBusListener</code> is interest on.
     * The listener MUST be registered only once otherwise will receive multiple notifications.
     *
     * @param aBusListener The listener object interested on the registered events.
     * @param <T>          The class type of the events that the registered listener in this bus is interested on.
     */
    public <T extends BusEvent> void addListener(BusListener<T> aBusListener) {
        // Adding the same listener twice puts it in the list twice, so it is called twice for each
        // event.
        getListeners(aBusListener.getEventClass()).add(aBusListener);
    }

    /**
     * Unregister the listener on a certain class of events.
     * The listener MUST be registered only once otherwise will receive multiple notifications.
     *
     * @param aBusListener The listener object interested on the registered events.
     * @param <T>          The class type of the events that the registered listener in this bus is interested on.
     */
    public <T extends BusEvent> void removeListener(BusListener<T> aBusListener) {
        // Removes one occurrence only. Creates an empty list for the class if none existed yet.
        getListeners(aBusListener.getEventClass()).remove(aBusListener);
    }

    /**
     * Fire event to all registered listeners in case they are interested in the same type of event (handler
     * and the event have the same class type).
     *
     * @param aEvent The event to deliver to the listeners.
     * @param <T>    The class type of the fired event.
     */
    public <T extends BusEvent> void fireEvent(final T aEvent) {
        if (fEventHandler != null) {
            // Listeners are looked up when the runnable runs, not when the event is fired, so a
            // listener added in between still receives the event.
            fEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    fireEventImpl(aEvent);
                }
            });
        } else {
            fireEventImpl(aEvent);
        }
    }

    private <T extends BusEvent> void fireEventImpl(T event) {
        // Dispatch uses the exact runtime class of the event, so a listener for a superclass does
        // not receive subclass events.
        List<BusListener> subscribers = getListeners(event.getClass());
        // Iteration walks a snapshot of the copy-on-write list, so listeners may add or remove
        // listeners during delivery; such changes apply from the next event. An exception from a
        // listener stops delivery to the rest and propagates to the caller.
        for (BusListener listener : subscribers) {
            listener.eventHappened(event);
        }
    }

    /**
     * Return the list containing all the {@link BusListener} that are interested on the same class of events on ones the aEventClass is interested at.
     *
     * @param aEventClass The class of the event on which all the found handlers should be interested at.
     * @param <T>         The class type of the events.
     * @return All the {@link BusListener} that are interested on the same class of events on ones the aEventClass is interested at.
     */
    private <T extends BusEvent> List<BusListener> getListeners(Class<T> aEventClass) {
        // The map is shared across threads and guarded by its own lock. The lists need no lock
        // because they are copy-on-write.
        synchronized (fListeners) {
            List<BusListener> listenersList = fListeners.get(aEventClass);
            // Lists are created on first lookup and never removed, so the map keeps one entry for
            // every class ever looked up.
            if (listenersList == null) {
                listenersList = new CopyOnWriteArrayList<BusListener>();
                fListeners.put(aEventClass, listenersList);
            }

            return listenersList;
        }
    }
}
