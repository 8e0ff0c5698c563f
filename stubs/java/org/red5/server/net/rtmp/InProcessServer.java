/*
 * Stand-in for the RTMP media server that the red5 client talks to (the server is not rebuilt and
 * nothing connects to its address). It keeps the server's state in memory for the whole process
 * and answers on one worker thread, as results would arrive from the network:
 *   getBroadcastingTime(stream) -> Integer: ms since startBroadcasting while live, -1 when never
 *                                  started (still to come), -2 after stopBroadcasting
 *   startBroadcasting(stream, info) -> "videoPort:audioPort"; sets shared object stream.active = 1
 *   stopBroadcasting(stream)        -> sets shared object stream.active = 0
 *   registerDevice(regId, ...) / unregisterDevice(regId) -> kept for devices()
 * Shared objects are one name -> attributes map for all clients. The public static methods are
 * hooks for tests.
 */
package org.red5.server.net.rtmp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.service.IPendingServiceCall;
import org.red5.server.service.IPendingServiceCallback;
import org.red5.server.so.IClientSharedObject;
import org.red5.server.so.ISharedObjectListener;

public final class InProcessServer {

	private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "rtmp-server-stand-in");
					t.setDaemon(true);
					return t;
				}
			});

	// Touched only on the worker thread, except the attribute maps, which clients read.
	private static final List<RTMPClient> clients = new ArrayList<RTMPClient>();
	private static final Map<String, Long> live = new HashMap<String, Long>();
	private static final Set<String> finished = new HashSet<String>();
	private static final Map<String, List<Object>> devices = new LinkedHashMap<String, List<Object>>();
	private static final Map<String, Map<String, Object>> attributes = Collections
			.synchronizedMap(new HashMap<String, Map<String, Object>>());
	private static final List<SharedObject> subscribers = new ArrayList<SharedObject>();
	private static int nextPort = 30000;

	/** Test hook: while true, the server rejects connects (code NetConnection.Connect.Rejected). */
	public static volatile boolean rejectConnects;

	private InProcessServer() {
	}

	/**
	 * Test hook: the devices registered and not unregistered, regId -> registerDevice params.
	 */
	public static Map<String, List<Object>> devices() {
		return onWorker(new Task<Map<String, List<Object>>>() {
			public Map<String, List<Object>> run() {
				return new LinkedHashMap<String, List<Object>>(devices);
			}
		});
	}

	/**
	 * Test hook: the server calls method(args) on the service provider of every connected client
	 * that has one. Returns how many providers were called.
	 */
	public static int callClients(final String method, final Object... args) {
		return onWorker(new Task<Integer>() {
			public Integer run() throws Exception {
				int n = 0;
				for (RTMPClient client : new ArrayList<RTMPClient>(clients)) {
					Object provider = client.serviceProvider;
					if (provider == null)
						continue;
					for (Method m : provider.getClass().getMethods()) {
						if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
							m.setAccessible(true);
							m.invoke(provider, args);
							n++;
							break;
						}
					}
				}
				return n;
			}
		});
	}

	/**
	 * Test hook: returns once the server has no more work queued, including work queued by the
	 * callbacks it ran.
	 */
	public static void await() {
		do {
			onWorker(new Task<Object>() {
				public Object run() {
					return null;
				}
			});
		} while (!worker.getQueue().isEmpty());
	}

	static void connect(final RTMPConnection conn, final IPendingServiceCallback callback) {
		worker.execute(new Runnable() {
			public void run() {
				Map<String, Object> status = new HashMap<String, Object>();
				if (rejectConnects) {
					status.put("code", "NetConnection.Connect.Rejected");
				} else {
					clients.add(conn.client);
					status.put("code", "NetConnection.Connect.Success");
				}
				callback.resultReceived(new Call("connect", status));
			}
		});
	}

	static void invoke(final String method, final Object[] params,
			final IPendingServiceCallback callback) {
		worker.execute(new Runnable() {
			public void run() {
				Object result = answer(method, params);
				if (callback != null)
					callback.resultReceived(new Call(method, result));
			}
		});
	}

	static void disconnect(final RTMPConnection conn) {
		worker.execute(new Runnable() {
			public void run() {
				clients.remove(conn.client);
				for (SharedObject so : new ArrayList<SharedObject>(subscribers)) {
					if (so.conn == conn)
						subscribers.remove(so);
				}
				conn.client.connectionClosed(conn, new RTMP());
			}
		});
	}

	private static Object answer(String method, Object[] params) {
		if ("getBroadcastingTime".equals(method)) {
			Long start = live.get(params[0]);
			if (start != null)
				return (int) (System.currentTimeMillis() - start);
			return finished.contains(params[0]) ? -2 : -1;
		} else if ("startBroadcasting".equals(method)) {
			String stream = (String) params[0];
			live.put(stream, System.currentTimeMillis());
			finished.remove(stream);
			update(stream, "active", 1, null);
			String ports = nextPort + ":" + (nextPort + 2);
			nextPort += 4;
			return ports;
		} else if ("stopBroadcasting".equals(method)) {
			String stream = (String) params[0];
			if (live.remove(stream) != null) {
				finished.add(stream);
				update(stream, "active", 0, null);
			}
		} else if ("registerDevice".equals(method)) {
			devices.put((String) params[0], Arrays.asList(params));
		} else if ("unregisterDevice".equals(method)) {
			devices.remove(params[0]);
		}
		return null;
	}

	private static Map<String, Object> data(String name) {
		synchronized (attributes) {
			Map<String, Object> map = attributes.get(name);
			if (map == null) {
				map = Collections.synchronizedMap(new HashMap<String, Object>());
				attributes.put(name, map);
			}
			return map;
		}
	}

	/**
	 * Sets an attribute and sends the change to every connected copy except the one that made it.
	 */
	private static void update(String name, String key, Object value, SharedObject from) {
		data(name).put(key, value);
		for (SharedObject so : new ArrayList<SharedObject>(subscribers)) {
			if (so != from && Objects.equals(so.name, name)) {
				for (ISharedObjectListener l : so.listeners)
					l.onSharedObjectUpdate(so, key, value);
			}
		}
	}

	private interface Task<T> {
		T run() throws Exception;
	}

	private static <T> T onWorker(final Task<T> task) {
		try {
			return worker.submit(new java.util.concurrent.Callable<T>() {
				public T call() throws Exception {
					return task.run();
				}
			}).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static class Call implements IPendingServiceCall {
		private final String method;
		private final Object result;

		Call(String method, Object result) {
			this.method = method;
			this.result = result;
		}

		public String getServiceMethodName() {
			return method;
		}

		public Object getResult() {
			return result;
		}
	}

	/**
	 * A client's copy of a shared object. On connect it gets onSharedObjectConnect and then one
	 * onSharedObjectUpdate per attribute already set.
	 */
	static class SharedObject implements IClientSharedObject {
		final String name;
		final List<ISharedObjectListener> listeners = new CopyOnWriteArrayList<ISharedObjectListener>();
		volatile RTMPConnection conn;

		SharedObject(String name) {
			this.name = name;
		}

		public Object getAttribute(String key) {
			return data(name).get(key);
		}

		public void addSharedObjectListener(ISharedObjectListener listener) {
			listeners.add(listener);
		}

		public void connect(RTMPConnection conn) {
			this.conn = conn;
			worker.execute(new Runnable() {
				public void run() {
					subscribers.add(SharedObject.this);
					for (ISharedObjectListener l : listeners)
						l.onSharedObjectConnect(SharedObject.this);
					Map<String, Object> map = data(name);
					List<Map.Entry<String, Object>> entries;
					synchronized (map) {
						entries = new ArrayList<Map.Entry<String, Object>>(map.entrySet());
					}
					for (Map.Entry<String, Object> e : entries) {
						for (ISharedObjectListener l : listeners)
							l.onSharedObjectUpdate(SharedObject.this, e.getKey(), e.getValue());
					}
				}
			});
		}

		public void setAttribute(final String key, final Object value) {
			worker.execute(new Runnable() {
				public void run() {
					update(name, key, value, SharedObject.this);
				}
			});
		}
	}
}
