package net.sysaza.logicblocktestharness.actioncoverage;

import java.util.Objects;

/**
 * Key used to access action coverage collected from test run data.
 */
public class LogicBlockTestCoverageKey {
	/**
	 * Identifies a logic block by name and lifecycle; both take part in equals and hashCode, so
	 * the key works in hash maps.
	 */
	private String logicBlockName;
	private String lifecycle;

	/**
	 * Create a key for accessing logic block coverage
	 * @param logicBlockName name of logic block
	 * @param lifecycle lifecycle of logic block (application and branch)
	 */
	public LogicBlockTestCoverageKey(String logicBlockName, String lifecycle) {
		super();
		this.logicBlockName = logicBlockName;
		this.lifecycle = lifecycle;
	}

	public String getLogicBlockName() {
		return logicBlockName;
	}

	public String getLifecycle() {
		return lifecycle;
	}

	@Override
	public int hashCode() {
		return Objects.hash(logicBlockName, lifecycle);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LogicBlockTestCoverageKey key = (LogicBlockTestCoverageKey) obj;
		// Both fields must be non-null here, or equals throws NullPointerException.
		return (logicBlockName.equals(key.logicBlockName) && lifecycle.equals(key.lifecycle));
	}
}
