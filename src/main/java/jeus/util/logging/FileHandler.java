/*
 * Writes log records to a file whose name can carry a date and an hour slot, either rotating that
 * file through a LogFileRotator or, with rotation off, fixing the name once from a pattern.
 * setProperty must run first: it reads the configuration map, builds the rotator, works out the
 * first rotation time and opens the output through openFile and open. During that first open an
 * error manager that only records exceptions is installed so failures can be rethrown, then
 * replaced by one that prints only the first later error. checkFileExist adds written bytes to the
 * rotator, recreates a missing file and reopens the output when a record's time passes
 * nextChangeTime or the size limit is reached. The fields file, nextChangeTime, currentDateTime
 * and logFileLastModifiedTime are shared by these paths.
 */
package jeus.util.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.ErrorManager;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * A <tt>Handler</tt> that writes log records to a file.
 */
public class FileHandler extends StreamHandler {

    /**
     * Default format (year, month, day) : yyyyMMdd
     */
    private static final String DEFAULT_FORMAT_DAY = "yyyyMMdd";
    /**
     * Default format (year, month, day, hour) : yyyyMMdd_HH
     */
    private static final String DEFAULT_FORMAT_HOUR = "yyyyMMdd_HH";

    /**
     * Default buffer size
     */
    private static final int DEFAULT_BUFFER = 1024;


    /**
     * Format String
     */
    private String dateFormat = DEFAULT_FORMAT_DAY;

    /**
     * append enable
     */
    private boolean append;
    /**
     * File pattern
     */
    private String pattern;

    /**
     * Buffer Size
     */
    private int bufferSize;

    /**
     * Permission
     */
    private String permission;

    /**
     * Chown
     */
    private String chown;

    /**
     * Time in milliseconds after which a record makes checkFileExist call open() again; it stays
     * Long.MAX_VALUE when rotation is off, so time alone never reopens the file.
     */
    private long nextChangeTime = Long.MAX_VALUE;

    /**
     * Moment at which checkFileExist next looks for a deleted file; each check moves it forward by
     * checkPeriod.
     */
    private long fileExistenceCheckTime = Long.MAX_VALUE;

    /**
     * 1000 * 60 * 10 = 600000 ms between existence checks.
     */
    private final static long checkPeriod = 1000 * 60 * 10; // 10 minute

    /**
     * The default combines the class name with this instance's hash code; setName replaces it.
     */
    private String name = this.getClass().getName() + "@" + this.hashCode();

    /**
     * Current logging file
     */
    private File file;

    /**
     * Set in setProperty from whichever of validSize, validHour or validDay is present, and
     * decides how validOption is read.
     */
    private FileRotator.FileRotationType rotationType;
    /**
     * Rolling valid option
     */
    private int validOption;
    /**
     * Path from the fileName property; with rotation on, open() always writes to this path.
     */
    private String fileName;
    /**
     * Value returned by rotator.setFile in open(); with rotation on, getPatternedTime takes the %h
     * slot from this time's hour instead of the clock.
     */
    private long logFileLastModifiedTime;

    /**
     * Time whose date fills %d when rotation is on: the existing file's last-modified time at
     * startup, later the time taken in each open() whose generate call succeeded.
     */
    private long currentDateTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns validOption only for HOUR rotation and 0 for every other type; getValidDay follows
     * the same rule for DAY.
     */
    public int getValidHour() {
        int validHour = 0;
        if (rotationType == FileRotator.FileRotationType.HOUR) {
            validHour = this.validOption;
        }
        return validHour;
    }

    public int getValidDay() {
        int validDay = 0;
        if (rotationType == FileRotator.FileRotationType.DAY) {
            validDay = this.validOption;
        }
        return validDay;
    }

