package jeus.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Moves a file aside (rotates it) so that a new one can be started, and keeps at most {@code rotationCount}
 * rotated files.
 * <p>
 * Rotation types: {@link FileRotationType#SIZE} rotates once the file has more than {@code validOption} KB
 * (0: whenever it is not empty, e.g. the JVM log of a server before it starts); {@link FileRotationType#DAY}
 * and {@link FileRotationType#HOUR} rotate when the next rotation time ({@link #setNextRotationTime(long)}) is
 * reached, every {@code validOption} days (from midnight) or hours (from the start of the day).
 * <p>
 * The rotated file is named after {@code pattern} when one is given ({@code %d{n}}: the date of the rotated
 * content, yyyyMMdd, or yyyyMMdd_HH for HOUR; {@code %h{n}}: its hour rounded down to a multiple of n;
 * {@code %%}: a '%'), relative to {@code rotationDir}; without a pattern it is the file name stamped with the
 * file's last-modified time ({@code jvm_20261210-234001.log}), in {@code rotationDir} or beside the file.
 * When the name is taken, {@code _1}, {@code _2}, ... is added before the extension.
 * Set {@code append(false)} to rotate a non-empty file at the first {@link #generate(Calendar)} in any case.
 */
public class FileRotator {

	public enum FileRotationType {
		SIZE, HOUR, DAY
	}

	/**
	 * Builder of a {@link FileRotator}; {@code fileName} is required.
	 */
	public static class FileRotatorBuilder {
		private String fileName;
		private String pattern;
		private String rotationDir;
		private int rotationCount;
		private FileRotationType rotationType = FileRotationType.SIZE;
		private int validOption;
		private boolean append = true;
		private boolean isLogFile = true;

		public FileRotatorBuilder() {
		}

		/** The file to rotate. */
		public FileRotatorBuilder fileName(String fileName) {
			this.fileName = fileName;
			return this;
		}

		/** The name pattern of the rotated files (see {@link FileRotator}). */
		public FileRotatorBuilder pattern(String pattern) {
			this.pattern = pattern;
			return this;
		}

		/** The directory of the rotated files. */
		public FileRotatorBuilder rotationDir(String rotationDir) {
			this.rotationDir = rotationDir;
			return this;
		}

		/** How many rotated files are kept; 0 keeps all. */
		public FileRotatorBuilder rotationCount(int rotationCount) {
			this.rotationCount = rotationCount;
			return this;
		}

		public FileRotatorBuilder rotationType(FileRotationType rotationType) {
			this.rotationType = rotationType;
			return this;
		}

		/** KB for SIZE, days for DAY, hours for HOUR. */
		public FileRotatorBuilder validOption(int validOption) {
			this.validOption = validOption;
			return this;
		}

		/** false: a non-empty file is rotated at the first generate, whatever its size or age. */
		public FileRotatorBuilder append(boolean append) {
			this.append = append;
			return this;
		}

		/** true: without a pattern, the time stamp goes before the extension (jvm_...log), else at the end. */
		public FileRotatorBuilder isLogFile(boolean isLogFile) {
			this.isLogFile = isLogFile;
			return this;
		}

		public FileRotator build() {
			return new FileRotator(this);
		}
	}

	private static final String STAMP_FORMAT = "yyyyMMdd-HHmmss";

	protected final String fileName;
	protected final String pattern;
	protected final String rotationDir;
	protected final int rotationCount;
	protected final FileRotationType rotationType;
	protected final int validOption;
	protected final boolean append;
	protected final boolean isLogFile;

	/** The file being written, set by {@link #setFile(File)}. */
	protected File file;

	/** Bytes of the current file, counted through {@link #increaseFileSize(long)}. */
	protected long currentSize;

	/** Bytes of the record about to be written (last {@link #increaseFileSize(long)}). */
	protected long pendingSize;

	private long nextRotationTime;

	private boolean firstGenerate = true;

	protected FileRotator(FileRotatorBuilder builder) {
		if (builder.fileName == null || builder.fileName.isEmpty()) {
			throw new IllegalArgumentException("The file name to rotate is not given.");
		}
		this.fileName = builder.fileName;
		this.pattern = builder.pattern;
		this.rotationDir = builder.rotationDir;
		// A negative count is taken as 0, which keeps all rotated files.
		this.rotationCount = Math.max(0, builder.rotationCount);
		this.rotationType = builder.rotationType == null ? FileRotationType.SIZE : builder.rotationType;
		this.validOption = builder.validOption;
		this.append = builder.append;
		this.isLogFile = builder.isLogFile;
		// A SIZE rotator never rotates by time. For DAY and HOUR, 0 makes the first generate
		// rotate a non-empty file until setNextRotationTime is called.
		this.nextRotationTime = rotationType == FileRotationType.SIZE ? Long.MAX_VALUE : 0L;
	}

	public FileRotationType getRotationType() {
		return rotationType;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Sets the file being written and takes its size.
	 *
	 * @return the last-modified time of the file (now when it does not exist)
	 */
	public long setFile(File file) {
		this.file = file;
		// The record counted before the file was set is added on top: a 900-byte file plus a
		// pending 200 gives 1100.
		currentSize = (file.exists() ? file.length() : 0L) + pendingSize;
		return file.exists() ? file.lastModified() : System.currentTimeMillis();
	}

	/**
	 * Counts bytes about to be written to the current file.
	 */
	public void increaseFileSize(long written) {
		// Only the last record is pending; each call replaces it but adds to currentSize.
		pendingSize = written;
		currentSize += written;
	}

	/**
	 * @return true when the current file should be rotated before the record counted last is written: it is a
	 *         SIZE rotator, the file is not empty and the record would take it over the size limit
	 */
	public boolean isRotateBySize() {
		return rotationType == FileRotationType.SIZE && sizeExceeded();
	}

	private boolean sizeExceeded() {
		// The size before the pending record. An empty file is never rotated by size, so an
		// oversized record still goes into a fresh file.
		long written = currentSize - pendingSize;
		// validOption 1 gives 1024 bytes: 1000 written plus a 100-byte record is 1100 and rotates.
		// validOption 0 rotates any non-empty file. 1024L keeps the product in long.
		return written > 0 && currentSize > validOption * 1024L;
	}

	/**
	 * @return the first rotation time after the given time (Long.MAX_VALUE for SIZE)
	 */
	public long getNextRotationTime(Calendar calendar) {
		// Works on a copy so the caller's calendar is left unchanged.
		Calendar cal = (Calendar) calendar.clone();
		int n = Math.max(1, validOption);
		switch (rotationType) {
		case DAY:
			truncateToDay(cal);
			// n=2 at 15:00 gives 00:00 two days later.
			cal.add(Calendar.DAY_OF_MONTH, n);
			return cal.getTimeInMillis();
		case HOUR:
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			truncateToDay(cal);
			Calendar nextDay = (Calendar) cal.clone();
			nextDay.add(Calendar.DAY_OF_MONTH, 1);
			// This is the next multiple of n hours from midnight, capped at the next midnight. n=5
			// at 13:20 gives 15:00; at 22:10 it gives 20+5=25, capped at 00:00.
			cal.add(Calendar.HOUR_OF_DAY, hour / n * n + n);
			return Math.min(cal.getTimeInMillis(), nextDay.getTimeInMillis());
		default:
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Sets when the next time-based rotation is due.
	 *
	 * @return the time in effect (Long.MAX_VALUE for SIZE)
	 */
	public long setNextRotationTime(long time) {
		nextRotationTime = rotationType == FileRotationType.SIZE ? Long.MAX_VALUE : time;
		return nextRotationTime;
	}

	/**
	 * Rotates the file when a rotation is due (see {@link FileRotator}), then removes the oldest rotated files
	 * beyond the rotation count.
	 *
	 * @param now the current time
	 * @return true when a new file can be started (the file was rotated, or has nothing to keep, or no rotation
	 *         was due); false when a due rotation failed, so that the file must be appended to
	 */
	public boolean generate(Calendar now) {
		if (file == null) {
			setFile(new File(fileName));
		}
		boolean first = firstGenerate;
		// Cleared even when nothing rotates, so append(false) acts only on the first call.
		firstGenerate = false;
		// A missing or empty file has nothing to keep; its size restarts at the pending record.
		if (!file.exists() || file.length() == 0) {
			currentSize = pendingSize;
			return true;
		}
		boolean due;
		if (!append && first) {
			due = true;
		} else if (rotationType == FileRotationType.SIZE) {
			due = sizeExceeded();
		} else {
			// generate never advances nextRotationTime; only setNextRotationTime does.
			due = effectiveTime(now) >= nextRotationTime;
		}
		if (!due) {
			return true;
		}
		// The name comes from the file's last-modified time, the time of its content, not from
		// now.
		File target = uniqueTarget(rotatedFile(now));
		// On failure the size is left as counted; false tells the caller to append to the current
		// file.
		if (!moveAside(file, target)) {
			return false;
		}
		// The new file holds only the record about to be written.
		currentSize = pendingSize;
		// Old files are removed only after a successful rotation, and only in the rotated file's
		// directory.
		removeOldFiles(target.getParentFile());
		return true;
	}

	/**
	 * @return the time against which the next rotation time is checked
	 */
	protected long effectiveTime(Calendar now) {
		return now.getTimeInMillis();
	}

	/**
	 * @return the name the current file gets when rotated
	 */
	protected File rotatedFile(Calendar now) {
		long lastModified = file.lastModified();
		if (pattern == null) {
			String name = file.getName();
			String stamp = new SimpleDateFormat(STAMP_FORMAT).format(new Date(lastModified));
			// When it is not a log file, the stamp follows the whole name: "data.bin" becomes
			// "data.bin_<stamp>".
			String ext = isLogFile ? extensionOf(name) : "";
			String base = name.substring(0, name.length() - ext.length());
			return new File(rotationParent(), base + "_" + stamp + ext);
		}
		File named = new File(expandPattern(pattern, lastModified));
		// A relative name is placed under rotationDir or beside the file; an absolute one is used
		// as is.
		if (!named.isAbsolute()) {
			named = new File(rotationParent(), named.getPath());
		}
		return named;
	}

	private File rotationParent() {
		if (rotationDir != null && !rotationDir.isEmpty()) {
			return new File(rotationDir);
		}
		File parent = file.getAbsoluteFile().getParentFile();
		return parent == null ? new File(".") : parent;
	}

	/** Expands %d{n}, %h{n} and %% with the given time. */
	private String expandPattern(String p, long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			// Options ignore case (%D{1} is %d{1}). A '%' at the very end is copied as is.
			char option = i + 1 < p.length() ? Character.toLowerCase(p.charAt(i + 1)) : 0;
			if (c == '%' && option == '%') {
				sb.append('%');
				i++;
			} else if (c == '%' && (option == 'd' || option == 'h')) {
				int open = i + 2;
				int close = p.indexOf('}', open);
				if (open >= p.length() || p.charAt(open) != '{' || close < 0) {
					throw new IllegalArgumentException("'{' should follow %" + option + " and be closed by '}'");
				}
				// n must be an integer, else a NumberFormatException is thrown.
				int n = Integer.parseInt(p.substring(open + 1, close).trim());
				if (option == 'd') {
					String format = rotationType == FileRotationType.HOUR ? "yyyyMMdd_HH" : "yyyyMMdd";
					sb.append(new SimpleDateFormat(format).format(cal.getTime()));
				} else {
					// n is taken modulo 24, at least 1. %h{6} at 14:xx gives "12"; %h{0} or %h{24}
					// gives the hour itself.
					int hours = Math.max(1, n % 24);
					sb.append(new DecimalFormat("00").format(cal.get(Calendar.HOUR_OF_DAY) / hours * hours));
				}
				i = close;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Adds _1, _2, ... before the extension while the name is taken. */
	private File uniqueTarget(File target) {
		// A name that resolves to the file being rotated counts as taken.
		if (!target.exists() && !target.getAbsoluteFile().equals(file.getAbsoluteFile())) {
			return target;
		}
		String name = target.getName();
		String ext = nameExtension(name);
		String base = name.substring(0, name.length() - ext.length());
		// If "app_x.log" is taken, "app_x_1.log" is tried, then "app_x_2.log", and so on until one
		// is free.
		for (int i = 1; ; i++) {
			File candidate = new File(target.getParentFile(), base + "_" + i + ext);
			if (!candidate.exists()) {
				return candidate;
			}
		}
	}

	/** The extension that the rotated names keep at their end (the pattern's, or the file's). */
	private String nameExtension(String name) {
		if (pattern != null) {
			String ext = patternExtension(lastSegment(pattern));
			// The pattern's extension is kept only if the expanded name still ends with it.
			return name.endsWith(ext) ? ext : "";
		}
		return isLogFile ? extensionOf(name) : "";
	}

	private static boolean moveAside(File from, File to) {
		try {
			File parent = to.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			try {
				// No REPLACE_EXISTING: uniqueTarget has already picked a free name.
				Files.move(from.toPath(), to.toPath());
			} catch (IOException moveFailed) {
				// e.g. a file held open elsewhere: copy it, then empty it
				Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
				// Truncates the file to zero so that writing restarts. If the copy throws, the
				// file is left as it was and false is returned.
				new FileOutputStream(from).close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Removes the oldest rotated files of the directory while there are more than rotationCount. */
	private void removeOldFiles(File dir) {
		// A count of 0 keeps every rotated file.
		if (rotationCount <= 0 || dir == null) {
			return;
		}
		Pattern names = rotatedNamePattern();
		File current = file.getAbsoluteFile();
		// Only names this rotator can produce are counted, never the live file.
		File[] files = dir.listFiles(f -> f.isFile() && names.matcher(f.getName()).matches()
				&& !f.getAbsoluteFile().equals(current));
		if (files == null || files.length <= rotationCount) {
			return;
		}
		List<File> rotated = new ArrayList<>(List.of(files));
		// Oldest last-modified first; the name breaks ties.
		rotated.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
		// With 7 matches and a count of 5, the 2 oldest are deleted.
		for (int i = 0; i < rotated.size() - rotationCount; i++) {
			rotated.get(i).delete();
		}
	}

	/** The names the rotated files of this rotator can have. */
	private Pattern rotatedNamePattern() {
		if (pattern == null) {
			String name = file.getName();
			String ext = isLogFile ? extensionOf(name) : "";
			String base = name.substring(0, name.length() - ext.length());
			// This matches base_<8 digits>-<6 digits>, an optional _n suffix, then the extension,
			// such as "jvm_<stamp>_2.log".
			return Pattern.compile(Pattern.quote(base) + "_[0-9]{8}-[0-9]{6}(_[0-9]+)?" + Pattern.quote(ext));
		}
		String namePattern = lastSegment(pattern);
		String ext = patternExtension(namePattern);
		String base = namePattern.substring(0, namePattern.length() - ext.length());
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < base.length(); i++) {
			char c = base.charAt(i);
			char option = i + 1 < base.length() ? Character.toLowerCase(base.charAt(i + 1)) : 0;
			if (c == '%' && option == '%') {
				regex.append('%');
				i++;
			} else if (c == '%' && (option == 'd' || option == 'h') && base.indexOf('}', i) > 0) {
				// %d expands to digits and '_' (yyyyMMdd or yyyyMMdd_HH), and %h to two digits.
				regex.append(option == 'd' ? "[0-9_]+" : "[0-9]{2}");
				i = base.indexOf('}', i);
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		regex.append("(_[0-9]+)?").append(Pattern.quote(ext));
		return Pattern.compile(regex.toString());
	}

	private static String lastSegment(String path) {
		// Either '/' or the platform separator ends a directory.
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
		return path.substring(slash + 1);
	}

	/** The extension of a name pattern: from its last '.' when no %d{}/%h{} follows it. */
	private static String patternExtension(String namePattern) {
		int dot = namePattern.lastIndexOf('.');
		// "app_%d{1}.log" gives ".log". "app.%d{1}" gives "", because a '}' follows the dot.
		return dot > 0 && dot > namePattern.lastIndexOf('}') ? namePattern.substring(dot) : "";
	}

	private static String extensionOf(String name) {
		int dot = name.lastIndexOf('.');
		// A leading dot (".profile") is not an extension.
		return dot > 0 ? name.substring(dot) : "";
	}

	private static void truncateToDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
}
