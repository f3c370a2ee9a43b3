/*
 * Sets up and manages a test tenant environment for automation runs. It can look up an environment
 * configuration name, then ask TestSuitePrep to create a run suite. It copies that suite's user,
 * tenant, zone and id into fields, then creates one user per group role and assigns that user's
 * roles. Instances are saved through NwDataUtils: preSerialization flattens the user-to-roles map
 * into a Document, and postDeserialization rebuilds the map and a fresh TestSuitePrep.
 * setAutomationCtx must be called before create when group roles are set, because user creation
 * opens its connections with automationCtx.
 */
package net.sysaza.logicblocktestharness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.authentication.UserSubTableHandler;
import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.exceptions.NwSysDataAccessException;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.nate.UpdateOperation;
import net.sysaza.dataaccess.testsuite.TestSuitePrep;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.PasswordHash;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@NwDataEnabled public class TestTenantEnvironmentController
{
	private static final String NWATGroupRoleName = "NWATGroupRoleName";
	private static final String NWATTestDesignRoles = "NWATTestDesignRoles";
	private static final String DIRECTORY = "Directory";
	private static final String NAME_NAME_INV_FILTER = "$ex_Name:NameNameInverted";
	private static final String USER_LOOKUP = "UserLookup";
	public static final String DEFAULT_LIFECYCLE = "DefaultLifecycle";
	private static final String ASSIGNED_ROLES = "AssignedRoles";
	private static final String BASE_SETTINGS = "BaseSettings";
	private static final String GLOBAL_SETTING = "GlobalSetting";
	private static final String NWATTestUserRoles = "NWATTestUserRoles";

	private NwContext automationCtx;
	private NwContext owningCtx;
	private TestSuitePrep testSuite;
	private String personalTenantName;

	/**
	 * Keys are user names and values are the role documents taken from a role group's
	 * NWATTestDesignRoles list; userNamesAndRolesDoc holds the same content in serializable form.
	 */
	private Map<String, List<Document>> userNamesAndRoles;

	/**
	 * Each constant's value is the suite type string passed to autoCreateRun; this class passes
	 * BASE from create and RUN from createPersonalTenant.
	 */
	enum TestSuiteType
	{
		BASE("Base"),
		RUN("Run"),
		NEW("New"),
		PERSONAL("Personal"),
		MANUAL("Manual");

		private final String value;

		private TestSuiteType(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	};

	@NwDataField(key = "personalTenant")
	private boolean personalTenant = false;

	@NwDataField(key = "groupRoles")
	private List<String> groupRoles;

	@NwDataField(key = "userNamesAndRoles")
	private Document userNamesAndRolesDoc;

	@NwDataField(key = "owningUser", required = true)
	private String owningUser;

	@NwDataField(key = "environmentName", required = true)
	private String environmentName;

	/**
	 * When non-null, this overrides testUser in getTestUser, and getTestUserPassword then returns
	 * an empty string.
	 */
	@NwDataField(key = "customTestUser")
	private String customTestUser = null;

	@NwDataField(key = "testUser")
	private String testUser;

	@NwDataField(key = "zone")
	private String zone;

	@NwDataField(key = "TestTenant")
	private String testTenant;

	@NwDataField(key = "nwId")
	private String testEnvironmentNwId;

	public Document toDocument() throws NwSysDataUtilsException
	{
		return NwDataUtils.objectToDocument(this);
	}

	/**
	 * Resolves environmentName from the automation environment table before create can be called.
	 */
	public TestTenantEnvironmentController(NwContext nwCtx, String automationEnvironmentType) throws NwException
	{
		setupFromAutomationEnv(nwCtx, automationEnvironmentType);
	}

	/**
	 * Uses the system context as the owning context; the three-argument form takes the context
	 * from the caller.
	 */
	public TestTenantEnvironmentController(String user, String environmentName) throws NwException
	{
		owningUser = user;
		owningCtx = NwSystemContext.getSysCtx();
		this.environmentName = environmentName;
		testSuite = new TestSuitePrep(owningCtx, user);
	}

	public TestTenantEnvironmentController(NwContext nwCtx, String user, String environmentName) throws NwException
	{
		owningUser = user;
		owningCtx = nwCtx;
		this.environmentName = environmentName;
		testSuite = new TestSuitePrep(nwCtx, user);
	}

	public TestTenantEnvironmentController()
	{
	}

	@NwDataPreSerialization public void preSerialization()
	{
		// A new Document is always assigned, so a null map is saved as an empty document and not
		// as null.
		userNamesAndRolesDoc = new Document();
		if (userNamesAndRoles != null)
		{
			for (Map.Entry<String, List<Document>> entry : userNamesAndRoles.entrySet())
			{
				userNamesAndRolesDoc.append(entry.getKey(), entry.getValue());
			}
		}
	}

	@NwDataPostDeserialization public void postDeserialization() throws NwException
	{
		// owningUser must already be deserialized because the new TestSuitePrep is built from it
		// under the system context.
		testSuite = new TestSuitePrep(NwSystemContext.getSysCtx(), owningUser);
		userNamesAndRoles = new HashMap<>();
		if (userNamesAndRolesDoc != null)
		{
			for (String username : userNamesAndRolesDoc.keySet())
			{
				List<Document> roles = userNamesAndRolesDoc.getList(username, Document.class);
				userNamesAndRoles.put(username, roles); 
			}
		}
	}

	protected void setupFromAutomationEnv(NwContext nwCtx, String automationEnvironmentType) throws NwException
	{
		testSuite = new TestSuitePrep(NwSystemContext.getSysCtx(), nwCtx.getUser());
		owningUser = nwCtx.getUser();
		// All three criteria must match, and LIMIT_ONE_OFFSET_ZERO limits the result to the first
		// matching row.
		Document query = new Document("NWATTestZone", nwCtx.getZone());
		query.append("NWATEnvironmentType", automationEnvironmentType);
		query.append("NWATTestZoneTenant", nwCtx.getTenant());

		try (
				NwDbConnection conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
				
				NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, Map.entry("NWATAutomationEnvironment", BdmType.CLOUDAUTHCORE))
						.setFieldTypeMap(Map.of("NWATTestZone", NwDataFieldType.TEXT, "NWATEnvironmentType", NwDataFieldType.TEXT, "NWATTestZoneTenant", NwDataFieldType.TEXT))
						.setFilterCriteria(query)
						.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
						.build()
						.execute(conn);
				) {
			if(resultSet.hasNext())
			{
				Document data = resultSet.next();
				// That record's configuration name becomes environmentName; if nothing matches,
				// ENVIRONMENT_TYPE_NOT_FOUND is thrown for the requested type.
				environmentName = data.getString("NWATTenatConfigurarion");
			} else {
				throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.ENVIRONMENT_TYPE_NOT_FOUND, automationEnvironmentType);
			}
		}
	}

	/**
	 * The order matters: setInitialValues reads what autoCreateRun produced, and
	 * processNewUsersAndRoles compares against the testUser that setInitialValues sets. Any
	 * NwException triggers destroy to tear down the run suite, and then the original exception is
	 * rethrown.
	 */
	public void create() throws NwException
	{
		try
		{
			testSuite.autoCreateRun(environmentName, TestSuiteType.BASE.getValue(), null, true);
			setInitialValues();
			 processNewUsersAndRoles();
		}
		catch (NwException nwEx)
		{
			destroy();
			throw nwEx;
		}
	}
	
	public void createPersonalTenant(String personalTenantName, String personalSuiteOwner) throws NwException
	{
		// This is set before the suite is created, so getEnvironmentName returns the personal name
		// even if creation fails partway.
		personalTenant = true;
		this.personalTenantName = personalTenantName;
		try
		{
			testSuite.autoCreateRun(this.personalTenantName, TestSuiteType.RUN.getValue(), personalSuiteOwner, false);
			setInitialValues();
			processNewUsersAndRoles();
		}
		catch (NwException nwEx)
		{
			destroy();
			throw nwEx;
		}
	}

	/**
	 * Does nothing when no group roles are set. The HashSet removes duplicate role names, so each
	 * role group creates at most one user.
	 */
	protected void processNewUsersAndRoles() throws NwException
	{
		List<String> allRoles = getGroupRoles();
		if (allRoles != null)
		{
			Set<String> rolesToAssign = new HashSet<String>(allRoles);
			userNamesAndRoles = addNewUsers(rolesToAssign);
			for (Map.Entry<String, List<Document>> userRoles : userNamesAndRoles.entrySet())
			{
				String currentUser = userRoles.getKey();
				List<Document> roleGroup = userRoles.getValue();
				// The DefaultUser group is keyed by the suite's own user, which equals testUser,
				// so that user's existing roles are left unchanged.
				if (!testUser.equals(currentUser))
				{
					assignRoles(roleGroup, true, currentUser);
				}
			}
		}
	}

	/**
	 * Needs a known suite name and a run record whose ServerTestStatus is neither Pending nor
	 * Destroying; otherwise it throws before any user is created.
	 */
	private Map<String, List<Document>> addNewUsers(Set<String> roleGroups) throws NwException
	{
		Map<String, List<Document>> usersInfo = new HashMap<>();
		String newUser;
		if (StringUtils.isEmpty(testSuite.getSuiteName()))
		{
			throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.COULD_NOT_FIND_TEST_SUITE_INFO_TO_ADD_USERS, new String[0]);
		}
		Document runTestSuiteInfo;
		try (NwDbConnection connectionCCA = NwDbConnection.getConnection(automationCtx, BdmType.CLOUDCOREADMIN))
		{
			runTestSuiteInfo = TestSuitePrep.getRecord(connectionCCA, "ServerTestSuite", testSuite.getSuiteName(), "ServerTestSuiteRun", BdmType.CLOUDCOREADMIN, false);
		}

		String status = runTestSuiteInfo.getString("ServerTestStatus");

		if (StringUtils.equalsAny(status, new CharSequence[]
		{ "Pending", "Destroying" }))
		{
			throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.PROCESS_RUN_TEST_SUITE_INVALID_INFO_STATUS, new String[0]);
		}
		Document roleGroupInfo;

		for (String roleGroup : roleGroups)
		{
			// DefaultUser gets no new account; it maps to the suite user with a single placeholder
			// role document whose design roles value is empty.
			if (!roleGroup.equals("DefaultUser"))
			{
				newUser = createCustomUser(runTestSuiteInfo, roleGroup);
				try (NwDbConnection connectionTCA = NwDbConnection.getConnection(automationCtx, BdmType.TENANTCOREADMIN))
				{
					roleGroupInfo = TestSuitePrep.getRecord(connectionTCA, NWATGroupRoleName, roleGroup, NWATTestUserRoles, BdmType.TENANTCOREADMIN, false);
				}
				// The roles stored for a created user are the NWATTestDesignRoles list of the
				// NWATTestUserRoles record named after the role group.
				usersInfo.put(newUser, roleGroupInfo.getList(NWATTestDesignRoles, Document.class));
			}
			else
			{
				Document defaultRoleGroupInfo = new Document();
				defaultRoleGroupInfo.put(NWATGroupRoleName, roleGroup);
				defaultRoleGroupInfo.put(NWATTestDesignRoles, "");
				List<Document> rolesList = new ArrayList<>();
				rolesList.add(defaultRoleGroupInfo);
				usersInfo.put(testSuite.getUser(), rolesList);
			}
		}
		return usersInfo;
	}

	private String createCustomUser(Document testSuiteInfo, String role) throws NwException
	{
		// Characters outside letters, digits and !_-.*'() become underscores, and the whole name
		// is lowercased after joining. For example, tenant T1 with role "QA Lead/Admin" gives
		// t1_qa_lead_admin.
		String roleUserName = role.replaceAll("[^A-Za-z0-9!_\\-.*'()]", "_");
		String user = (testSuiteInfo.getString("TestTenant") + "_" + roleUserName).toLowerCase();
		try (NwDbConnection connectionAUTH = NwDbConnection.getConnection(automationCtx, BdmType.CLOUDAUTH))
		{
			// The base user's record is the template for the new account; only name, password
			// flags and the TestUser marker are overwritten below.
			Document baseUserRecord = TestSuitePrep.getRecord(connectionAUTH, "UserName", testSuiteInfo.getString("TestBaseUser"), "znwUsers", BdmType.CLOUDAUTH, false);
			List<Document> sharedPersonalTenantUsers = testSuiteInfo.getList("TestActualUsers", Document.class);

			if (sharedPersonalTenantUsers != null)
			{
				// If the name is already listed in TestActualUsers, it is returned at once, with
				// no new account and no change to the run record.
				for (Document sharedUser : sharedPersonalTenantUsers)
				{
					if (sharedUser.getString("TestActualUser").equals(user))
					{
						return user;
					}
				}
			}

			// Every created user gets a salted hash of the suite password, so getTestUserPassword
			// also works for role-group users.
			String encPassword = PasswordHash.getSaltedHash(testSuite.getPassword());
			baseUserRecord.put("UserName", user);
			baseUserRecord.put("RequiredPasswordChange", false);
			baseUserRecord.put("Password", encPassword);
			baseUserRecord.put("TestUser", true);

			AuthenticationHandler.insertUserRecord(connectionAUTH, baseUserRecord, testSuite.getTenant());
			// The auth insert is committed on its own connection before the run record is updated,
			// so a failure in the second block leaves the account in place.
			connectionAUTH.commit();
		}

		try (NwDbConnection connectionCTA = NwDbConnection.getConnection(automationCtx, BdmType.CLOUDTENANTADMIN))
		{
			// The run record is read with a lock, the new name is appended to the existing names,
			// and the whole TestActualUsers sub-table is written back.
			Document runTestSuiteInfo = TestSuitePrep.getRecordLock(connectionCTA, "ServerTestSuite", testSuite.getSuiteName(), "ServerTestSuiteRun");
			List<String> actualUsers = TestSuitePrep.createUserList(runTestSuiteInfo.getList("TestActualUsers", Document.class));
			actualUsers.add(user);
			runTestSuiteInfo.put("TestActualUsers", createTestActualUsersSubtable(actualUsers));
			TestSuitePrep.updateRecord(connectionCTA, runTestSuiteInfo, "ServerTestSuiteRun", runTestSuiteInfo.getString("nwId"));
			connectionCTA.commit();
		}

		return user;
	}

	private List<Document> createTestActualUsersSubtable(List<String> userList) throws NwException
	{
		List<Document> result = new ArrayList<>();
		for (String user : userList)
		{
			Document userDoc = new Document("TestActualUser", user);
			result.add(userDoc);
		}
		// Empty input throws; the only caller here always adds one name first.
		if (result.isEmpty())
		{
			throw new NwSysDataAccessException(NwSysDataAccessException.ErrorCode.ERROR_CREATING_TEST_ACTUAL_USERS_SUBTABLE, new String[0]);
		}
		return result;
	}

	public void assignUserToDirectoryEntry(Document directoryUser) throws NwException
	{
		// The entry is found by its inverted name, so a missing document or a missing
		// NameNameInverted value is rejected before any context is opened.
		if(directoryUser == null || directoryUser.getString("NameNameInverted") == null)
		{
			throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.DIRECTORY_USER_EMPTY);
		}
		try (NwContext dbContext = new NwUserContextBuilder(getTestUser())
				.setZone(getZone())
				.setTenant(getTenant())
				.build())
		{

			NateService nate = NateService.getService();

			String testUserNwId =  AuthenticationHandler.getUserRecord(getTestUser()).getString("nwId");

			// Find and get the directory entry
			FetchSpecification directorySpec = new FetchSpecification.Builder()
					.setTable(DIRECTORY)
					.setFilterCriteria(new Document(NAME_NAME_INV_FILTER, directoryUser.getString("NameNameInverted")))
					.build();

			FetchOperation directoryFetch = nate.createFetchOperation(dbContext, directorySpec);

			try(ResultSet directoryEntry = directoryFetch.execute())
			{
				if(!directoryEntry.hasNext())
				{
					throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.RECORD_NOT_FOUND, directoryUser.getString("NameNameInverted"));
				}

				// Only the first matching directory record is linked. Its UserLookup is set to the
				// test user's nwId from the auth record.
				NateRecord directoryRecord = directoryEntry.next();

				directoryRecord.dataDocumentPut(USER_LOOKUP, testUserNwId);

				UpdateOperation directoryUpdate = nate.createUpdateOperation(dbContext, directoryRecord);
				directoryUpdate.execute();
				dbContext.commit();
			}
		}
	}

	public void setTestUserLifecycle(String lifecycle) throws NwException
	{
		try 
		{
			Document testUserRecord = AuthenticationHandler.getUserRecord(getTestUser());
			testUserRecord.put(DEFAULT_LIFECYCLE, lifecycle);
			AuthenticationHandler.updateUserRecord(getTestUser(), testUserRecord);
		} 
		catch (NwException exception) 
		{
			throw new NwSysAutomationException(exception, NwSysAutomationException.ErrorCode.FAILED_TO_SET_LIFECYCLE, lifecycle);
		}
	}

	public void setBaseModuleValues(Boolean allowMultipleCompanies, Boolean enableMultipleCurrency) throws NwException
	{
		try (NwContext dbContext = new NwUserContextBuilder(getTestUser())
				.setZone(getZone())
				.setTenant(getTenant())
				.build()) 
		{

			NateService nate = NateService.getService();
			// Search Base Settings with Global Settings set to true
			FetchSpecification baseModuleSpec = new FetchSpecification.Builder()
					.setTable(BASE_SETTINGS)
					.setFilterCriteria(new Document(GLOBAL_SETTING, true))
					.build();

			FetchOperation baseModuleFetch = nate.createFetchOperation(dbContext, baseModuleSpec);

			try(ResultSet baseModuleEntry = baseModuleFetch.execute()) 
			{
				// If no BaseSettings record has GlobalSetting true, nothing is changed and no
				// error is raised.
				if(baseModuleEntry.hasNext()) 
				{
					NateRecord baseModuleRecord = baseModuleEntry.next();
					
					//Set Values
					baseModuleRecord.dataDocumentPut("AllowMultipleCompanies", allowMultipleCompanies);
					baseModuleRecord.dataDocumentPut("EnableMultipleCurrency", enableMultipleCurrency);
					
					//Save
					UpdateOperation baseModuleUpdate = nate.createUpdateOperation(dbContext, baseModuleRecord);
					baseModuleUpdate.execute();
					dbContext.commit();
				}
			}
		}
	}

	public void appendAssignedRoles(List<Document> roleList) throws NwException 
	{
		assignRoles(roleList, false);
	}

	public void assignRoles(List<Document> roleList, boolean replaceRoles) throws NwException
	{
		assignRoles(roleList, replaceRoles, getTestUser());
	}

	/**
	 * Each role document is changed in place to carry the user's nwId as nwHeaderId. The stored
	 * roles sub-table is removed, then reinserted from the updated record in one commit. A null
	 * roleList changes nothing. An NwException inside the try becomes FAILED_TO_APPEND_ROLES, but
	 * a failure in getUserRecord is thrown as it is.
	 */
	public void assignRoles(List<Document> roleList, boolean replaceRoles, String testUser) throws NwException
	{
		Document testUserRecord = AuthenticationHandler.getUserRecord(testUser);
		String nwId = testUserRecord.getString("nwId");
		try (NwDbConnection conn = NwDbConnection.getConnection(NwSystemContext.getSysCtx(),BdmType.CLOUDAUTH))
		{
			if (roleList != null)
			{
				UserSubTableHandler.removeRolesTable(conn, testUserRecord);

				for (Document role : roleList) 
				{
					role.put("nwHeaderId", nwId);
				}

				if (replaceRoles) 
				{
					testUserRecord.put(ASSIGNED_ROLES, roleList);
				} 
				else 
				{
					// When appending, the record's existing list is extended in place, or a copy
					// of roleList is stored if the record had none.
					List<Document> origRoleList = testUserRecord.getList(ASSIGNED_ROLES, Document.class);
					if (origRoleList == null)
					{
						testUserRecord.put(ASSIGNED_ROLES, new ArrayList<>(roleList));
					}
					else
					{
						origRoleList.addAll(roleList);
					}
				}

				UserSubTableHandler.insertRolesTable(conn, testUserRecord);
				conn.commit();
			}
		} 
		catch (NwException ex) 
		{
			throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.FAILED_TO_APPEND_ROLES);
		}
	}

	public NwContext getContext(String lifecycle) throws NwException
	{
		return new NwUserContextBuilder(getTestUser())
				.setZone(getZone())
				.setTenant(getTenant())
				.setLifecycle(lifecycle)
				.build();
	}

	public NwContext getContext(String roleGroup, String lifecycle) throws NwException
	{
		// An empty role group falls back to the test user's own context.
		if (StringUtils.isEmpty(roleGroup))
		{
			return getContext(lifecycle);
		}
		// The user name is rebuilt from tenant and role group as createCustomUser builds it. It is
		// accepted only if addNewUsers stored this key; otherwise ROLE_GROUP_NOT_FOUND is thrown.
		String username = (getTenant() + "_" + roleGroup.replaceAll("[^A-Za-z0-9!_\\-.*'()]", "_")).toLowerCase();
		if(userNamesAndRoles != null && userNamesAndRoles.containsKey(username))
		{
			return new NwUserContextBuilder(username)
					.setZone(getZone())
					.setTenant(getTenant())
					.setLifecycle(lifecycle)
					.build();
		}
		throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.ROLE_GROUP_NOT_FOUND, roleGroup);
	}

	public void release(String id) throws NwException
	{
		// Release goes through the owning context, which is only set by the user and environment
		// constructors.
		TestSuitePrep.releaseTestSuite(owningCtx, id);
	}

	public void destroy() throws NwException
	{
		// testSuite can be null only on an instance that has not been constructed with a user or
		// deserialized; create and createPersonalTenant call this from their failure handlers.
		if (testSuite != null)
		{
			testSuite.destroyRunTestSuite(true);
		}
	}

	public void destroy(String id) throws NwException
	{
			testSuite.destroyRunTestSuite(id);
	}

	public String getEnvironmentNwId()
	{
		return testEnvironmentNwId;
	}

	void setTestUser(String customUser)
	{
		this.customTestUser = customUser;
	}

	public String getTestUser()
	{
		if(customTestUser != null)
		{
			return customTestUser;
		} 
		else
		{
			return testUser;
		}
	}

	public String getTestUserPassword()
	{
		// A custom test user's password is unknown here, so an empty string is returned instead of
		// the suite password.
		if(customTestUser != null)
		{
			return "";
		}
		else
		{
			return testSuite.getPassword();
		}
	}

	public String getTenant()
	{
		return testTenant;
	}

	public String getZone()
	{
		return zone;
	}

	public String getEnvironmentName()
	{
		// Personal tenants report the name given to createPersonalTenant instead of the configured
		// environment name.
		if (personalTenant)
		{
			return personalTenantName;
		}
		return environmentName;
	}

	public void setUserGroups(List<String> groupRoles)
	{
		this.groupRoles = groupRoles;
	}

	public List<String> getGroupRoles()
	{
		return groupRoles;
	}

	public String getGeneratedTestSuiteName()
	{
		return testSuite.getSuiteName();
	}

	public void setAutomationCtx(NwContext automationCtx)
	{
		this.automationCtx = automationCtx;
	}

	public boolean isPersonalEnvironment()
	{
		return personalTenant;
	}

	/**
	 * Must run after autoCreateRun: it copies the suite's user, tenant, primary zone and nwId,
	 * which the getters and processNewUsersAndRoles then read.
	 */
	private void setInitialValues()
	{
		testUser = testSuite.getUser();
		testTenant = testSuite.getTenant();
		zone = testSuite.getPrimaryZone();
		testEnvironmentNwId = testSuite.getSuiteNwId();
	}
}