    /**
     * Returns validOption for SIZE rotation; every other type reports 1024.
     */
    public int getValidSize() {
        int validSize = 1024;
        if (rotationType == FileRotator.FileRotationType.SIZE) {
            validSize = this.validOption;
        }
        return validSize;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isAppend() {
        return append;
    }

    public boolean isEnableRotation() {
        return enableRotation;
    }

    public int getRotationCount() {
        return rotationCount;
    }

    public String getRotationDir() {
        return rotationDir;
    }

    /**
     * @param format date format used in the file name
     */
    public void setDateFormat(String format) {
        this.dateFormat = format;
    }

    public String getFilePattern() {
        return pattern;
    }

    private boolean enableRotation;
    private int rotationCount;
    private String rotationDir;
    /**
     * Built in setProperty; open() and checkFileExist call it, so setProperty must run before
     * either.
     */
    private LogFileRotator rotator;

    private void openFile() throws IOException {
        LogManager manager = LogManager.getLogManager();

        // LogManager.checkAccess throws SecurityException when a security manager denies logging
        // control, before anything is opened.
        manager.checkAccess();

        InitializationErrorManager em
                = new InitializationErrorManager();

        setErrorManager(em);

        // Starts the ten-minute existence-check clock from this open.
        fileExistenceCheckTime = System.currentTimeMillis() + checkPeriod;

        // 저장될 로그파일을 생성한다.(날짜형식포함)
        if (!enableRotation) {
            // With rotation off the name is fixed once here from the pattern and the current date;
            // with it on, open() uses fileName instead.
            Calendar currentCal = (Calendar) Calendar.getInstance().clone();
            file = getPatternedTime(pattern, currentCal);
        }


        // A file whose name ends with JeusLoggerStatus.log is not opened here; checkFileExist
        // reopens it whenever it is missing.
        if (!getFileName().endsWith("JeusLoggerStatus.log")) {
            open();
        }

        // Only the last exception the recording manager captured is rethrown; IOException and
        // SecurityException keep their type, anything else is wrapped in a new IOException.
        Exception ex = em.lastException;
        if (ex != null) {
            if (ex instanceof java.io.IOException) {
                throw (java.io.IOException) ex;
            } else if (ex instanceof SecurityException) {
                throw (SecurityException) ex;
            } else {
                throw new IOException("Exception: " + ex);
            }
        }

        // After a successful first open, later errors go to a manager that prints only the first
        // one.
        setErrorManager(new JeusErrorManager());
    }

    /**
     * Special internal error manager for
     * detecting exceptions during initialization.
     */
    private class InitializationErrorManager extends ErrorManager {
        /**
         * Overwritten by every reported error, so only the latest survives for openFile to
         * rethrow.
         */
        private Exception lastException;

        @Override
        public void error(String msg, Exception ex, int code) {
            this.lastException = ex;
        }
    }

    /**
     * Private internal used ErrorManager Class
     */
    private static class JeusErrorManager extends ErrorManager {
        /**
         * Once set, every later error on this manager is dropped.
         */
        private boolean reported;

        @Override
        public synchronized void error(String msg, Exception ex, int code) {
            if (reported) {
                // We only report the first error, to avoid too much
                // noise.
                return;
            }
            this.reported = true;

            // The text starts with the manager's name and the ErrorManager code, so an
            // OPEN_FAILURE reads "jeus.util.logging.JeusErrorManager: 4".
            String text = "jeus.util.logging.JeusErrorManager: " + code;

            if (msg != null) {
                text += ": " + msg;
            }
            if (ex != null) {
                System.err.println(text + ", " + ex.toString());
                ex.printStackTrace();
            } else {
                System.err.println(text);
            }
        }
    }

    /**
     * Protected method to open file to write
     *
     * @throws FileNotFoundException
     */
    protected void open() throws FileNotFoundException {
        // Each call points the handler at a fresh output stream: with rotation on it reuses
        // fileName, lets the rotator generate, and opens with the append setting, where false
        // truncates the file.
        FileOutputStream fout;

        Calendar currentCal = (Calendar) Calendar.getInstance().clone();

        if (enableRotation) {
            file = new File(fileName);
        }
        // Remember the last-modified time of the log file reported by the rotator.
        logFileLastModifiedTime = rotator.setFile(file);

        // Missing parent directories are created so the FileOutputStream below can create the
        // file.
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }

        // The next boundary and the current time are read before generate runs, so the stored
        // change time and currentDateTime describe the moment of this open.
        long nextTime = rotator.getNextRotationTime(currentCal);
        long cTime = Calendar.getInstance().getTimeInMillis();

        boolean result = true;
        if (enableRotation) {
            result = rotator.generate(currentCal);
        }
        if (result) {
            fout = new FileOutputStream(file.getAbsolutePath(), append);
            if (enableRotation) {
                nextChangeTime = rotator.setNextRotationTime(nextTime);
                currentDateTime = cTime;
            }
        } else {
            // When generate returns false, the existing file is continued in append mode whatever
            // the append setting, and nextChangeTime and currentDateTime keep their old values.
            fout = new FileOutputStream(file.getAbsolutePath(), true);
        }
        // A negative bufferSize is passed as 0.
        this.setOutputStream(fout, bufferSize < 0 ? 0 : bufferSize);
        if (permission != null) {
            // Permissions are applied only when os.name lacks "windows"; on Windows only a notice
            // goes to standard error.
            if (System.getProperty("os.name").toLowerCase(Locale.US).contains("windows")) {
                System.err.println("[NOTICE] POSIX File permission is NOT AVAILABLE in Windows environments. Therefore, file permission can not be changed.");
                System.err.println("In the Windows environment, remove the Permission setting in the Log File Handler configuration.");
            } else {
                setFilePermission(file);
            }
        }
        if (chown != null) {
            setFileChown(file);
        }

    }

