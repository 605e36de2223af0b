package jeus.launcher;

/**
 * Settings of the launchers.
 */
public class JeusLauncherProperties {

	/**
	 * Whether a server in development mode starts with the hot swap agent (lib/system/jeus-hotswap.jar). No such
	 * agent ships, so it stays off.
	 */
	public static boolean USE_HOT_SWAP_AGENT = false;

	/**
	 * "64" adds -d64 to the server command (system property jeus.vm.bits; unset by default). Java 9 and later
	 * refuse -d64, so leave it unset on Java 17.
	 */
	public static String VM_BITS = System.getProperty("jeus.vm.bits");

	private JeusLauncherProperties() {
	}
}
