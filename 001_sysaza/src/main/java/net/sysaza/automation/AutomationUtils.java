package net.sysaza.automation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reads test suites, flows, actions and steps from tenant core admin tables, and collects the
 * application IDs each suite's actions refer to.
 */
public class AutomationUtils  {

	/**
	 * Each entry pairs a table name with its BDM type. The value picks the connection and the
	 * whole entry is given to the query builder.
	 */
	private static final Map.Entry<String, BdmType> TEST_FLOW_DETAIL = Map.entry("NWATTestFlowDetail", BdmType.TENANTCOREADMIN);
	private static final Map.Entry<String, BdmType> TEST_FLOW_HEADER = Map.entry("NWATTestFlowHeader", BdmType.TENANTCOREADMIN);
	private static final Map.Entry<String, BdmType> TEST_ACTION = Map.entry("NWATTestActionsHeader", BdmType.TENANTCOREADMIN);
	private static final Map.Entry<String, BdmType> TEST_SUITE_DETAIL = Map.entry("NWATTestSuiteDetail", BdmType.TENANTCOREADMIN);
	/**
	 * Detail rows are sorted by this column so they come back in step order.
	 */
	private static final List<String> SEQUENCE_AS_LIST = Collections.singletonList("InternalSeq");
	
	public static final String NWAT_TEST_ACTION_NAME_HD = "NWATTestActionNameHD";
	  public static final String NWAT_TEST_ACTION_NAME_LOOKUP = "NWATTestActionNameLookup";
	  public static final String NWAT_ACTIVE_TESTS = "NWATTNightlyRun";
	  
	  public static final String NAVIGATE = "navigate";
	  public static final String APPLICATION_NAME = "ApplicationName";
	  public static final String DATA_ITEM_VALUE = "dataItemValue";
	  public static final String DATA_ITEM_TEST_VALUE = "dataItemTestValue";
	  public static final String CONTEXT = "context";
	  public static final String SET_APPLICATION = "setapplication";
	  
	  
	private final NwContext nwCtx;
	/**
	 * Captured once from the zone's base life when the object is built.
	 */
	private final String lifecycle;
	
	 public AutomationUtils(NwContext nwCtx) {
		 this.nwCtx = nwCtx;
		 this.lifecycle = nwCtx.getZoneData().getBaseLife();
	 }

