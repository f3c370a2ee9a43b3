package net.sysaza.cubes.model;

import net.sysaza.cubes.model.lookups.CubeLoaderActionType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A request to load a cube: the cube's name and how to load it.
 */
@NwDataEnabled
public class CubeLoadAction {

    @NwDataField(key = "Name")
    private String name;

    @NwDataField(key = "LoadType")
    private CubeLoaderActionType loadType;

    public CubeLoadAction() {
    }

    public CubeLoadAction(String name, CubeLoaderActionType loadType) {
        this.name = name;
        this.loadType = loadType;
    }

    public String getName() {
        return name;
    }

    public CubeLoaderActionType getLoadType() {
        return loadType;
    }
}
