package net.sysaza.logicblocktestharness;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Interface defines methods to initiate and complete automated test instances
 */
public interface LogicBlockTestHarnessGroupSubmitter
{
	/**
	 * Initiate a test instance
	 * 
	 * @param nwCtx New application context to be used for all operations
	 * @param testDefinition The definition of the test to be initialized
	 * @param sessionId Unique id of the overall test session ( one group / all creations / etc.)
	 * @param groupHeaderId Unique id of the group result header record 
	 * @param groupHeaderRecord The group header record passed in so it never needs to be queried
	 * @throws NwException
	 */
	public void submit(final NwContext nwCtx, final Document testDefinition, final String sessionId, 
			final String groupHeaderId, final Document groupHeaderRecord) 
					throws NwException;
	
	/**
	 * Called on completion of all definitions
	 * 
	 * @param nwCtx New application context to be used for all operations
	 * @param groupSessionId Unique id of the overall test session ( one group / all creations / etc.)
	 * @param groupHeaderId Unique id of the group result header record 
	 * @param groupHeaderRecord The group header record passed in so it never needs to be queried
	 * @param testCount The number of tests run as part of the session
	 * @throws NwException
	 */
	public default void complete(final NwContext nwCtx, final String groupSessionId, final String groupHeaderId, 
			final Document groupHeaderRecord, final int testCount)  
					throws NwException {
		// Nothing to do by default
	}
}
