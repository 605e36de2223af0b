/*
 * Holds the node manager's catalogue of log messages as static fields. Each entry is a triple that
 * shares a number: an int field `_N`, a text template `_N_MSG` whose `{0}`, `{1}` slots take
 * arguments by position, and a `java.util.logging` Level `_N_LEVEL`. Nothing here formats or
 * writes a log record; the class only holds the entries for other code to read. When the class is
 * first initialized, the field initializers run from top to bottom, and then the closing static
 * block passes this class to `ErrorMsgManager.init`, so every Level field is already set when that
 * call starts.
 */
package jeus.util.message;

import java.util.logging.Level;

import jeus.util.logging.message.ErrorMsgManager;

/**
 * List of JEUS log messages.
 */
public class JeusMessage_NodeManager extends JeusMessage {
    /**
     * This is a compile-time constant, so other classes that read it get the text copied into
     * their own bytecode. A change to it reaches them only after they are recompiled. It is the
     * only field here that is not part of a numbered triple.
     */
    public static final String moduleName = "NodeManager";

    /**
     * `_1` is not final and has no initializer, so it reads 0 as far as this class's own code
     * goes. Because it is not a constant, readers see any later assignment at run time, unlike the
     * final strings. A new message needs a number that no field here uses, three fields named to
     * match, and a place above the static block so its Level is set before that block runs.
     */
    public static int _1;
    /**
     * The template takes one argument by position. For example, the argument `node.properties`
     * gives the text "Trying to read node.properties.". Like every `_N_MSG` field, it is a
     * constant that is inlined into callers at compile time.
     */
    public static final String _1_MSG = "Trying to read {0}.";
    /**
     * FINE has `intValue` 500, below INFO's 800. A `java.util.logging` threshold left at INFO
     * therefore drops this entry but keeps `_2`, which sits at INFO.
     */
    public static final Level _1_LEVEL = Level.FINE;

    public static int _2;
    public static final String _2_MSG = "Reading {0} failed.";
    public static final Level _2_LEVEL = Level.INFO;

    public static int _3;
    /**
     * Takes two arguments: `{0}` is the node shown in brackets and `{1}` is the place written to.
     * For example, the arguments (`node1`, `nodes.xml`) give "Node information for [node1] was
     * written to nodes.xml.".
     */
    public static final String _3_MSG = "Node information for [{0}] was written to {1}.";
    public static final Level _3_LEVEL = Level.INFO;

    public static int _4;
    public static final String _4_MSG = "Node information for [{0}] was removed from {1}.";
    public static final Level _4_LEVEL = Level.INFO;

    /**
     * The numbers jump from `_4` to `_7`, and no entry uses 5 or 6. The numbers act as
     * identifiers, not positions, so existing numbers must not be reused or shifted when entries
     * are added.
     */
    public static int _7;
    public static final String _7_MSG = "An SSH connection to [{0}] has been established.";
    public static final Level _7_LEVEL = Level.INFO;

    public static int _8;
    public static final String _8_MSG = "The SSH connection to [{0}] has been closed.";
    public static final Level _8_LEVEL = Level.INFO;

    public static int _9;
    /**
     * FINE keeps the full command text out of logs that run at INFO, while the connection open and
     * close entries around it stay visible at INFO.
     */
    public static final String _9_MSG = "Executing the SSH command: {0}";
    public static final Level _9_LEVEL = Level.FINE;

    public static int _10;
    public static final String _10_MSG = "JEUS is not installed on the node [{0}].";
    public static final Level _10_LEVEL = Level.FINE;

    public static int _11;
    public static final String _11_MSG = "Removing the remote directory [{0}] if it exists.";
    public static final Level _11_LEVEL = Level.FINE;

    public static int _12;
    /**
     * WARNING has `intValue` 900, one of the few levels above INFO in this block. A threshold
     * raised to WARNING still keeps this entry while dropping the INFO entries beside it.
     */
    public static final String _12_MSG = "The url file[{0}] could not delete.";
    public static final Level _12_LEVEL = Level.WARNING;

    public static int _13;
    /**
     * Takes two arguments: `{0}` is the directory and `{1}` is the elapsed time in milliseconds.
     * For example, (`/opt/node`, 120) gives "The remote directory [/opt/node] was
     * removed[120ms].".
     */
    public static final String _13_MSG = "The remote directory [{0}] was removed[{1}ms].";
    public static final Level _13_LEVEL = Level.INFO;

    public static int _14;
    public static final String _14_MSG = "Creating the zip file [{0}].";
    public static final Level _14_LEVEL = Level.INFO;

