package net.sysaza.automation;

import net.sysaza.dataaccess.workflow.models.WorkflowInstanceRecord;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

@NwDataEnabled
public class AutomationEnvironment {
    @NwDataField(key = "NWATBaseSourceTenant")
    private String baseSourceTenant;
    @NwDataField(key = "NWATBaseTenant")
    private String baseTenant;
    @NwDataField(key = "NWATUseSystemContext")
    private boolean useSystemContext;
    @NwDataField(key = "NWATBaseUser")
    private String baseUser;
    @NwDataField(key = "NWATBaseUserLink")
    private String baseUserLink;
    @NwDataField(key = "NWATBaseZone")
    private String baseZone;
    @NwDataField(key = "NWATCloudRelease")
    private String cloudRelease;
    @NwDataField(key = "NWATEnvironmentType")
    private String environmentType;
    @NwDataField(key = "NWATMigrationScripts")
    private String migrationScript;
    @NwDataField(key = "NWATMigrationScriptsLink")
    private String migrationScriptLink;
    @NwDataField(key = "NWATSeedZone")
    private String seedZone;
    @NwDataField(key = "NWATSeedZoneTenant")
    private String seedZoneTenant;
    @NwDataField(key = "NWATTenatConfigurarion")
    private String tenantConfiguration;
    @NwDataField(key = "NWATTenatConfigurarionLink")
    private String tenantConfigurationLink;
    @NwDataField(key = "NWATTestZone")
    private String testZone;
    @NwDataField(key = "NWATTestZoneTenant")
    private String testZoneTenant;

    /**
     * Leaves every field at its default: null strings and a false flag.
     */
    public AutomationEnvironment() {
        
    }
    
    /**
     * Sets only these two values; every other field stays null.
     */
    public AutomationEnvironment(String tenantConfiguration, boolean useSystemContext) {
        this.tenantConfiguration = tenantConfiguration;
        this.useSystemContext = useSystemContext;
    }
        
    /**
     * Mapping problems surface as NwSysDataUtilsException.
     */
    public static AutomationEnvironment fromDocument(Document doc) throws NwSysDataUtilsException {
        return NwDataUtils.documentToObject(AutomationEnvironment.class, doc);
    }

    /**
     * Loads the NWATAutomationSetup record for envType and accepts it only if its workflow's
     * current state type is ACTIVE, in any case. Only the tenant configuration, context flag and
     * base zone are filled in.
     */
    public AutomationEnvironment(NwContext nwCtx, String envType) throws NwException {
        Document filter = new Document("NWATEnvironmentType", envType);
        // getNateRecord returns an empty data document when no record matches. In that case
        // workflowRecord is null and construction ends in the exception below.
        Document environmentSetupDoc = AutomationNateUtils.getNateRecord(nwCtx, "NWATAutomationSetup", filter)
                .getDataDocument();

        Document workflowRecord = environmentSetupDoc.get("znwWorkflowInstance", Document.class);
        if (workflowRecord != null) {
            WorkflowInstanceRecord rec = NwDataUtils.documentToObject(WorkflowInstanceRecord.class, workflowRecord);
            if ("ACTIVE".equalsIgnoreCase(rec.getCurrentStateType())) {
                this.tenantConfiguration = environmentSetupDoc.getString("NWATTenantConfiguration");
                // If NWATUseSystemContext is absent, getBoolean yields null and unboxing it into
                // the primitive field throws NullPointerException.
                this.useSystemContext = environmentSetupDoc.getBoolean("NWATUseSystemContext");
                this.baseZone = environmentSetupDoc.getString("NWATBaseZone");
                return;
            }
        }
        // Reached both when there is no workflow instance and when its state type is not ACTIVE.
        // The exception carries envType.
        throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.CANNOT_FIND_VALID_AUTOMATION_ENV, envType);
    }

    /**
     * The reverse of fromDocument, writing each annotated field under its key.
     */
    public Document toDocument() throws NwSysDataUtilsException {
        return NwDataUtils.objectToDocument(this);
    }

    public String getBaseSourceTenant() {
        return baseSourceTenant;
    }

    public String getBaseTenant() {
        return baseTenant;
    }

    public boolean isUseSystemContext() {
        return useSystemContext;
    }

    public String getBaseUser() {
        return baseUser;
    }

    public String getBaseUserLink() {
        return baseUserLink;
    }

    public String getBaseZone() {
        return baseZone;
    }

    public String getCloudRelease() {
        return cloudRelease;
    }

    public String getEnvironmentType() {
        return environmentType;
    }

    public String getMigrationScript() {
        return migrationScript;
    }

    public String getMigrationScriptLink() {
        return migrationScriptLink;
    }

    public String getSeedZone() {
        return seedZone;
    }

    public String getSeedZoneTenant() {
        return seedZoneTenant;
    }

    public String getTenantConfiguration() {
        return tenantConfiguration;
    }

    public String getTenantConfigurationLink() {
        return tenantConfigurationLink;
    }

    public String getTestZone() {
        return testZone;
    }

    public String getTestZoneTenant() {
        return testZoneTenant;
    }

}
