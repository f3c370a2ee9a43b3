package net.sysaza.reporting.composablereports;

import java.io.File;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * One part of a composable report: it finds the files of that part in a format.
 */
public interface ComposableReportResolver {

    /**
     * The part's files with that extension (pdf, csv, ...), downloaded into the folder, in order.
     */
    List<File> resolve(NwContext nwCtx, String extension, File folder) throws NwException;
}