    public static int _15;
    /**
     * Each timing entry from here to `_22` takes only the duration in `{0}`, in milliseconds. It
     * relies on the entry just before it (`_14`, `_17`, `_19` or `_21`) to name what was timed.
     */
    public static final String _15_MSG = "Zipping completed in [{0}ms].";
    public static final Level _15_LEVEL = Level.INFO;

    public static int _16;
    public static final String _16_MSG = "Creating th directory [{0}] if it does not exist.";
    public static final Level _16_LEVEL = Level.FINE;

    public static int _17;
    public static final String _17_MSG = "Sending {0}.";
    public static final Level _17_LEVEL = Level.INFO;

    public static int _18;
    public static final String _18_MSG = "Sending completed in [{0}ms].";
    public static final Level _18_LEVEL = Level.INFO;

    public static int _19;
    public static final String _19_MSG = "Unpacking {0}.";
    public static final Level _19_LEVEL = Level.INFO;

    public static int _20;
    public static final String _20_MSG = "Unpacking completed in [{0}ms].";
    public static final Level _20_LEVEL = Level.INFO;

    public static int _21;
    public static final String _21_MSG = "Removing temporary zip files.";
    public static final Level _21_LEVEL = Level.INFO;

    public static int _22;
    public static final String _22_MSG = "Removing completed in [{0}ms].";
    public static final Level _22_LEVEL = Level.INFO;

    public static int _23;
    public static final String _23_MSG = "Configuring the environments.";
    public static final Level _23_LEVEL = Level.INFO;

    public static int _24;
    /**
     * FINE, unlike the INFO steps around it. A log at INFO shows that configuration happened but
     * not which property file was generated.
     */
    public static final String _24_MSG = "A new property file {0} has been generated.";
    public static final Level _24_LEVEL = Level.FINE;

    public static int _25;
    public static final String _25_MSG = "JEUS was successfully installed on the node [{0}].";
    public static final Level _25_LEVEL = Level.INFO;

    public static int _26;
    public static final String _26_MSG = "The standard output stream: {0}";
    public static final Level _26_LEVEL = Level.FINE;

    public static int _27;
    public static final String _27_MSG = "An error occurred while executing the command via SSH: {0}";
    public static final Level _27_LEVEL = Level.INFO;

    public static int _28;
    /**
     * The text is two literals joined with `+`. The sum is still a constant expression, so it is
     * inlined just like the single-literal templates, and the space at the end of the first
     * literal keeps the words apart.
     */
    public static final String _28_MSG = "The Domain Administration Server URL for starting the server was automatically "
            + "set because it was not defined.";
    public static final Level _28_LEVEL = Level.FINE;

    public static int _29;
    /**
     * Takes two arguments in order: the server name, then the URL it is started with.
     */
    public static final String _29_MSG = "Starting the server [{0}] with the Domain Administration Server URL [{1}].";
    public static final Level _29_LEVEL = Level.INFO;

    public static int _30;
    public static final String _30_MSG = "The downloaded JEUS zip file [{0}] was removed.";
    public static final Level _30_LEVEL = Level.INFO;

    public static int _31;
    /**
     * SEVERE has `intValue` 1000. This is the only entry in the class at SEVERE, so it stays
     * visible under any threshold up to SEVERE.
     */
    public static final String _31_MSG = "NodeManager JVM is shutting down";
    public static final Level _31_LEVEL = Level.SEVERE;

    /**
     * The numbers jump from `_31` to `_51`. The trailing markers on `_51` through `_98` are
     * ordinary comments to the compiler and do not change the value of the strings they follow.
     */
    public static int _51;
    public static final String _51_MSG = "Connecting to the node manager[{0}] failed. Verify that the node manager is functioning normally."; //$NON-NLS-1$
    /**
     * FINEST has `intValue` 300, the lowest level used here. This connect failure is therefore
     * hidden at the usual INFO threshold, while the similar `_59` stays visible at INFO and takes
     * no argument.
     */
    public static final Level _51_LEVEL = Level.FINEST;

    public static int _52;
    public static final String _52_MSG = "Attempting to connect to the node manager[{0}]."; //$NON-NLS-1$
    public static final Level _52_LEVEL = Level.INFO;

    public static int _53;
    public static final String _53_MSG = "Successfully connected to the node manager [{0}]."; //$NON-NLS-1$
    public static final Level _53_LEVEL = Level.INFO;

    public static int _54;
    /**
     * Takes a single argument meant to carry detail for a preceding entry; on its own, it names no
     * operation.
     */
    public static final String _54_MSG = "The detailed message: {0}"; //$NON-NLS-1$
    public static final Level _54_LEVEL = Level.FINE;

    public static int _55;
    public static final String _55_MSG = "Already connected to the node manager"; //$NON-NLS-1$
    public static final Level _55_LEVEL = Level.FINE;

