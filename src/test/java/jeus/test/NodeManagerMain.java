package jeus.test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import jeus.nodemanager.JeusNodeManager;
import jeus.util.console.NodeManagerOptionParser;

/**
 * Runs the node manager behind the licence check: JeusNodeManager.main's own steps after checkLicense, in its order.
 */
public class NodeManagerMain {
	public static void main(String[] args) throws Exception {
		NodeManagerOptionParser parser = new NodeManagerOptionParser();
		if (!parser.checkArgumentsAndSetValues(args)) {
			return;
		}
		JeusNodeManager nodeManager = JeusNodeManager.getInstance();
		step(nodeManager, "init", new Class<?>[]{String[].class, boolean.class}, args, parser.isStandby());
		step(nodeManager, "monitoringOnBootTime", new Class<?>[0]);
		step(nodeManager, "startProcessOnBootTime", new Class<?>[]{NodeManagerOptionParser.class}, parser);
		step(nodeManager, "startListener", new Class<?>[0]);
		step(nodeManager, "startProcess", new Class<?>[0]);
		Object standbyProcess = field("standbyProcess");
		if (standbyProcess != null) {
			standbyProcess.getClass().getMethod("redirectOutput").invoke(standbyProcess);
		}
		try {
			JeusNodeManager.getLogger().flush();
			((CountDownLatch) field("stopSignal")).await();
		} finally {
			nodeManager.downStandby();
		}
		JeusNodeManager.getLogger().flush();
		System.exit(0);
	}

	private static void step(Object target, String name, Class<?>[] types, Object... args) throws Exception {
		Method method = JeusNodeManager.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(target, args);
	}

	private static Object field(String name) throws Exception {
		Field field = JeusNodeManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
