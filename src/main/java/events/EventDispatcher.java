/*
 * Routes calls by name. One part of the app registers a Handler under a string, and any other part
 * calls invoke with that string and an argument, getting the handler's return value synchronously
 * on its own thread.
 */
package events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls between parts of the app by event name.
 */
public class EventDispatcher {
    private static final EventDispatcher INSTANCE = new EventDispatcher();

    public interface Handler {
        Object invoke(Object arg);
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public void register(String name, Handler handler) {
        // A later registration under the same name replaces the earlier one. A null name or
        // handler throws NullPointerException.
        handlers.put(name, handler);
    }

    /**
     * The result of the handler registered under name, or null when there is none.
     */
    public Object invoke(String name, Object arg) {
        Handler handler = handlers.get(name);
        // Callers cannot tell a missing handler from one that returned null.
        return handler == null ? null : handler.invoke(arg);
    }

    private EventDispatcher() {
    }
}