    public static int _56;
    public static final String _56_MSG = "A patch cannot be created with directories.."; //$NON-NLS-1$
    public static final Level _56_LEVEL = Level.INFO;

    public static int _57;
    public static final String _57_MSG = "Successfully sent Domain Administration Server information to the node manager. {0}"; //$NON-NLS-1$
    public static final Level _57_LEVEL = Level.FINE;

    public static int _58;
    public static final String _58_MSG = "Sending Domain Administration Server information to the node manager failed. {0}"; //$NON-NLS-1$
    public static final Level _58_LEVEL = Level.INFO;

    public static int _59;
    public static final String _59_MSG = "Connection to the node manager failed. Verify that the node manager is functioning normally."; //$NON-NLS-1$
    public static final Level _59_LEVEL = Level.INFO;

    public static int _60;
    public static final String _60_MSG = "Sending Domain Administration Server information to the node manager failed. Verify SSL configuration."; //$NON-NLS-1$
    public static final Level _60_LEVEL = Level.INFO;

    public static int _61;
    public static final String _61_MSG = "Exception occured during connecting and sending DAS information to the node manager. Verify that the node manager is functioning normally."; //$NON-NLS-1$
    public static final Level _61_LEVEL = Level.INFO;

    public static int _62;
    /**
     * Its text takes no argument, so the retry limit is not shown in it.
     */
    public static final String _62_MSG = "Exceed to count to connecting to the node manager. Verify that the node manager is functioning normally."; //$NON-NLS-1$
    public static final Level _62_LEVEL = Level.INFO;

    public static int _63;
    public static final String _63_MSG = "Invalid patch file name. The patch file name should starts with jext, jlext, or jnext."; //$NON-NLS-1$
    public static final Level _63_LEVEL = Level.INFO;

    public static int _64;
    public static final String _64_MSG = "There is no patch files in directory {0}. Skip it."; //$NON-NLS-1$
    public static final Level _64_LEVEL = Level.INFO;

    public static int _65;
    public static final String _65_MSG = "Removing patch directory is not available."; //$NON-NLS-1$
    public static final Level _65_LEVEL = Level.INFO;

    public static int _66;
    public static final String _66_MSG = "Start rolling patch to nodes."; //$NON-NLS-1$
    public static final Level _66_LEVEL = Level.INFO;

    public static int _67;
    public static final String _67_MSG = "Failed to rolling patch to nodes."; //$NON-NLS-1$
    public static final Level _67_LEVEL = Level.INFO;

    public static int _68;
    public static final String _68_MSG = "Do not apply the patch to domain administrator server"; //$NON-NLS-1$
    public static final Level _68_LEVEL = Level.INFO;

    public static int _69;
    public static final String _69_MSG = "stop server[{0}] for applying patch."; //$NON-NLS-1$
    public static final Level _69_LEVEL = Level.INFO;

    public static int _70;
    public static final String _70_MSG = "Failed to delete file"; //$NON-NLS-1$
    public static final Level _70_LEVEL = Level.INFO;

    public static int _71;
    public static final String _71_MSG = "Try to restart the DAS for applying patch."; //$NON-NLS-1$
    public static final Level _71_LEVEL = Level.INFO;

    public static int _72;
    public static final String _72_MSG = "Try to apply the patch to this node."; //$NON-NLS-1$
    public static final Level _72_LEVEL = Level.INFO;

    public static int _73;
    public static final String _73_MSG = "Try to remove the patch to this node."; //$NON-NLS-1$
    public static final Level _73_LEVEL = Level.INFO;

    /**
     * `_80` through `_94` form a group about monitoring and restarting processes. Most of them
     * take one bracketed argument, and `_81` takes two: the target first, then the pid.
     */
    public static int _80;
    public static final String _80_MSG = "Start to monitor process [{0}]"; //$NON-NLS-1$
    public static final Level _80_LEVEL = Level.INFO;

    public static int _81;
    /**
     * Argument order is `{0}`, the target that was connected to, then `{1}`, the process id. For
     * example, (`srv1`, 4321) gives "Succeeded to Connect [srv1], and pid [4321]".
     */
    public static final String _81_MSG = "Succeeded to Connect [{0}], and pid [{1}]"; //$NON-NLS-1$
    public static final Level _81_LEVEL = Level.INFO;

    public static int _82;
    public static final String _82_MSG = "Connection refused : {0}"; //$NON-NLS-1$
    public static final Level _82_LEVEL = Level.INFO;

    public static int _83;
    public static final String _83_MSG = "Error occurs while connecting"; //$NON-NLS-1$
    public static final Level _83_LEVEL = Level.INFO;

