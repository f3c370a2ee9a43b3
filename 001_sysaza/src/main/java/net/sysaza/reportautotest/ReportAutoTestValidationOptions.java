package net.sysaza.reportautotest;

/**
 * These are the kinds of report output check a test can select.
 */
public enum ReportAutoTestValidationOptions {
    MODEL, // , check all EntityDef and FieldDef summary fields
    POSITIONAL,  // , for "one line" reports
    GRAPHICAL,  //  make sure at least one shape appears, maybe MD5 summary of image and check that it isn't pure black or white
    LABEL  // checks for embedded labels
}
