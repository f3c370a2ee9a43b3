/*
 * Maps a Cubes record from the TENANTCORE store to an object and attaches its activation status,
 * which is read from a second table by the same name. CubeEventGenerator uses loadViaName to check
 * which tables feed a cube and which table receives its events.
 */
package net.sysaza.cubes.model;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.cubes.NwSysCubeException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A cube (a Cubes record found by its Name): the tables that feed it, the tables its decisional
 * events go to, and its activation status.
 */
@NwDataEnabled
public class Cube {

    public static final BdmType TABLE_TYPE = BdmType.TENANTCORE;
    public static final String TABLE = "Cubes";

    @NwDataField(key = "nwId")
    private String nwId;

    @NwDataField(key = "Name")
    private String name;

    /**
     * Initialised to an empty list, so a cube built by the no-arg constructor has no sources
     * rather than null.
     */
    @NwDataField(key = "PrimaryDataSources")
    private List<CubeDataSource> primaryDataSources = new ArrayList<>();

    @NwDataField(key = "ContinuousTableName")
    private String continuousTableName;

    /**
     * May be empty. CubeEventGenerator then sends workflow transitions to the continuous table
     * instead.
     */
    @NwDataField(key = "TransitionalTableName")
    private String transitionalTableName;

    /**
     * Not a data field. Only loadViaName sets it, so a Cube mapped straight from a document has
     * null here.
     */
    private CubeActivationStatus activationStatus;

    public Cube() {
    }

    /**
     * The named cube with its activation status; CUBE_NOT_FOUND when there is no such cube.
     */
    public static Cube loadViaName(NwContext nwCtx, String name) throws NwException {
        Document record = CubeRecords.findOne(nwCtx, TABLE, TABLE_TYPE, new Document("Name", name));
        if (record == null) {
            throw new NwSysCubeException(NwSysCubeException.ErrorCode.CUBE_NOT_FOUND, name);
        }
        Cube cube = NwDataUtils.documentToObject(Cube.class, record);
        // A second lookup. A cube that has a Cubes record but no activation status record fails
        // here with ACTIVATION_STATUS_NOT_FOUND.
        cube.activationStatus = CubeActivationStatus.load(nwCtx, name);
        return cube;
    }

    public String getName() {
        return name;
    }

    public CubeActivationStatus getActivationStatus() {
        return activationStatus;
    }

    public List<CubeDataSource> getPrimaryDataSources() {
        return primaryDataSources;
    }

    public String getContinuousTableName() {
        return continuousTableName;
    }

    public String getTransitionalTableName() {
        return transitionalTableName;
    }
}
