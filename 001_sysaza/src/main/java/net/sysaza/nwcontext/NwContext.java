package net.sysaza.nwcontext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.context.NwBasicContext;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.logicblocks.LogicBlockTempDocumentList;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The context a unit of work runs in: who (user), where (tenant, zone, lifecycle), its messages
 * and properties, and the transactional resources (database connections) opened under it. commit
 * commits them all; close rolls back what was not committed and releases them.
 */
public class NwContext implements NwBasicContext, AutoCloseable {

    /**
     * A resource that takes part in the context's transaction.
     */
    public interface Resource {
        void commit() throws NwException;

        void rollback();

        void close();
    }

    private final String user;
    private final String tenant;
    private final String zone;
    private final String lifecycle;
    private final Locale locale;
    private final String transactionId = UUID.randomUUID().toString();
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private final Map<Object, Resource> resources = new LinkedHashMap<>();
    private final List<FormattedErrorMessage> errorMessages = new ArrayList<>();
    private final List<Document> uiHintsDoc = new ArrayList<>();
    private String application;
    private String nateId;
    private boolean skipAllSecurity;
    private boolean disableAudit;
    private final NwLBContext lbContext = new NwLBContext();

    NwContext(String user, String tenant, String zone, String lifecycle, Locale locale) {
        this.user = user;
        this.tenant = tenant;
        this.zone = zone;
        this.lifecycle = lifecycle;
        this.locale = locale;
    }

    /**
     * The context itself when it is one; else a system-user context on its tenant, zone and
     * lifecycle.
     */
    public static NwContext getNwContext(NwBasicContext basicContext) {
        if (basicContext instanceof NwContext) {
            return (NwContext) basicContext;
        }
        return new NwUserContextBuilder(NwSystemContext.getSysCtx().getUser()).setTenant(basicContext.getTenant())
            .setZone(basicContext.getZone()).setLifecycle(basicContext.getLifecycle()).build();
    }

    public String getUser() {
        return user;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    @Override
    public String getBaseTenant() {
        return getTenantData().getBaseTenant();
    }

    @Override
    public String getZone() {
        return zone;
    }

    @Override
    public String getLifecycle() {
        return lifecycle;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getApplication() {
        return application;
    }

    public List<FormattedErrorMessage> getErrorDoc() {
        return errorMessages;
    }

    public List<Document> getUiHintsDoc() {
        return uiHintsDoc;
    }

    public void setProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    /**
     * The property when it is of that type, else null.
     */
    public <T> T getProperty(Class<T> type, String key) {
        Object value = properties.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    /**
     * The context metadata is read in: the same tenant, zone and lifecycle as this one.
     */
    public NwContext getNwMetadataContext() {
        return this;
    }

    public String getNateId() {
        return nateId;
    }

    public void setNateId(String nateId) {
        this.nateId = nateId;
    }

    /**
     * True while records are written into a pending container rather than live.
     */
    public boolean hasNateContainer() {
        return nateId != null && !"LIVE".equals(nateId);
    }

    public boolean shouldSkipAllSecurity() {
        return skipAllSecurity;
    }

    public void setSkipAllSecurity(boolean skipAllSecurity) {
        this.skipAllSecurity = skipAllSecurity;
    }

    public boolean isDisableAudit() {
        return disableAudit;
    }

    public void setDisableAudit(boolean disableAudit) {
        this.disableAudit = disableAudit;
    }

    /**
     * Names the object (such as a logic block name) the context is working on; nothing keeps it.
     */
    public void setObject(Object object) {
    }

    /**
     * The zone key generated applications are served under: the setting GenerationZoneKey, else
     * the zone.
     */
    public String getGenerationZoneKey() {
        return ConfigProperties.getProperty(String.class, "GenerationZoneKey", zone);
    }

    /**
     * The prefix of the tenant's own metadata names: the setting NameSpace, else none.
     */
    public String getNameSpace() {
        return ConfigProperties.getProperty(String.class, "NameSpace", "");
    }

    public NwLBContext getLBContext() {
        return lbContext;
    }

    public ZoneData getZoneData() {
        return new ZoneData();
    }

    public TenantData getTenantData() {
        return new TenantData();
    }

    public synchronized Resource getResource(Object key) {
        return resources.get(key);
    }

    public synchronized void putResource(Object key, Resource resource) {
        resources.put(key, resource);
    }

    public synchronized void commit() throws NwException {
        for (Resource resource : new ArrayList<>(resources.values())) {
            resource.commit();
        }
    }

    /**
     * Rolls back the work not yet committed; the reason goes among the context's messages.
     */
    public synchronized void rollback(String reason) throws NwException {
        for (Resource resource : new ArrayList<>(resources.values())) {
            resource.rollback();
        }
        if (reason != null) {
            errorMessages.add(new FormattedErrorMessage("ROLLBACK", null, reason, null));
        }
    }

    @Override
    public synchronized void close() {
        for (Resource resource : new ArrayList<>(resources.values())) {
            resource.close();
        }
        resources.clear();
    }

    /**
     * The zone's settings.
     */
    public class ZoneData {

        public String getZone() {
            return zone;
        }

        /**
         * The base lifecycle of the zone.
         */
        public String getBaseLife() {
            return ConfigProperties.getProperty(String.class, "BaseLifecycle", lifecycle);
        }

        public boolean isDataGenerationAllowed() {
            return ConfigProperties.getProperty(Boolean.class, "DataGenerationAllowed." + zone,
                ConfigProperties.getProperty(Boolean.class, "DataGenerationAllowed", false));
        }

        public String getClientPath() {
            return ConfigProperties.getProperty(String.class, "ClientPath", zone);
        }

        public String getClientURL() {
            return ConfigProperties.getProperty(String.class, "ClientURL", "http://localhost");
        }

        public DbDetls getDbDetls() {
            return new DbDetls();
        }
    }

    /**
     * The database schemas of the zone's tenant data and of its core (metadata) tables.
     */
    public static class DbDetls {

        public String getDbSchema() {
            return BdmType.TENANT.getSchemaName();
        }

        public String getCoreSchema() {
            return BdmType.TENANTCORE.getSchemaName();
        }
    }

    /**
     * The tenant's settings.
     */
    public class TenantData {

        public String getTenantName() {
            return tenant;
        }

        public String getBaseTenant() {
            return ConfigProperties.getProperty(String.class, "BaseTenant", tenant);
        }

        public String getDefaultTimeZone() {
            return ConfigProperties.getProperty(String.class, "DefaultTimeZone", "UTC");
        }
    }

    /**
     * What the logic blocks run in this context share: their temp tables by name.
     */
    public static class NwLBContext {
        private final Map<String, LogicBlockTempDocumentList> sharedTempTables = new ConcurrentHashMap<>();

        public Map<String, LogicBlockTempDocumentList> getSharedTempTables() {
            return sharedTempTables;
        }
    }
}
