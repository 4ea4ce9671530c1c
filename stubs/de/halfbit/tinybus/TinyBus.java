/*
 * Stand-in for the TinyBus event bus library, which no registry serves: only the members the app
 * calls, written from its callers.
 */
package de.halfbit.tinybus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One bus per context. Events go to the registered @Subscribe methods whose parameter is the
 * event's own class.
 */
public class TinyBus implements Bus {

    private static final Map<Context, TinyBus> BUSES = new WeakHashMap<>();

    private final List<Object> subscribers = new ArrayList<>();
    private final Map<String, ExecutorService> queues = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized TinyBus from(Context context) {
        TinyBus bus = BUSES.get(context);
        if (bus == null) {
            bus = new TinyBus();
            BUSES.put(context, bus);
        }
        return bus;
    }

    @Override
    public synchronized void register(Object obj) {
        if (!subscribers.contains(obj)) {
            subscribers.add(obj);
        }
    }

    @Override
    public synchronized void unregister(Object obj) {
        subscribers.remove(obj);
    }

    @Override
    public void post(Object event) {
        List<Object> targets;
        synchronized (this) {
            targets = new ArrayList<>(subscribers);
        }
        for (Object target : targets) {
            for (Method method : target.getClass().getMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe != null && method.getParameterTypes().length == 1
                        && method.getParameterTypes()[0] == event.getClass()) {
                    deliver(subscribe, target, method, event);
                }
            }
        }
    }

    private void deliver(Subscribe subscribe, final Object target, final Method method, final Object event) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                try {
                    method.invoke(target, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
            }
        };
        if (subscribe.mode() == 1) {
            queue(subscribe.queue()).execute(call);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            mainHandler.post(call);
        }
    }

    private synchronized ExecutorService queue(String name) {
        ExecutorService queue = queues.get(name);
        if (queue == null) {
            queue = Executors.newSingleThreadExecutor();
            queues.put(name, queue);
        }
        return queue;
    }
}
