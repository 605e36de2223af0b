package jeus.management.enterprise.agent;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import jeus.security.base.Subject;

/**
 * the MBeanServerConnection handed out by {@link MBeanServerConnectionClientManager2}: each call goes through the
 * manager's current connector of the server address. When a call fails with an IOException the connector is
 * dropped; in retry mode (the default) the call is made once more over a new connection.
 */
public class RemoteMBeanServerConnectionInvocationHandler implements InvocationHandler {
	private static volatile boolean retryMode = true;

	private final MBeanServerConnectionClientManager2 manager;
	private final String address;
	private final Subject subject;

	RemoteMBeanServerConnectionInvocationHandler(MBeanServerConnectionClientManager2 manager, String address, Subject subject) {
		this.manager = manager;
		this.address = address;
		this.subject = subject;
	}

	/**
	 * whether a call that failed on a broken connection is retried once after reconnecting.
	 * The node manager turns it off while it shuts a server down.
	 */
	public static void changeRetryMode(boolean retry) {
		retryMode = retry;
	}

	public static boolean isRetryMode() {
		return retryMode;
	}

	static MBeanServerConnection newProxy(MBeanServerConnectionClientManager2 manager, String address, Subject subject) {
		return (MBeanServerConnection) Proxy.newProxyInstance(MBeanServerConnection.class.getClassLoader(),
				new Class<?>[]{MBeanServerConnection.class},
				new RemoteMBeanServerConnectionInvocationHandler(manager, address, subject));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals")) {
				return proxy == args[0];
			} else if (method.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			return "MBeanServerConnection[" + address + "]";
		}

		try {
			return invokeOnce(method, args);
		} catch (IOException e) {
			if (!retryMode) {
				throw e;
			}
			return invokeOnce(method, args);
		}
	}

	private Object invokeOnce(Method method, Object[] args) throws Throwable {
		JMXConnector connector = manager.getConnector(address, subject);
		try {
			return method.invoke(connector.getMBeanServerConnection(), args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				manager.drop(address, connector);
			}
			throw cause;
		} catch (IOException e) {
			// getMBeanServerConnection() of a closed connector
			manager.drop(address, connector);
			throw e;
		}
	}
}