    public static int _84;
    public static final String _84_MSG = "Disconnected."; //$NON-NLS-1$
    public static final Level _84_LEVEL = Level.INFO;

    public static int _85;
    public static final String _85_MSG = "Retrying to check the server[{0}] state."; //$NON-NLS-1$
    public static final Level _85_LEVEL = Level.INFO;

    public static int _86;
    public static final String _86_MSG = "The process [{0}] might shut down."; //$NON-NLS-1$
    public static final Level _86_LEVEL = Level.INFO;

    public static int _87;
    public static final String _87_MSG = "Try to restart process [{0}]"; //$NON-NLS-1$
    public static final Level _87_LEVEL = Level.INFO;

    public static int _88;
    public static final String _88_MSG = "Failed to monitor : [{0}]"; //$NON-NLS-1$
    public static final Level _88_LEVEL = Level.INFO;

    public static int _89;
    public static final String _89_MSG = "Failed to check process State"; //$NON-NLS-1$
    public static final Level _89_LEVEL = Level.INFO;

    public static int _90;
    public static final String _90_MSG = "Invalid process [{0}] config settings."; //$NON-NLS-1$
    public static final Level _90_LEVEL = Level.INFO;

    public static int _91;
    public static final String _91_MSG = "Process [{0}] terminated with error."; //$NON-NLS-1$
    public static final Level _91_LEVEL = Level.INFO;

    public static int _92;
    public static final String _92_MSG = "Process started [{0}]"; //$NON-NLS-1$
    public static final Level _92_LEVEL = Level.INFO;

    public static int _93;
    public static final String _93_MSG = "Monitoring [{0}] started"; //$NON-NLS-1$
    public static final Level _93_LEVEL = Level.FINE;

    public static int _94;
    public static final String _94_MSG = "Send message : [{0}]"; //$NON-NLS-1$
    /**
     * FINEST, so each sent message is logged only when the threshold is lowered to FINEST.
     */
    public static final Level _94_LEVEL = Level.FINEST;

    public static int _98;
    /**
     * Takes the node manager's process id in `{0}`. The numbers then jump from `_98` to `_101`.
     */
    public static final String _98_MSG = "Current active node manager's PID : [{0}]"; //$NON-NLS-1$
    public static final Level _98_LEVEL = Level.INFO;

    public static int _101;
    /**
     * `_101` through `_183` share the server-monitoring and request-handling part of the node
     * manager. Most entries in this range name the server through `{0}`.
     */
    public static final String _101_MSG = "The node manager is starting.";
    public static final Level _101_LEVEL = Level.INFO;

    public static int _102;
    public static final String _102_MSG = "Initializing the node manager configuration.";
    public static final Level _102_LEVEL = Level.INFO;

    public static int _103;
    public static final String _103_MSG = "The nodeManager config file does not exist. Creating a new configuration file.";
    public static final Level _103_LEVEL = Level.INFO;

    public static int _104;
    public static final String _104_MSG = "Creating the node manager properties failed.";
    public static final Level _104_LEVEL = Level.INFO;

    public static int _105;
    public static final String _105_MSG = "Loading the configuration file failed. Exiting the node manager.";
    /**
     * WARNING, above the INFO entries around it. A threshold raised to WARNING still shows why the
     * node manager exited after failing to load its configuration.
     */
    public static final Level _105_LEVEL = Level.WARNING;

    public static int _106;
    public static final String _106_MSG = "Use the SSH version of the node manager";
    public static final Level _106_LEVEL = Level.INFO;

    public static int _107;
    public static final String _107_MSG = "Acquiring a file lock for monitoring the server[{0}] failed.";
    public static final Level _107_LEVEL = Level.WARNING;

    public static int _108;
    public static final String _108_MSG = "Beginning to listen: {0}.";
    public static final Level _108_LEVEL = Level.INFO;

    public static int _109;
    public static final String _109_MSG = "Processing the request......";
    /**
     * The text is the same idea as `_111`, without the bracketed suffix. The suffix is what tells
     * a reader whether the plain or the SSL listener handled the request.
     */
    public static final Level _109_LEVEL = Level.INFO;

    public static int _110;
    public static final String _110_MSG = "Beginning to listen via SSL: {0}.";
    public static final Level _110_LEVEL = Level.INFO;

    public static int _111;
    public static final String _111_MSG = "Processing the request......[SSL Listener]";
    public static final Level _111_LEVEL = Level.INFO;

    public static int _112;
    public static final String _112_MSG = "Unable to decrypt the configured password.";
    public static final Level _112_LEVEL = Level.INFO;

    public static int _113;
    public static final String _113_MSG = "An exception occurred while initializing the SSL context.";
    public static final Level _113_LEVEL = Level.INFO;

