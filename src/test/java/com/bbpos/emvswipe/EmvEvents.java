/*
 * Builds an EmvSwipeControllerListener at run time with java.lang.reflect.Proxy, so every listener
 * method is captured without being written out. Each call becomes an Object array holding the
 * method name followed by the arguments. These arrays go on a blocking queue that await consumes.
 */
package com.bbpos.emvswipe;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a listener that records every callback as "name:arguments".
 */
class EmvEvents {
    final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    final EmvSwipeController.EmvSwipeControllerListener listener = (EmvSwipeController.EmvSwipeControllerListener) Proxy.newProxyInstance(
            EmvEvents.class.getClassLoader(), new Class<?>[] { EmvSwipeController.EmvSwipeControllerListener.class },
            (proxy, method, args) -> {
                // equals, hashCode, toString and other Object methods are invoked on this
                // EmvEvents instead, so they never land in the queue.
                if (method.getDeclaringClass() == Object.class)
                    return method.invoke(this, args);
                // A call with no arguments arrives with args null and is stored as its name alone.
                Object[] event = new Object[1 + (args == null ? 0 : args.length)];
                event[0] = method.getName();
                if (args != null)
                    System.arraycopy(args, 0, event, 1, args.length);
                events.add(event);
                // Nothing is returned to the controller.
                return null;
            });

    /** The arguments of the next callback of that name, skipping others; fails after 15 s. */
    Object[] await(String name) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        Object[] event;
        while ((event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            // Matching is by method name only, so overloads share one name; skipped events are
            // discarded, not put back.
            if (event[0].equals(name))
                return Arrays.copyOfRange(event, 1, event.length);
        }
        throw new AssertionError("no callback " + name);
    }
}
