package net.sysaza.logicblocktestharness;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Test Group initialization provides a generic mechanism for test group instance manipulation.
 */
public class LogicBlockTestHarnessGroupInitialization
{
	/**
	 * Both stay null and 0 until initializeGroupTest runs.
	 */
	private String groupHeaderId;
	private int testCount;
	
	/**
	 * The method submits the test harness group when it is ready for processing.
	 * @param submitter - the {@link LogicBlockTestHarnessGroupSubmitter}
	 * @param nwUserContext - the {@link NwContext}
	 * @param sessionId - the automation test session Id
	 * @param groupTestDefinition - the test harness group record data
	 * @throws NwException
	 */
	public void initializeGroupTest(final LogicBlockTestHarnessGroupSubmitter submitter, final NwContext nwUserContext, 
				final String sessionId, final Document groupTestDefinition) 
					throws NwException
	{
		// Load the group definition and create its result header record
		final LogicBlockTestHarnessGroup groupTest = new LogicBlockTestHarnessGroup(nwUserContext, sessionId, groupTestDefinition);
		final Document groupHeaderRecord = groupTest.getTestHarnessGroupHeader();
		final String lifecycleOverride = groupHeaderRecord.getString("NWATLifecycle");
		final List<Document> testHarnessDefinitions = groupTest.getTestHarnessGroupDetails(groupHeaderRecord);
		
		// The result header is created before any submit, so every submitted test and complete()
		// receive a valid header id.
		this.groupHeaderId = groupTest.createLBTHGroupResult();
		this.testCount = testHarnessDefinitions.size();
		
		for (int i = 0; i < this.testCount; i++)
		{
			// Iterate through all tests in the current Test Harness Group
			final Document testDefinition = groupTest.getTestHarnessHeader(i, testHarnessDefinitions);
			// A non-empty group lifecycle replaces each test's own Lifecycle. An empty or missing
			// one leaves it unchanged.
			if (StringUtils.isNotEmpty(lifecycleOverride))
				testDefinition.put("Lifecycle", lifecycleOverride);
			submitter.submit(nwUserContext, testDefinition, sessionId, this.groupHeaderId, groupHeaderRecord);
		}
		
		// Called even for an empty group, with a count of 0.
		submitter.complete(nwUserContext, sessionId, this.groupHeaderId, groupHeaderRecord, this.testCount);
	}

	/**
	 * The method gets the test harness group header Id record.
	 * @return the record Id of the group header
	 */
	public String getGroupHeaderId()
	{
		return groupHeaderId;
	}

	/**
	 * The method gets the number of tests in the test harness group.
	 * @return the test count
	 */
	public int getTestCount()
	{
		return testCount;
	}
}
