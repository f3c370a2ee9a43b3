/*
 * Assembles report name to JRXML text for a main report and its subreports. Subclasses supply
 * both; get() runs init() first, points the main report's repository subreport references at the
 * __NW_SUBREPORTS parameter, adds it under name, then updates a utility class package in every
 * entry.
 */
package net.sysaza.reporting.executions;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.sysaza.nwcontext.NwContext;

abstract class BaseJrxmlSupplier implements Supplier<Map<String, String>> {

  protected final NwContext nwContext;

  private final String name;

  BaseJrxmlSupplier(NwContext nwContext, String name) {
    this.nwContext = Objects.requireNonNull(nwContext, "NwContext is required");
    this.name = Objects.requireNonNull(name, "name is required");
  }

  protected abstract String getMainReportJrxml();

  protected abstract Map<String, String> getSubReportMap();

  @Override
  public Map<String, String> get() {
    init();
    // The returned map must be mutable, because the main report is put into it.
    var jrxmls = getSubReportMap();
    var mainJrxml = getMainReportJrxml();

    for (var baseName : jrxmls.keySet()) {
      // For key "items", "repo:items.jrxml" in quotes becomes $P{__NW_SUBREPORTS}.get("items").
      var repoRef = "\"repo:" + baseName + ".jrxml\"";
      var localRef = "$P{__NW_SUBREPORTS}.get(\"" + baseName + "\")";
      mainJrxml = mainJrxml.replace(repoRef, localRef);
    }
    // A subreport whose key equals name is overwritten here.
    jrxmls.put(name, mainJrxml);

    return jrxmls
        .entrySet()
        .stream()
        .collect(Collectors.toMap(Map.Entry::getKey,
                                  entry -> convertPackages(entry.getValue())));
  }

  void init() {
    // for subclasses to override
  }

  private static String convertPackages(String jrxml) {
    return jrxml.replace("net.sysaza.NwReportUtils", "net.sysaza.reporting.NwReportUtils");
  }
}
