package net.sysaza.dataaccess;

/**
 * The stores platform tables live in; each is one PostgreSQL schema of the same name in lower
 * case.
 */
public enum BdmType {
    TENANT,
    TENANTCORE,
    TENANTCOREADMIN,
    CLOUDADMIN,
    CLOUDAUTH,
    CLOUDAUTHCORE,
    CLOUDCOREADMIN,
    CLOUDTENANTADMIN;

    public String getSchemaName() {
        return name().toLowerCase();
    }
}