    private void setFileChown(File file) {

        // chown is "owner" or "owner,group"; an empty part is skipped, so ",staff" changes only
        // the group, and three or more parts change nothing. String.split drops trailing empty
        // parts, so "app," acts as "app".
        String[] options = this.chown.split(",");

        UserPrincipal owner = null;
        GroupPrincipal group = null;

        URI uri = file.toURI();
        Path p = Paths.get(uri);


        try {

            UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();

            if (options.length == 1) {
                if (options[0].length() > 0) {
                    owner = lookupService.lookupPrincipalByName(options[0]);
                }
            } else if (options.length == 2) {
                if (options[0].length() > 0) {
                    owner = lookupService.lookupPrincipalByName(options[0]);
                }
                if (options[1].length() > 0) {
                    group = lookupService.lookupPrincipalByGroupName(options[1]);
                }
            } else {
                return;
            }

            if (owner != null) {
                Files.setOwner(p, owner);
            }

            if (group != null) {
                // The group is set through the POSIX view without following symbolic links, while
                // Files.setOwner above follows them; any lookup or change failure is rethrown as
                // RuntimeException.
                Files.getFileAttributeView(p, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(group);
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void setFilePermission(File file) {
        try {
            URI uri = file.toURI();
            Path p = Paths.get(uri);
            // permission must be in the nine-character form PosixFilePermissions.fromString
            // accepts, such as "rw-r-----"; a malformed string or an I/O failure becomes a
            // RuntimeException.
            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(permission));
        } catch (IllegalArgumentException iae) {
            throw new RuntimeException(iae);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Returns a target output File
     * created as selected pattern(such as yyyyMMdd)
     *
     * @param pattern    A format pattern for a logging file
     * @param currentCal Calendar object includes additional datetime information
     * @return the target of a logging file
     */
    public File getPatternedTime(String pattern, Calendar currentCal) {

        // Built up one component at a time: each '/' turns the collected word into a directory
        // level below the previous one, and the text after the last '/' becomes the file name.
        File file = null;
        int previousCreateHourFraction = -1;

        String word = "";
        int ix = 0;
        boolean isCalendarUsed = false;
        // Single pass over the pattern: %d{n} adds the formatted date, %h{n} a two-digit hour slot
        // and %% a literal percent, each of %d and %h at most once, and both set validOption from
        // n. Without rotation, "logs/app_%d{1}_%h{6}.log" at 14:30 yields directory logs and name
        // app_, the yyyyMMdd date, then _12.log.
        while (ix < pattern.length()) {
            char ch = pattern.charAt(ix);
            ix++;
            char ch2 = 0;
            if (ix < pattern.length()) {
                // Lowercased, so %D and %H match too; at the pattern's last character ch2 stays 0.
                ch2 = Character.toLowerCase(pattern.charAt(ix));
            }

            // Only '/' separates components here, whatever File.separator is.
            if (ch == '/') {
                if (file == null) {
                    file = new File(word);
                } else {
                    file = new File(file, word);
                }
                word = "";
                continue;
            } else if (ch == '%') {
                if (ch2 == 'd') {
                    if (isCalendarUsed) {
                        throw new IllegalArgumentException("The %d should be at most one");
                    }
                    String parameter = getParamter(ix, pattern, ch2);
                    validOption = Integer.parseInt(parameter);
                    isCalendarUsed = true;

                    // HOUR rotation switches the format to yyyyMMdd_HH, replacing any format set
                    // earlier through setDateFormat.
                    if (rotationType == FileRotator.FileRotationType.HOUR) {
                        setDateFormat(DEFAULT_FORMAT_HOUR);
                    }
                    SimpleDateFormat format = new SimpleDateFormat(dateFormat);
                    String date = "";
                    if (enableRotation) {
                        date = format.format(new Date(currentDateTime));
                    } else {
                        date = format.format(currentCal.getTime());
                    }
                    word = word + date;
                    // ix points at the 'd', so adding the parameter length plus 3 skips 'd', '{',
                    // the digits and '}'; for "%d{1}" at index 0, ix moves from 1 to 5, just past
                    // '}'.
                    ix = ix + parameter.length() + 3;
                    continue;


                } else if (ch2 == 'h') {
                    /*
                     * Check whether the pattern 'h' is already used or not
                     */
                    if (previousCreateHourFraction >= 0) {
                        throw new IllegalArgumentException("The %h should be at most one");
                    }
                    /*
                     * find for '{'
                     */
                    String paramter = getParamter(ix, pattern, ch2);
                    validOption = Integer.parseInt(paramter);
                    // n is reduced modulo 24, except that positive multiples of 24 stay 24: 6
                    // gives 6, 30 gives 6, 48 gives 24 and 0 gives 0, which the check below
                    // rejects along with values such as 5 that do not divide 24.
                    int hour = validOption > 0 && validOption % 24 == 0 ? 24 : validOption % 24;

                    /*
                     * make sure the parameter value is one of divisors for 24
                     */
                    if (hour == 0 || 24 % hour > 0) {
                        throw new IllegalArgumentException("The parameter of %h should be one of divisors for 24");
                    }
                    /*
                     * When rotating, take the hour from the stored last-modified time of the log file.
                     */
                    if (enableRotation) {
                        Calendar cal = (Calendar) currentCal.clone();
                        cal.setTimeInMillis(logFileLastModifiedTime);
                        // Floors the file's last-modified hour to a multiple of hour; with hour 6,
                        // a file last written at 14:05 gives slot 12.
                        previousCreateHourFraction = cal.get(Calendar.HOUR_OF_DAY) / hour * hour;
                    } else {
                        previousCreateHourFraction = getCurrentTimeFraction(hour);

                    }
                    /*
                     * two digit format
                     */
                    NumberFormat formatter = new DecimalFormat("00");
                    // Two digits, so slot 0 prints as "00".
                    String hourFractionString = formatter.format(previousCreateHourFraction);
                    word = word + hourFractionString;
                    ix = ix + paramter.length() + 3;
                    continue;
                } else if (ch2 == '%') {
                    // "%%" yields one '%' and ix++ skips the second; any other character after '%'
                    // leaves the '%' to be copied literally below.
                    word = word + "%";
                    ix++;
                    continue;
                }
            }

            word = word + ch;
        }

        // %h without %d is rejected only after the whole pattern is read, so their order in the
        // pattern does not matter.
        if (isCalendarUsed == false && previousCreateHourFraction >= 0) {
            throw new IllegalArgumentException("The %h needs %d option");
        }
        // An empty pattern leaves file null, which is returned.
        if (word.length() > 0) {
            if (file == null) {
                file = new File(word);
            } else {
                file = new File(file, word);
            }
        }

        return file;
    }

    /*
     * this method makes most recent time according to the pattern 'h'
     */
    public int getCurrentTimeFraction(int hour) {
        Calendar cal = Calendar.getInstance();
        // Floors the current hour to a multiple of hour: at 19:00 with hour 8, 19 / 8 * 8 = 16.
        return cal.get(Calendar.HOUR_OF_DAY) / hour * hour;
    }

    private String getParamter(int ix, String pattern, char option) {
        // ix arrives at the option character, so the '{' must be next; the text up to '}' is
        // returned lowercased, and a missing brace throws IllegalArgumentException. Callers pass
        // it to Integer.parseInt, so non-digit text fails there with NumberFormatException.
        ix++;
        if (ix < pattern.length()) {
            char ch2 = Character.toLowerCase(pattern.charAt(ix));
            if (ch2 != '{') {
                throw new IllegalArgumentException("'{' should follow %" + option);
            }
            StringBuilder simpleDataFormat = new StringBuilder();
            ix++;
            if (ix < pattern.length()) {
                // find '}'
                ch2 = Character.toLowerCase(pattern.charAt(ix));
                while (ch2 != '}') {
                    simpleDataFormat.append(ch2);
                    ix++;
                    if (ix >= pattern.length()) {
                        throw new IllegalArgumentException("%" + option + "{} is not completed");
                    }
                    ch2 = Character.toLowerCase(pattern.charAt(ix));
                }
            } else {
                throw new IllegalArgumentException("%" + option + "{} is not completed");
            }
            return simpleDataFormat.toString();

        } else {
            throw new IllegalArgumentException("'{' should follow %" + option);
        }

    }

    /**
     * Sets property values to member variables
     *
     * @param propertyMap Contains all values for member variable assignment
     * @throws IOException
     */
    public void setProperty(Map propertyMap) throws IOException {
        fileName = (String) propertyMap.get("fileName");
        pattern = (String) propertyMap.get("pattern");

        Object value = propertyMap.get("enableRotation");
        // A missing enableRotation key means rotation is on; a string value goes through
        // Boolean.parseBoolean.
        enableRotation = (value == null) ||
                (value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean((String) value));

        rotationDir = (String) propertyMap.get("rotationDir");

        if (enableRotation) {
            // With rotation on, the pattern's directory is replaced by rotationDir, keeping the
            // name: on Unix, rotationDir "/r" and pattern "logs/app_%d{1}.log" become
            // "/r/app_%d{1}.log", and a bare "app.log" becomes "/r/app.log".
            int index = pattern.lastIndexOf(File.separator);
            if (index < 0) {
                pattern = rotationDir + File.separator + pattern;
            } else {
                pattern = rotationDir + pattern.substring(index);
            }
        }

        value = propertyMap.get("rotationCount");
        // Integer values are used as they are and strings are parsed; bufferSize below reads the
        // same way but defaults to 1024 instead of 0.
        rotationCount = (value == null) ? 0 :
                (value instanceof Integer ? (Integer) value : Integer.parseInt((String) value));

        permission = (String) propertyMap.get("permission");

        chown = (String) propertyMap.get("chown");

        value = propertyMap.get("bufferSize");
        bufferSize = (value == null) ? DEFAULT_BUFFER :
                (value instanceof Integer ? (Integer) value : Integer.parseInt((String) value));


        // validSize wins over validHour, which wins over validDay; one of the three must be
        // present, since with none the last branch parses a null string and throws
        // NumberFormatException.
        value = propertyMap.get("validSize");
        if (value != null) {
            validOption = (value == null) ? DEFAULT_BUFFER :
                    (value instanceof Integer ? (Integer) value : Integer.parseInt((String) value));
            rotationType = FileRotator.FileRotationType.SIZE;
        } else {
            value = propertyMap.get("validHour");
            if (value != null) {
                validOption = (value instanceof Integer ? (Integer) value : Integer.parseInt((String) value));
                rotationType = FileRotator.FileRotationType.HOUR;
            } else {
                value = propertyMap.get("validDay");
                validOption = (value instanceof Integer ? (Integer) value : Integer.parseInt((String) value));
                rotationType = FileRotator.FileRotationType.DAY;
            }
        }

        value = propertyMap.get("append");
        // A missing append key gives false.
        append = (value instanceof Boolean) ? (Boolean) value : Boolean.valueOf((String) value);

        FileRotator.FileRotatorBuilder builder = new FileRotator.FileRotatorBuilder();
        FileRotator.FileRotatorBuilder fileRotatorBuilder = builder.fileName(fileName)
                .pattern(pattern)
                .rotationDir(rotationDir)
                .rotationCount(rotationCount)
                .rotationType(rotationType)
                .validOption(validOption)
                .append(append);
        rotator = new LogFileRotator(fileRotatorBuilder);
        rotator.initialize(this);

        File logFile = new File(fileName);

        if (enableRotation) {

            if (logFile.exists()) {
                long lmt = logFile.lastModified();
                // One period is validOption hours for HOUR rotation and validOption days for any
                // other type; validHour 2 gives 7200000 ms.
                long period = (rotationType == FileRotator.FileRotationType.HOUR) ? 3600000L * validOption :
                        3600000L * 24 * validOption;

                long nextTime = rotator.getNextRotationTime(Calendar.getInstance());

                // A file last written before the start of the current period (nextTime - period)
                // belongs to an earlier period, so the rotator gets that start instead of the next
                // boundary; a current file keeps the next boundary only with append on. Example:
                // validHour 1, boundary 15:00, start 14:00, file written at 13:40.
                if (lmt < nextTime - period) {
                    nextChangeTime = rotator.setNextRotationTime(nextTime - period);
                } else if (append) {
                    nextChangeTime = rotator.setNextRotationTime(nextTime);
                } else {
                    nextChangeTime = rotator.setNextRotationTime(nextTime - period);
                }

                // %d in rotated names then shows the existing file's last write date, not today's.
                currentDateTime = lmt;

            } else {
                nextChangeTime = rotator.setNextRotationTime(rotator.getNextRotationTime(Calendar.getInstance()));
                currentDateTime = Calendar.getInstance().getTimeInMillis();
            }
        } else {
            // Without rotation only deletion of the file or size rotation can cause a reopen.
            nextChangeTime = Long.MAX_VALUE;
            currentDateTime = Calendar.getInstance().getTimeInMillis();
        }

        openFile();
    }

    protected void makeLogFile() {
        // Reopens only when the current file no longer exists on disk; open() then recreates the
        // parent directories and the file, and failures go to the error manager instead of being
        // thrown.
        if (!file.exists()) {
            try {
                close();
                open();
            } catch (FileNotFoundException e) {
                getErrorManager().error("Exception occurred during creating log file", e, ErrorManager.OPEN_FAILURE);
            } catch (IOException e) {
                getErrorManager().error("Exception occurred during close file output stream", e, ErrorManager.CLOSE_FAILURE);
            }
        }
    }

    protected void checkFileExist(long written, LogRecord record) throws FileNotFoundException {
        Calendar.getInstance();
        long currentTime = System.currentTimeMillis();
        long logRecordTime = record.getMillis();

        // Bytes are counted before any check, so the size decision below includes this record.
        rotator.increaseFileSize(written);
        // The status log is checked on every call because openFile never opened it.
        if (getFileName().endsWith("JeusLoggerStatus.log") && !file.exists()) {
            makeLogFile();
        }
        if (currentTime > fileExistenceCheckTime) {
            fileExistenceCheckTime = currentTime + checkPeriod;
            makeLogFile();
        }

        // The record's own timestamp is compared, not the clock; the repeated test under the lock
        // lets only one of several threads crossing the boundary reopen, since open() moves
        // nextChangeTime forward after a successful generate.
        if (logRecordTime > nextChangeTime) {
            synchronized (FileHandler.this) {
                if (logRecordTime > nextChangeTime) {
                    open();
                }
            }
        } else if (enableRotation) {
            // Size rotation happens only with rotation on, SIZE type, and the rotator reporting
            // its limit reached.
            if (rotationType == FileRotator.FileRotationType.SIZE && rotator.isRotateBySize()) {
                synchronized (FileHandler.this) {
                    open();
                }
            }
        }
    }
}