    public static int _114;
    public static final String _114_MSG = "An exception occurred while accepting the connection from the client.";
    public static final Level _114_LEVEL = Level.INFO;

    public static int _115;
    public static final String _115_MSG = "Domain=[{0}], Server=[{1}]";
    /**
     * Two arguments, in order: domain, then server. For example, (`d1`, `s1`) gives "Domain=[d1],
     * Server=[s1]".
     */
    public static final Level _115_LEVEL = Level.INFO;

    public static int _116;
    public static final String _116_MSG = "Reading the server({0}) properties failed.";
    public static final Level _116_LEVEL = Level.INFO;

    public static int _117;
    public static final String _117_MSG = "Unable to find the server properties: {0}.";
    public static final Level _117_LEVEL = Level.INFO;

    public static int _118;
    public static final String _118_MSG = "Closing the listener failed.";
    public static final Level _118_LEVEL = Level.INFO;

    public static int _119;
    public static final String _119_MSG = "The node manager exited.";
    public static final Level _119_LEVEL = Level.INFO;

    public static int _120;
    public static final String _120_MSG = "An exception occurred while reading the server[{0}] state file.";
    public static final Level _120_LEVEL = Level.INFO;

    public static int _121;
    public static final String _121_MSG = "Closing the stream for the server[{0}] state file failed.";
    /**
     * FINEST, like the other close-stream failures (`_132`, `_134`). A failure to close a stream
     * is kept out of normal logs, while the matching read or write failure sits at INFO.
     */
    public static final Level _121_LEVEL = Level.FINEST;

    public static int _122;
    public static final String _122_MSG = "An InterruptedException occurred while waiting for the stop signal.";
    public static final Level _122_LEVEL = Level.FINEST;

    public static int _123;
    public static final String _123_MSG = "Starting the server[{0}] failed.";
    public static final Level _123_LEVEL = Level.WARNING;

    public static int _124;
    public static final String _124_MSG = "An exception occurred while reading the domain configuration.";
    public static final Level _124_LEVEL = Level.INFO;

    public static int _125;
    /**
     * Takes the server in `{0}` and a detail text in `{1}`. The final period follows `{1}`, so a
     * detail that ends with its own period shows two.
     */
    public static final String _125_MSG = "Stopping the server[{0}] failed. The detailed message: {1}.";
    public static final Level _125_LEVEL = Level.WARNING;

    public static int _126;
    public static final String _126_MSG = "Getting the server MBean failed.";
    public static final Level _126_LEVEL = Level.INFO;

    public static int _127;
    public static final String _127_MSG = "The server[{0}] has already shut down.";
    public static final Level _127_LEVEL = Level.INFO;

    public static int _128;
    public static final String _128_MSG = "Getting the server[{0}] state failed.";
    public static final Level _128_LEVEL = Level.INFO;

    public static int _129;
    public static final String _129_MSG = "An InterruptedException occurred while getting the state of the server[{0}].";
    public static final Level _129_LEVEL = Level.INFO;

    public static int _130;
    public static final String _130_MSG = "An exception occurred while writing the server[{0}] state to file.";
    public static final Level _130_LEVEL = Level.INFO;

    public static int _131;
    public static final String _131_MSG = "An exception occurred while reading the server[{0}] address from the file.";
    public static final Level _131_LEVEL = Level.INFO;

    public static int _132;
    public static final String _132_MSG = "An exception occurred while closing the stream for the server[{0}] address file.";
    public static final Level _132_LEVEL = Level.FINEST;

    public static int _133;
    public static final String _133_MSG = "An exception occurred while writing the server[{0}] PID to file.";
    public static final Level _133_LEVEL = Level.INFO;

    public static int _134;
    public static final String _134_MSG = "An exception occurred while closing the stream for the server[{0}] PID file.";
    public static final Level _134_LEVEL = Level.FINEST;

    public static int _135;
    public static final String _135_MSG = "Receiving the file[{0}] failed.";
    public static final Level _135_LEVEL = Level.WARNING;

    public static int _136;
    public static final String _136_MSG = "Handling the message failed.";
    public static final Level _136_LEVEL = Level.INFO;

    public static int _137;
    /**
     * `{1}` appears before `{0}` in the text, so callers pass the domain first and the server
     * second, even though the server is named first. For example, (`d1`, `s1`) gives "Beginning to
     * monitor the server[s1] in the domain[d1].".
     */
    public static final String _137_MSG = "Beginning to monitor the server[{1}] in the domain[{0}].";
    public static final Level _137_LEVEL = Level.INFO;

