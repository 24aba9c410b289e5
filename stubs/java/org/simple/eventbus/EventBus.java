/*
 * Stand-in for the AndroidEventBus library (org.simple.eventbus), which no registry here serves.
 * A post reaches every registered method annotated with Subscriber whose tag is the post's and
 * whose one parameter takes the event, on the thread its ThreadMode names.
 */
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventBus {

	private static final EventBus INSTANCE = new EventBus();

	private final List<Object[]> subscriptions = new ArrayList<Object[]>(); // {target, method}
	private final ExecutorService async = Executors.newCachedThreadPool();
	private Handler mainHandler;

	public static EventBus getDefault() {
		return INSTANCE;
	}

	public synchronized void register(Object target) {
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.isAnnotationPresent(Subscriber.class) && m.getParameterTypes().length == 1) {
					m.setAccessible(true);
					subscriptions.add(new Object[] { target, m });
				}
			}
		}
	}

	public synchronized void unregister(Object target) {
		for (int i = subscriptions.size() - 1; i >= 0; i--) {
			if (subscriptions.get(i)[0] == target)
				subscriptions.remove(i);
		}
	}

	public void post(final Object event, String tag) {
		List<Object[]> matches = new ArrayList<Object[]>();
		synchronized (this) {
			for (Object[] s : subscriptions) {
				Method m = (Method) s[1];
				// A null event here reaches every subscriber with a matching tag, whatever its
				// parameter type, whereas AndroidEventBus logs a null event and delivers it to no
				// subscriber.
				if (m.getAnnotation(Subscriber.class).tag().equals(tag)
						&& (event == null || m.getParameterTypes()[0].isInstance(event)))
					matches.add(s);
			}
		}
		for (final Object[] s : matches) {
			Runnable call = new Runnable() {
				@Override
				public void run() {
					deliver(s, event);
				}
			};
			switch (((Method) s[1]).getAnnotation(Subscriber.class).mode()) {
			case POST:
				call.run();
				break;
			case ASYNC:
				async.execute(call);
				break;
			default:
				if (Looper.myLooper() == Looper.getMainLooper())
					call.run();
				else
					mainHandler().post(call);
			}
		}
	}

	private synchronized Handler mainHandler() {
		if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper())
			mainHandler = new Handler(Looper.getMainLooper());
		return mainHandler;
	}

	private void deliver(Object[] s, Object event) {
		synchronized (this) {
			if (!subscriptions.contains(s))
				return; // unregistered meanwhile
		}
		try {
			((Method) s[1]).invoke(s[0], event);
		} catch (Exception e) {
			throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
		}
	}
}
