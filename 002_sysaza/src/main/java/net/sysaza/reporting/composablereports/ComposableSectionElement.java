package net.sysaza.reporting.composablereports;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * An element of a composable report section; its elementType (report or attachment) names its
 * kind.
 */
@NwDataEnabled
public abstract class ComposableSectionElement {

    @NwDataField(key = "elementType", required = true)
    private String elementType;

    public String getElementType() {
        return elementType;
    }
}