    public static int _138;
    public static final String _138_MSG = "The server[{0}] might have shut down.";
    public static final Level _138_LEVEL = Level.INFO;

    public static int _139;
    public static final String _139_MSG = "The server[{0}] process was forcibly shutdown.";
    public static final Level _139_LEVEL = Level.INFO;

    public static int _140;
    /**
     * Takes three arguments: the server, the restart count limit, and the window in milliseconds.
     * For example, (`s1`, 3, 60000) gives "Restarting the server[s1] failed because the restarting
     * count exceeded 3 times in 60000ms.".
     */
    public static final String _140_MSG = "Restarting the server[{0}] failed because the restarting count exceeded {1} times in {2}ms.";
    public static final Level _140_LEVEL = Level.INFO;

    public static int _141;
    public static final String _141_MSG = "The server[{0}] process shut down normally.";
    public static final Level _141_LEVEL = Level.INFO;

    public static int _142;
    /**
     * Pairs with `_145`. Both take the server in `{0}` and the process id in `{1}`, and both sit
     * at INFO, so the log shows the liveness check whichever way it turns out.
     */
    public static final String _142_MSG = "The process may not be alive(Server={0}, Process ID={1}).";
    public static final Level _142_LEVEL = Level.INFO;

    public static int _143;
    /**
     * The order is reversed from most entries: `{0}` is the previous state and `{1}` is the
     * server. For example, (`RUNNING`, `s1`) names `RUNNING` first and `s1` second.
     */
    public static final String _143_MSG = "The previous state of the server was {0}. The server[{1}] is seem to shutdown forcibly.";
    public static final Level _143_LEVEL = Level.INFO;

    public static int _144;
    public static final String _144_MSG = "The server[{0}] is in an unknown state.";
    public static final Level _144_LEVEL = Level.INFO;

    public static int _145;
    public static final String _145_MSG = "The process is alive(Server={0}, Process ID={1}).";
    public static final Level _145_LEVEL = Level.INFO;

    public static int _146;
    public static final String _146_MSG = "The server[{0}] will be restarted...";
    public static final Level _146_LEVEL = Level.INFO;

    public static int _147;
    public static final String _147_MSG = "An exception occurred while connecting to the server[{0}].";
    public static final Level _147_LEVEL = Level.INFO;

    public static int _148;
    public static final String _148_MSG = "An InterruptedException occurred while monitoring the server[{0}].";
    public static final Level _148_LEVEL = Level.INFO;

    public static int _149;
    public static final String _149_MSG = "An exception occurred while waiting for the server[{0}] process to exit.";
    public static final Level _149_LEVEL = Level.FINEST;

    public static int _150;
    public static final String _150_MSG = "An exception occurred while executing the jps or ps command.";
    /**
     * CONFIG has `intValue` 700, between FINE and INFO. This is the only CONFIG entry in the
     * class, so a threshold at INFO hides it, but one at CONFIG shows it.
     */
    public static final Level _150_LEVEL = Level.CONFIG;

    public static int _151;
    public static final String _151_MSG = "Connected to the client. Starting the message handler.";
    public static final Level _151_LEVEL = Level.INFO;

    public static int _152;
    public static final String _152_MSG = "Received the message: {0}";
    public static final Level _152_LEVEL = Level.FINE;

    public static int _153;
    public static final String _153_MSG = "Received an unknown message from the client.";
    public static final Level _153_LEVEL = Level.WARNING;

    public static int _154;
    public static final String _154_MSG = "An exception occurred while handling messages.";
    public static final Level _154_LEVEL = Level.WARNING;

    public static int _155;
    public static final String _155_MSG = "The change message: {0}";
    public static final Level _155_LEVEL = Level.FINE;

    public static int _156;
    public static final String _156_MSG = "Successfully stopped the server[{0}].";
    public static final Level _156_LEVEL = Level.INFO;

    public static int _157;
    /**
     * Takes the server in `{0}` and the process id in `{1}`, like its failure counterpart `_161`.
     * That one is also at INFO, so success and failure show at the same threshold.
     */
    public static final String _157_MSG = "Successfully killed the server[{0}], pid={1}.";
    public static final Level _157_LEVEL = Level.INFO;

    public static int _158;
    public static final String _158_MSG = "The server[{0}] has already shut down or the connection is not valid.";
    public static final Level _158_LEVEL = Level.WARNING;

    public static int _159;
    public static final String _159_MSG = "The server[{0}] will be restarted.";
    public static final Level _159_LEVEL = Level.INFO;

    public static int _160;
    public static final String _160_MSG = "The server[{0}] will not be restarted, because option serverAutoRestart set to false.";
    public static final Level _160_LEVEL = Level.INFO;