	 /**
	   * Get details of a test suite which are given by document data of 
	   * child tables of {@code TEST_SUITE_DETAIL} type.
	   *
	   * @param testSuiteHeader {@link Document} object which contains data
	   * from the parent table of {@code TEST_SUITE_DETAIL} type.
	   * @return {@link List} of detail documents of the given test suite.
	   * @throws NwException When query operation to retrieve details fails
	   * for some reason.
	   */
	  public List<Document> getTestSuiteDetails(Document testSuiteHeader) throws NwException 
	  {
	    List<Document> docList = new ArrayList<>();
	    // The connection and result set are both closed by try-with-resources, the result set
	    // first. The type map makes the builder treat nwHeaderId as an ID and InternalSeq as a
	    // number when filtering and sorting.
	    try (var conn =
	             NwDbConnection.getConnection(nwCtx, TEST_SUITE_DETAIL.getValue());
	         var resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TEST_SUITE_DETAIL)
	             .setFieldTypeMap(Map.of("nwHeaderId", NwDataFieldType.ID,
	                 "InternalSeq", NwDataFieldType.NUMBER))
	             .setFilterCriteria(new Document("nwHeaderId", testSuiteHeader.getString("nwId")))
	             .setSortOrder(SEQUENCE_AS_LIST).setStreamMode(true).build().execute(conn))
	    {
	      // Stream mode yields rows as they are iterated. Every row is copied into the list, and a
	      // suite with no details gives an empty list.
	      while (resultSet.hasNext())
	      {
	        docList.add(resultSet.next());
	      }
	    }
	    return docList;
	  }

	  /**
	   * Get header data of the test flow named by the test suite detail at the
	   * given index.
	   *
	   * @param index position of the test suite detail in {@code testSuiteDetails}.
	   * @param testSuiteDetails detail documents of a test suite.
	   * @return Test flow header, or {@code null} if none is found.
	   */
	  public Document getTestFlowHeader(int index, List<Document> testSuiteDetails) throws NwException 
	  {
	    Document doc = null;
	    // An index outside testSuiteDetails throws IndexOutOfBoundsException before any query
	    // runs. A missing flow name lookup puts a null into the filter.
	    try( var conn  =  
	            NwDbConnection.getConnection(nwCtx, TEST_FLOW_HEADER.getValue());
	         var resultSet   = 
	            new NwDbQueryStatementLowLevelBuilder(nwCtx, TEST_FLOW_HEADER)
	                    .setFieldTypeMap(
	                            Map.of("NWATTestFlowName", NwDataFieldType.TEXT))
	                    .setFilterCriteria(new Document("NWATTestFlowName",
	                    testSuiteDetails.get(index).getString("NWATTestFlowNameLookup")))
	                    .setPaging(new Paging(1, 0))
	                    .build().execute(conn);)
	    {
	      // Only the first matching row is read, so if several flows share a name the rest are
	      // ignored.
	      if(resultSet.hasNext()) 
	      {
	          doc = resultSet.next();
	      }
	    }
	   
	    return doc;
	  }

	  /**
	   * Get details of a test flow which are given by document data of 
	   * child tables of {@code TEST_FLOW_DETAIL} type.
	   *
	   * @param testFlowHeader {@link Document} object which has data
	   * from the test flow header.
	   * @return {@link List} of detail documents of the given test flow.
	   * @throws NwException When query operation to retrieve details fails
	   * for some reason.
	   */
	  public List<Document> getTestFlowDetails(Document testFlowHeader) throws NwException 
	  {
	    List<Document> docList = new ArrayList<>();
	    try (var conn = NwDbConnection.getConnection(nwCtx, TEST_FLOW_DETAIL.getValue());
	         var resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, TEST_FLOW_DETAIL)
	             .setFieldTypeMap(Map.of("nwHeaderId", NwDataFieldType.ID, "InternalSeq", NwDataFieldType.NUMBER))
	             .setFilterCriteria(new Document("nwHeaderId", testFlowHeader.getString("nwId")))
	             .setSortOrder(SEQUENCE_AS_LIST).setStreamMode(true).build().execute(conn))
	    {
	      while (resultSet.hasNext())
	      {
	        docList.add(resultSet.next());
	      }
	    }
	    return docList;
	  }
	  
	  /**
	  * Get the first record of the {@code TEST_ACTION} table matching a filter.
	  *
	  * @param doc  filter criteria for the {@code TEST_ACTION} table.
	  * @param fieldTypeMap field types of the fields used in the filter
	  * @return The first matching record, or {@code null} if none is found.
	   * @throws NwException When query operation to retrieve details 
	   * fails for some reason.
	  */
	  public Document singleTableQuery(final Document doc
			  , Map<String, NwDataFieldType> fieldTypeMap)  throws NwException    {
	    Document returnDoc = null;
	    // Always queries the TEST_ACTION table, whatever fields the filter uses. fieldTypeMap must
	    // describe those fields.
	    try (var queryConnection =  NwDbConnection.getConnection(nwCtx, TEST_ACTION.getValue());
	    var resultSet =
	      new NwDbQueryStatementLowLevelBuilder(nwCtx, TEST_ACTION)
	         .setFieldTypeMap(fieldTypeMap)
	         .setFilterCriteria(doc)
	         .setPaging(new Paging(1, 0))
	         .build().execute(queryConnection)) {
	      if (resultSet.hasNext()) {
	        returnDoc = resultSet.next();
	      }
	      return returnDoc;
	    }
	  }
	  
	  /**
	   * Get ID of an application record in the {@code Applications} table whose
	   * name is given as parameter, preferring the record of the current lifecycle.
	   *
	   * @param appName  as application name
	   * @return Application document id, or {@code null} if none is found.
	   * @throws NwException When fetch operation to retrieve the application
	   * fails for some reason.
	   */
	  public String findApplicationNwId(String appName) throws NwException
	  {
	    // Matches the name within either lifecycle value given to the $or below.
	    Document appNameQuery = new Document("ApplicationName", appName);
	    var lifecycleQuery = new Document("$or", Arrays.asList(
	        new Document("Lifecycle", nwCtx.getZoneData().getBaseLife()),
	        new Document("Lifecycle", lifecycle)));
	    var filterCriteria = new Document("$and", Arrays.asList(appNameQuery, lifecycleQuery));
	    var appsFetch = new FetchSpecification.Builder().setTable("Applications")
	                        .setFilterCriteria(filterCriteria).build();
	    var applicationsFetch = NateService.getService().createFetchOperation(nwCtx,appsFetch);
	    String appNwId = null;
	    try (ResultSet applicationRecord = applicationsFetch.execute()){
	      while(applicationRecord.hasNext()) {
	        Document appRecord = applicationRecord.next().getDataDocument();
	        String queryResultLifecycle = appRecord.getString("Lifecycle");
	        // A record with no Lifecycle is treated as belonging to the base life.
	        if(queryResultLifecycle == null)
	          queryResultLifecycle = nwCtx.getZoneData().getBaseLife();
	        // The first record found is kept as a fallback, and any record matching the current
	        // lifecycle replaces it. Example: rows A (other lifecycle) then B (matching) give B's
	        // nwId; with two matching rows the later one wins.
	        if((lifecycle.equalsIgnoreCase(queryResultLifecycle))|| appNwId==null){
	          appNwId = appRecord.getString("nwId");
	        }
	      }
	    }
	    return appNwId;
	  }

	  /**
	   * Get details of all test steps that belong to a test action.
	   *
	   * @param testAction  {@link Document} object which has data
	   * of the test action.
	   * @return {@link List} of step documents of the given test action.
	   * @throws NwException When fetch operation to retrieve details
	   * fails for some reason.
	   */
	  public List<Document> getTestStepsDocsFromAction(Document testAction) throws NwException {
	    // Uses the Nate fetch service rather than a low-level query; steps are ordered by
	    // InternalSeq.
	    String actionNwId = testAction.getString("nwId");
	    List<Document> testSteps = new ArrayList<>();
	    var specBuilder = new FetchSpecification.Builder();
	    specBuilder.setTable("NWATTestActionSteps");
	    specBuilder.setFilterCriteria(new Document("nwHeaderId", actionNwId));
	    specBuilder.setSortOrder(List.of("InternalSeq"));
	    var fetchOp = NateService.getService().createFetchOperation(nwCtx, specBuilder.build());
	    try (ResultSet resultSet = fetchOp.execute()) {
	        while(resultSet.hasNext())
	          testSteps.add(resultSet.next().getDataDocument());
	    }
	    return testSteps;
	  }

	  /**
	   * Maps an application ID to the names of the suites that use it. A new name goes to the
	   * front of a freshly built list, and a name already present is not added again. Example:
	   * ["S1"] plus S2 gives ["S2", "S1"]; adding S1 again leaves the list unchanged.
	   */
	  public void addId(String nwId, Document testSuiteHeader, Map<String, List<String>> nwIdMap)
	  {
	    if(!nwIdMap.containsKey(nwId)) {
	      final ArrayList<String> suite = new ArrayList<>();
	      suite.add(testSuiteHeader.get("NWATTestSuiteName").toString());
	      nwIdMap.put(nwId, suite);
	    } else if(!nwIdMap.get(nwId).contains(testSuiteHeader.get("NWATTestSuiteName").toString())) {
	      var suite = new ArrayList<String>();
	      suite.add(testSuiteHeader.get("NWATTestSuiteName").toString());  
	      suite.addAll(nwIdMap.get(nwId));
	      nwIdMap.put(nwId, suite);
	    }
	  }

	  /**
	   * Walks the steps of an action. An importaction step recurses into the action named by its
	   * option data; navigate-ApplicationName steps and context-setapplication steps record the
	   * application's ID against the suite.
	   */
	  public void processTestAction(Document testAction, Document testSuiteHeader, Map<String, List<String>> nwIdMap)
	  {
	    processTestAction(testAction, testSuiteHeader, nwIdMap, new HashSet<>());
	  }

	  private void processTestAction(Document testAction, Document testSuiteHeader, Map<String, List<String>> nwIdMap, Set<String> visited)
	  {
	    if(!visited.add(testAction.getString("nwId")))
	      return;
	    try {      
	      List<Document> testSteps = getTestStepsDocsFromAction(testAction);
	      for (Document testStep : testSteps) {
	        // This is the only branch that null-checks the action type. The later branches call
	        // toString on it and on the group and option, so a step missing any of them raises an
	        // exception.
	        if(testStep.getString("NWATActionType")!=null && 
	            testStep.getString("NWATActionType").equalsIgnoreCase("importaction")) {
	          Document queryDoc = new Document("NWATTestActionNameHD", testStep.get("NWATActionOptionData", Document.class).getString("dataItemTestValue"));
	          Map<String, NwDataFieldType> fieldTypeMap = Map.of("NWATTestActionNameHD", NwDataFieldType.TEXT);
	          Document nestedTestAction = singleTableQuery(queryDoc, fieldTypeMap);
	          if(nestedTestAction!=null) {
	              processTestAction(nestedTestAction, testSuiteHeader, nwIdMap, visited);
	          }
	        } else if(AutomationUtils.NAVIGATE.equalsIgnoreCase(testStep.get("NWATActionType").toString())
	        	        ){
	          if(AutomationUtils.APPLICATION_NAME.equalsIgnoreCase(testStep.get("NWATActionOption").toString())) {
	            Document app = (Document) testStep.get("NWATActionOptionData");
	            String appName = Objects.toString(app.get("dataItemTestValue"), null);
	            if(appName!=null) {
	              String appId = findApplicationNwId(appName);          
	              addId(appId, testSuiteHeader, nwIdMap);
	            }
	          }
	        } else if(AutomationUtils.CONTEXT.equalsIgnoreCase(testStep.get("NWATActionGroup").toString()) &&
	            AutomationUtils.SET_APPLICATION.equalsIgnoreCase(testStep.get("NWATActionType").toString())) {
	              Document optionData = (Document) testStep.get("NWATActionOptionData");
	              // Thrown inside the try below, so it only ends processing of this action; the
	              // caller never receives it.
	              if(optionData == null)
	                  throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.STEP_MISSING_APP_NAME, testAction.getString("NWATTestActionNameHD"));
	                    
	              Document app = (Document) testStep.get("NWATActionOptionData");
	              String appName = Objects.toString(app.get("dataItemTestValue"), null);
	              if(appName!=null) {
	                String appId = findApplicationNwId(appName);          
	                addId(appId, testSuiteHeader, nwIdMap);
	              }
	            }
	      }
	    } catch (Exception e) {
	      // Every failure, including a failed fetch, is logged only at debug level. Steps after
	      // the failing one are skipped, and IDs already added to nwIdMap stay in place.
	      NwServerLogger.debug(() -> String.format("Invalid field withing Test Action or Test Step, skip theTest Action or Test Step."));
	    } 
	  }
}
