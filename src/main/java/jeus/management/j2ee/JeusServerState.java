package jeus.management.j2ee;

import java.util.Optional;

/**
 * the life cycle states of a JEUS server, as the server reports them and as the node manager keeps them
 */
public enum JeusServerState {
	STARTING, STANDBY, SUSPENDING, SUSPENDED, RESUMING, RUNNING, SHUTTING_DOWN, SHUTDOWN, SHUTDOWN_NEED_TO_RESTART;

	public static Optional<JeusServerState> fromString(String name) {
		for (JeusServerState state : values()) {
			if (state.name().equalsIgnoreCase(name == null ? null : name.trim())) {
				return Optional.of(state);
			}
		}
		return Optional.empty();
	}

	public boolean isRunning() {
		return this == RUNNING;
	}

	public boolean isStandby() {
		return this == STANDBY;
	}

	public boolean isStarting() {
		return this == STARTING;
	}

	public boolean isShutdown() {
		return this == SHUTDOWN;
	}

	public boolean isShuttingDown() {
		return this == SHUTTING_DOWN;
	}

	public boolean needToRestart() {
		return this == SHUTDOWN_NEED_TO_RESTART;
	}

	/**
	 * whether the server answers requests: running, standby or between suspend and resume
	 */
	public boolean isServiceUp() {
		return this == RUNNING || this == STANDBY || this == SUSPENDING || this == SUSPENDED || this == RESUMING;
	}
}