    public static int _161;
    public static final String _161_MSG = "Failed to kill the server[{0}], pid={1}";
    public static final Level _161_LEVEL = Level.INFO;

    public static int _162;
    public static final String _162_MSG = "Failed to start the server[{0}].";
    public static final Level _162_LEVEL = Level.WARNING;

    public static int _163;
    public static final String _163_MSG = "Trying to start the DAS[domain={0}, server={1}].";
    /**
     * WARNING, though it reports an attempt rather than a failure. Its two arguments are the
     * domain, then the server, the same order as `_167` and `_169`.
     */
    public static final Level _163_LEVEL = Level.WARNING;

    public static int _164;
    public static final String _164_MSG = "Trying to kill the server process [{0}].";
    public static final Level _164_LEVEL = Level.FINE;

    public static int _165;
    public static final String _165_MSG = "Retrying to check the server[{0}] state.";
    /**
     * Same text and level as `_85`. The two entries differ only by number, so only the number
     * shows which one was used.
     */
    public static final Level _165_LEVEL = Level.INFO;

    public static int _166;
    public static final String _166_MSG = "File Not Founds. [{0}]";
    public static final Level _166_LEVEL = Level.INFO;

    public static int _167;
    public static final String _167_MSG = "The monitoring thread is finished[domain={0}, server={1}].";
    public static final Level _167_LEVEL = Level.FINE;

    public static int _168;
    public static final String _168_MSG = "Unable to get patch information";
    public static final Level _168_LEVEL = Level.INFO;

    public static int _169;
    public static final String _169_MSG = "Could not monitor the server[domain={0}, server={1}].";
    public static final Level _169_LEVEL = Level.WARNING;

    public static int _170;
    public static final String _170_MSG = "The server[{0}] might have shut down(check on boot-time).";
    public static final Level _170_LEVEL = Level.INFO;

    public static int _171;
    public static final String _171_MSG = "The server[{0}] might have shut down. This server is shutdown normally.";
    public static final Level _171_LEVEL = Level.INFO;

    public static int _172;
    public static final String _172_MSG = "Succeessfully deleted the patch file[{0}].";
    public static final Level _172_LEVEL = Level.INFO;

    public static int _173;
    public static final String _173_MSG = "Failed to delete the patch file[{0}]. Try to retry it.";
    public static final Level _173_LEVEL = Level.FINE;

    public static int _174;
    public static final String _174_MSG = "Could not delete the patch file[{0}].";
    public static final Level _174_LEVEL = Level.WARNING;

    public static int _175;
    public static final String _175_MSG = "Succeeded to receive domain backup file to [{0}].";
    public static final Level _175_LEVEL = Level.INFO;

    public static int _176;
    public static final String _176_MSG = "The server [{0}] might be running. Stop restarting server.";
    public static final Level _176_LEVEL = Level.INFO;

    public static int _177;
    public static final String _177_MSG = "Starting the server[{0}] failed. Try to restart.";
    public static final Level _177_LEVEL = Level.WARNING;

    public static int _178;
    public static final String _178_MSG = "Reading PID file failed. Skip ps check.";
    /**
     * Takes no argument. The text names the skipped step, not which server's PID file failed.
     */
    public static final Level _178_LEVEL = Level.INFO;

    public static int _179;
    public static final String _179_MSG = "Starts to re-monitoring server [{0}]";
    public static final Level _179_LEVEL = Level.INFO;

    public static int _180;
    public static final String _180_MSG = "Check the server state. [{0}]\n{1}";
    /**
     * The `\n` puts the second argument on its own line. For example, (`s1`, `RUNNING`) gives
     * "Check the server state. [s1]" followed by a line holding `RUNNING`.
     */
    public static final Level _180_LEVEL = Level.FINEST;

    public static int _181;
    public static final String _181_MSG = "Server = {0}, exitValue = {1}";
    /**
     * Pairs with `_182`. Both take the server in `{0}` and a value in `{1}`, and both sit at
     * FINEST, so they appear only in the most detailed logs.
     */
    public static final Level _181_LEVEL = Level.FINEST;

    public static int _182;
    public static final String _182_MSG = "Server = {0}, waitForValue = {1}";
    public static final Level _182_LEVEL = Level.FINEST;

    public static int _183;
    public static final String _183_MSG = "The server manager seems to be deleted by the monitoring thread.";
    public static final Level _183_LEVEL = Level.INFO;

    public static int _201;
    /**
     * `_201` through `_219` cover the standby node manager and its exchange with the active one.
     * Most entries in this range sit at FINE or FINEST.
     */
    public static final String _201_MSG = "The standby node manager is starting.";
    public static final Level _201_LEVEL = Level.INFO;

