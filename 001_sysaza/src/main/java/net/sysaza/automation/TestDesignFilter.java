/*
 * Fetches test suite header records tied to a test design through the Nate fetch service, using
 * the context given at construction. Suite nwIds come either from the design's child test case
 * records or from a design-to-suite link table. They are gathered into a filter of the form {nwId:
 * {$in: [...]}}, and the fetched suite documents are then stamped with a Lifecycle value in place.
 */
package net.sysaza.automation;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class TestDesignFilter
{
	/**
	 * Passed to every NateService operation and AutomationNateUtils call below.
	 */
	NwContext nwContext;

	public TestDesignFilter(NwContext nwContext)
	{
		this.nwContext = nwContext;
	}

	public Document buildTestSuiteFilterFromTestDesign(String nwId) throws NwException
	{
		//Fetch associated test cases
		FetchOperation fetch;
		List <String> testSuiteNwIds = new ArrayList<>();
		fetch = NateService.getService().createChildFetchOperation(nwContext, nwId, "NWATTestDesignCases", null);
		// Try-with-resources closes the result set even when reading a record throws.
		try (ResultSet resultSet = fetch.execute())
		{
	    	while (resultSet.hasNext())
	    	{
	    		NateRecord testCase = resultSet.next();
	    		String testSuiteNwId = testCase.getDataDocument().getString("NWATTestSuite");
	            if (testSuiteNwId != null)
	            {
	    	    	// Keeps only the first occurrence: cases pointing at suites A, A and B give
	    	    	// [A, B]; cases without an NWATTestSuite value were skipped above.
	    	    	if ((!testSuiteNwIds.contains(testSuiteNwId)))
	    	    	{
	    	    		testSuiteNwIds.add(testSuiteNwId);
	    		  	}
	            }
	        }
		}
		//Setup filter for the following test suite fetch
		return new Document("nwId", new Document ("$in", testSuiteNwIds));
	}

	public List<Document> fetchTestSuitesFromNwIdList(String lifecycle, List <String> testSuiteNwIds) throws NwException
	{
		List<Document> testSuites = AutomationNateUtils.fetchRecords(nwContext, "NWATTestSuiteHeader", new Document("nwId", new Document ("$in", testSuiteNwIds)));
		return persistLifecycle(lifecycle, testSuites);
	}

	/**
	 * Mutates each document in place and returns the same list, so callers may ignore the result;
	 * an empty list comes back unchanged.
	 */
	public List<Document> persistLifecycle(String lifecycle, List<Document> testSuites)
	{
		for(Document suite : testSuites)
		{
			suite.put("Lifecycle", lifecycle);
		}
		return testSuites;
	}

	public List<Document> fetchAndFilterTestSuites(Document inDoc) throws NwException
	{
		List<Document> filteredSuites = new ArrayList<>();
		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable("NWATTestSuiteHeader");
		specBuilder.setFilterCriteria(inDoc);
		FetchOperation fetchOp = NateService.getService().createFetchOperation(nwContext, specBuilder.build());
		try (ResultSet resultSet = fetchOp.execute())
		{
			while(resultSet.hasNext())
				filteredSuites.add(resultSet.next().getDataDocument());
		}
		return filteredSuites;
	}

	/**
	 * Mutates and returns the same document, leaving only keys meant as filter criteria, for
	 * example before passing it to fetchAndFilterTestSuites.
	 */
	public Document removeNonFilterFields(Document inDoc)
	{
		if(inDoc.get("BatchTestName") != null)
			inDoc.remove("BatchTestName");
		if(inDoc.get("Lifecycle") != null)
			inDoc.remove("Lifecycle");
		if(inDoc.getString("NWATTestDesignName") != null)
			inDoc.remove("NWATTestDesignName");
		if(inDoc.getBoolean("Rerun") != null)
			inDoc.remove("Rerun");
		return inDoc;
	}

    public String fetchTestDesignName(String nwId) throws NwException 
    {
    	FetchOperation fetchOp = NateService.getService().createIdentityFetchOperation(nwContext, "NWATTestDesignsHeader", nwId, null);
        try (ResultSet resultSet = fetchOp.execute())
        {
            // An identity fetch with no row means the nwId is unknown, so it fails with
            // RECORD_NOT_FOUND instead of returning null; otherwise only the first record's name
            // is read.
            if (!resultSet.hasNext()) {
                    throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.RECORD_NOT_FOUND, "Test design nwId " + nwId);
            }
            else
            {
            	NateRecord testDesignNw = resultSet.next();
                return testDesignNw.getDataDocument().getString("NWATTestDesignName");
            }
        }	

    }

	public List<Document> fetchTestsFromAssociatedSuites(String lifecycle, String testDesignNwId) throws NwException
	{
		List<Document> testSuites;
		List<String> suiteNwIds = new ArrayList<>();
		// First reads the link records joining the design to its suites, then reuses the variable
		// for the suite headers fetched by the collected ids.
		testSuites = AutomationNateUtils.fetchRecords(nwContext, "NWATTestDesignSuitesLB", new Document ("NWATTestDesignHeader", testDesignNwId));
		for(Document result : testSuites)
			suiteNwIds.add(result.getString("NWATTestSuite"));
		testSuites = AutomationNateUtils.fetchRecords(nwContext, "NWATTestSuiteHeader", new Document ("nwId", new Document ("$in", suiteNwIds)));
		persistLifecycle(lifecycle, testSuites);
		return testSuites;
	}

}
