package jeus.nodemanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** the restart count window that restarting a killed server rests on: tries are counted within the duration from the first one */
class ServerRestartcountCheckerTest {
	@Test
	void restartsAreRefusedFromTheTryCountOnWithinTheDuration() throws Exception {
		File file = File.createTempFile("jeusnm", ".properties");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "NodeManager.ServerRestartTryCount=3\nNodeManager.ServerRestartDurationTime=500\n");
		NodeManagerConfig config = NodeManagerConfig.getInstance();
		config.loadConfigfile(file.getPath());
		// The checker reads the try count and duration through JeusNodeManager's config, which is
		// set here by reflection to count 3 and duration 500 ms.
		Field field = JeusNodeManager.class.getDeclaredField("config");
		field.setAccessible(true);
		field.set(JeusNodeManager.getInstance(), config);

		ServerLifeCycleManager.ServerRestartcountChecker checker = new ServerLifeCycleManager.ServerRestartcountChecker();
		assertTrue(checker.checkServerRefork());
		assertTrue(checker.checkServerRefork());
		// Count 3: two tries within the 500 ms are allowed, and the third is refused.
		assertFalse(checker.checkServerRefork());
		// 700 ms is past the 500 ms duration, so the next try starts a new window.
		Thread.sleep(700);
		assertTrue(checker.checkServerRefork(), "a try after the duration opens a new window");
		assertTrue(checker.checkServerRefork());
		assertFalse(checker.checkServerRefork());
		// After clear, the count starts over at once, without waiting for the duration.
		checker.clear();
		assertTrue(checker.checkServerRefork());
	}
}