    public static int _202;
    public static final String _202_MSG = "Standby node manager activated.";
    public static final Level _202_LEVEL = Level.INFO;

    public static int _203;
    public static final String _203_MSG = "Standby process command is : ";
    /**
     * Takes no argument, and the text ends with a colon and a space. `_204` holds only a bracketed
     * `{0}`.
     */
    public static final Level _203_LEVEL = Level.FINEST;

    public static int _204;
    public static final String _204_MSG = "[{0}]";
    public static final Level _204_LEVEL = Level.FINEST;

    public static int _205;
    public static final String _205_MSG = "Executing standby node manager failed";
    public static final Level _205_LEVEL = Level.INFO;

    public static int _206;
    public static final String _206_MSG = "An exception occurred while accepting the connection from the standby node manager.";
    public static final Level _206_LEVEL = Level.INFO;

    public static int _207;
    public static final String _207_MSG = "Received message from standby node manager : [{0}]";
    public static final Level _207_LEVEL = Level.FINEST;

    public static int _208;
    public static final String _208_MSG = "Received [{0}] message, Send pid [{1}] to standby node manager";
    public static final Level _208_LEVEL = Level.FINE;

    public static int _209;
    public static final String _209_MSG = "Initializing standby node manager failed.";
    public static final Level _209_LEVEL = Level.INFO;

    public static int _210;
    public static final String _210_MSG = "Send to active node manager : [{0}]";
    public static final Level _210_LEVEL = Level.FINE;

    public static int _211;
    public static final String _211_MSG = "Receive from active node manager : [{0}]";
    public static final Level _211_LEVEL = Level.FINE;

    public static int _212;
    public static final String _212_MSG = "Send to active node manager : [{0}]";
    /**
     * Same text as `_210`, but at FINEST instead of FINE. `_213` repeats `_211` in the same way,
     * so the number chosen decides whether the exchange shows at a FINE threshold.
     */
    public static final Level _212_LEVEL = Level.FINEST;

    public static int _213;
    public static final String _213_MSG = "Receive from active node manager : [{0}]";
    public static final Level _213_LEVEL = Level.FINEST;

    public static int _214;
    public static final String _214_MSG = "Got terminate message from active node manager. Standby node manager terminates.";
    /**
     * INFO, unlike the FINE and FINEST exchange entries above it. At the usual threshold, the
     * standby's termination is logged while the message traffic that led to it is not.
     */
    public static final Level _214_LEVEL = Level.INFO;

    public static int _215;
    public static final String _215_MSG = "Active node manager might shut down. Activate standby node manager.";
    public static final Level _215_LEVEL = Level.INFO;

    public static int _216;
    public static final String _216_MSG = "Standby node manager failed to connect to active node manager. Standby node manager terminates.";
    public static final Level _216_LEVEL = Level.INFO;

    public static int _217;
    public static final String _217_MSG = "Interrupted while terminating standby process.";
    public static final Level _217_LEVEL = Level.INFO;

    public static int _218;
    public static final String _218_MSG = "Send [{0}] to standby node manager";
    public static final Level _218_LEVEL = Level.FINE;

    public static int _219;
    public static final String _219_MSG = "Cannot unzip [{0}].";
    public static final Level _219_LEVEL = Level.FINE;

    public static int _250;
    public static final String _250_MSG = "DAS[{0}] is already started";
    /**
     * `_250` and `_251` are both FINEST and take one name each. The first is for the DAS and the
     * second for an MS.
     */
    public static final Level _250_LEVEL = Level.FINEST;

    public static int _251;
    public static final String _251_MSG = "MS[{0}] is already started";
    public static final Level _251_LEVEL = Level.FINEST;

    public static int _301;
    public static final String _301_MSG = "Faild to set SSL setting";
    public static final Level _301_LEVEL = Level.INFO;

    public static int _303;
    public static final String _303_MSG = "SendSignalToNodeManager - starting the node thread for sending msg for node manager.";
    public static final Level _303_LEVEL = Level.FINEST;

    public static int _304;
    public static final String _304_MSG = "sendSignalToNodeManager - Creating thread to send signal to node manager.\n\tisAdminServer : {0} , dasUrl : {1}";
    /**
     * The `\n\t` puts the second half on an indented new line. Its two arguments, in order, are
     * the admin-server flag and the URL.
     */
    public static final Level _304_LEVEL = Level.FINEST;

    static {
        // This block runs once, when the class is first initialized. Static initializers run in
        // textual order, so it runs after every field initializer above it. The constant strings
        // are set even earlier, but moving this block above the fields would leave the Level
        // fields null when the class is handed to `ErrorMsgManager.init`.
        ErrorMsgManager.init(JeusMessage_NodeManager.class);
    }
}
