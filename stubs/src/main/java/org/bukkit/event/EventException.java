// Stand-in of the Paper API: wraps what a handler threw.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
