package jeus.util.logging;

import java.io.File;
import java.util.Calendar;

/**
 * The rotator of a {@link FileHandler}: the rotated file is named by the handler's own pattern expansion
 * ({@link FileHandler#getPatternedTime(String, Calendar)}, which also rejects a bad pattern), and the handler is
 * flushed before the file is measured or moved.
 */
public class LogFileRotator extends FileRotator {

	private FileHandler handler;

	public LogFileRotator(FileRotator.FileRotatorBuilder builder) {
		super(builder);
	}

	/**
	 * Binds the rotator to its handler. With a pattern, the pattern is checked at once: a bad one throws the
	 * handler's IllegalArgumentException here rather than at the first rotation.
	 */
	public void initialize(FileHandler handler) {
		this.handler = handler;
		if (pattern != null) {
			handler.getPatternedTime(pattern, Calendar.getInstance());
		}
	}

	@Override
	public long setFile(File file) {
		if (handler != null) {
			handler.flush();
		}
		return super.setFile(file);
	}

	@Override
	public boolean generate(Calendar now) {
		if (handler != null) {
			handler.flush();
		}
		return super.generate(now);
	}

	/**
	 * A record stamped later than the clock (the handler decided on the record's time) counts as the time.
	 */
	@Override
	protected long effectiveTime(Calendar now) {
		long recordTime = handler == null ? -1 : handler.getPublishingMillis();
		return Math.max(now.getTimeInMillis(), recordTime);
	}

	@Override
	protected File rotatedFile(Calendar now) {
		if (handler == null || pattern == null) {
			return super.rotatedFile(now);
		}
		return handler.getPatternedTime(pattern, (Calendar) now.clone());
	}
}
