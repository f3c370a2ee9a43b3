/*
 * Picks the test type for a run. A context holding a Nate container always means VALIDATION.
 * Otherwise the NWATLBTestType field names the constant, FLOW when absent; valueOf rejects unknown
 * names.
 */
package net.sysaza.logicblocktestharness;

import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

public enum LogicBlockTestType {
  SINGLE,
  FLOW,
  FLOW_UNIT_TEST,
  VALIDATION,
  GROUP,
  DEBUG_FLOW;

  public static LogicBlockTestType getType(NwContext nwCtx, Document doc) {
    if (nwCtx.hasNateContainer()) {
      return VALIDATION;
    }

    if (doc.get("NWATLBTestType", "").equals("FLOW")) {
      return LogicBlockTestType.FLOW;
    }

    return valueOf(doc.get("NWATLBTestType", "FLOW"));
  }
}
