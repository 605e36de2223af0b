package jeus.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.util.message.JeusMessage_NodeManager;

/** FileHandler through JeusLogger. */
class FileHandlerTest {

	@TempDir
	Path dir;

	private Map<String, Object> props(String pattern, String validKey, Object validValue) {
		Map<String, Object> p = new HashMap<>();
		p.put("fileName", dir.resolve("app.log").toString());
		p.put("pattern", pattern);
		p.put("rotationDir", dir.resolve("rot") + File.separator);
		p.put(validKey, validValue);
		p.put("append", "true");
		p.put("bufferSize", 0);
		return p;
	}

	private static JeusLogger logger(String name, FileHandler handler) {
		JeusLogger logger = JeusLogger.getLogger("jeus.test.filehandler." + name);
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		return logger;
	}

	private List<String> lines(String name) throws Exception {
		return Files.readAllLines(name == null ? dir.resolve("app.log") : dir.resolve("rot").resolve(name));
	}

	private Set<String> rotated() {
		return Set.of(dir.resolve("rot").toFile().list());
	}

	@Test
	void writesJeusLinesAndRotatesBySizeKeepingRotationCount() throws Exception {
		Map<String, Object> p = props("app_%d{1}.log", "validSize", 1);
		p.put("rotationCount", "2");
		FileHandler handler = new FileHandler();
		handler.setProperty(p);
		JeusLogger logger = logger("size", handler);
		logger.log(JeusMessage_NodeManager._101_LEVEL, JeusMessage_NodeManager._101);
		for (int i = 0; i < 60; i++) {
			logger.log("record " + i + " makes the file grow past one kilobyte");
		}
		handler.close();

		assertEquals(2, rotated().size(), "rotated files kept: " + rotated());
		for (String name : rotated()) {
			assertTrue(name.matches("app_\\d{8}(_\\d+)?\\.log"), name);
			assertTrue(new File(dir.resolve("rot").toFile(), name).length() <= 1024, name);
		}
		List<String> current = lines(null);
		assertTrue(current.get(current.size() - 1).matches(
				"\\[\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d\\]\\[2\\] \\[\\w+-\\d+\\] record 59 .*"), current.toString());
		assertTrue(new File(dir.toFile(), "app.log").length() <= 1024);
	}

	@Test
	void rotatesByDayAtStartWhenTheFileIsFromAnEarlierDay() throws Exception {
		File log = dir.resolve("app.log").toFile();
		Files.writeString(log.toPath(), "old line\n");
		Calendar twoDaysAgo = Calendar.getInstance();
		twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
		log.setLastModified(twoDaysAgo.getTimeInMillis());

		FileHandler handler = new FileHandler();
		handler.setProperty(props("app_%d{1}.log", "validDay", "1"));
		logger("day", handler).log(JeusMessage_NodeManager._101_LEVEL, JeusMessage_NodeManager._101);
		handler.close();

		String name = "app_" + new SimpleDateFormat("yyyyMMdd").format(twoDaysAgo.getTime()) + ".log";
		assertEquals(Set.of(name), rotated());
		assertEquals(List.of("old line"), lines(name));
		List<String> current = lines(null);
		assertEquals(1, current.size());
		assertTrue(current.get(0).endsWith("] [NodeManager-101] The node manager is starting."), current.get(0));
	}

	@Test
	void rotatesByHourWhenARecordComesAfterThePeriod() throws Exception {
		long before = System.currentTimeMillis();
		FileHandler handler = new FileHandler();
		handler.setProperty(props("app_%d{1}_%h{6}.log", "validHour", 6));
		JeusLogger logger = logger("hour", handler);
		logger.log("now");
		LogRecord later = new LogRecord(Level.INFO, "six hours later");
		later.setMillis(System.currentTimeMillis() + 6 * 3600_000L);
		logger.log(later);
		handler.close();
		long after = System.currentTimeMillis();

		Set<String> names = rotated();
		assertEquals(1, names.size(), names.toString());
		String name = names.iterator().next();
		assertTrue(name.equals(hourName(before)) || name.equals(hourName(after)), name);
		assertTrue(lines(name).get(0).endsWith(" now"));
		assertTrue(lines(null).get(0).endsWith(" six hours later"));
	}

	private static String hourName(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return String.format("app_%s_%02d.log", new SimpleDateFormat("yyyyMMdd_HH").format(new Date(time)),
				cal.get(Calendar.HOUR_OF_DAY) / 6 * 6);
	}

	@Test
	void relativeNamesResolveAgainstTheWorkingAndRotationDirectories() throws Exception {
		File bare = new File("FileHandlerTest-bare.log");
		Map<String, Object> p = props("app_%d{1}.log", "validSize", 1);
		p.put("fileName", bare.getPath());
		FileHandler handler = new FileHandler();
		try {
			handler.setProperty(p);
			logger("bare", handler).log("bare");
			handler.close();
			assertTrue(Files.readAllLines(bare.toPath()).get(0).endsWith(" bare"));
		} finally {
			bare.delete();
		}

		File jvmLog = dir.resolve("jvm.log").toFile();
		Files.writeString(jvmLog.toPath(), "old");
		FileRotator rotator = new FileRotator.FileRotatorBuilder().fileName(jvmLog.getPath()).pattern("old/jvm_%d{1}.log")
				.rotationDir(dir.resolve("rot").toString()).build();
		assertTrue(rotator.generate(Calendar.getInstance()));
		assertEquals(1, dir.resolve("rot/old").toFile().list().length);
	}

	@Test
	void badPatternsAreRejected() {
		String[][] cases = {
				{ "a_%d{1}_%d{1}.log", "The %d should be at most one" },
				{ "a_%h{6}.log", "The %h needs %d option" },
				{ "a_%d{1}_%h{5}.log", "The parameter of %h should be one of divisors for 24" },
				{ "a_%d1.log", "'{' should follow %d" },
				{ "a_%d{1.log", "%d{} is not completed" } };
		for (String[] c : cases) {
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
					() -> new FileHandler().setProperty(props(c[0], "validDay", 1)), c[0]);
			assertEquals(c[1], e.getMessage());
		}
	}
}
