package net.sysaza.automation;

import java.util.ArrayList;
import java.util.List;

/**
    This class is for creating the generic HTML table for test results.<br>
    
    Format:

    TestResultTableFormatter tableFormatter = new TestResultTableFormatter();
    tableFormatter.addColumn("column name 1");
    tableFormatter.addColumn("column name 2");
    ...
    tableFormatter.addColumn("column name n");
    
    for (<as many or few times as necessary>) {
    tableFormatter.addRow( column 1 value, column 2 value, ..., column n value);
        
        Where (column n) values are any html, so any non-matching value can be made highlighted by wrapping it with the highlight function as follows:
        TestResultTableFormatter.highlight("<value-string>")
    }
    get the finished result with:
    
    tableFormatter.build()
*/

public class TestResultTableFormatter {
    
    private final static String HIGHLIGHT = "<span class=\"nw-testresult-non-matching-value\">%s</span>";
    private final static String TABLE = "<table class=\"nw-testresult-table table table-sm\"><thead><tr>%s</tr></thead><tbody>%s</tbody></table>";
    private final static String COL_HEAD = "<th>%s</th>";
    private final static String ROW = "<tr>%s</tr>";
    private final static String ROW_COL = "<td>%s</td>";
    
    private final List<String> columns = new ArrayList<>();
    private final List<String> rows = new ArrayList<>(); 
    
    public TestResultTableFormatter() { }
    
    /**
     * Wraps the value in a span with the non-matching-value class. The result is meant to be
     * passed to addRow.
     */
    public static String highlight (String stringToHighlight) {
        return String.format(HIGHLIGHT, stringToHighlight);
    }
    
    public void addColumn (String columnName) {
        columns.add(String.format(COL_HEAD, columnName));
    }
    
    /**
     * Values are inserted verbatim as HTML. The cell count is not checked against the column
     * count, and a call with no values adds an empty row.
     */
    public void addRow (String ...columnValues) {
        StringBuilder row = new StringBuilder();
        for (String columnValue : columnValues) {
            row.append(String.format( ROW_COL, columnValue));
        }
        rows.add(String.format( ROW, row.toString()));
    }
    
    public String build () {
        
        // With no columns the table is omitted entirely, even if rows were added.
        if (columns.isEmpty()) return "";
        
        StringBuilder colStr = new StringBuilder();
        StringBuilder rowStr = new StringBuilder();
        
        for (String col : columns) {
            colStr.append(col);
        }
        for (String row : rows) {
            rowStr.append(row);
        }  
        
        return String.format(TABLE, colStr, rowStr);
    }
}
