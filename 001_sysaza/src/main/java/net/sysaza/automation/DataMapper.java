/*
 * Checks a test step's lookup values against the real lookup keys and adds the context's namespace
 * prefix where only the prefixed value exists. processTestStep wraps the step in a TestStep before
 * any change is made. It edits the step's NWATActionValue document in place and then files the
 * step under its action name. Both maps are instance state, so one instance collects results
 * across many calls.
 */
package net.sysaza.automation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.dataaccess.LookupProcessor;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/** 
*	This class takes care of the initial processing of the TestStep object.
*
*	This class attempts to identify categories of problem test data and update the TestStep
*	reference object, recording which actions were updated.
*/
class DataMapper {

	/**
	 * Action name to steps in call order, including steps that were not changed; the first step
	 * for an action creates its list.
	 */
	private Map<String, List<Document>> newStepMap = new HashMap<>();
	/**
	 * Only ever holds TRUE, for actions where at least one value was rewritten; an absent key
	 * means nothing changed.
	 */
	private Map<String, Boolean> updateMap = new HashMap<>();
	
	/*
	*  This method attempts to identify categories of problem test data and update the TestStep
	*  record attribute. 
	*/
	TestStep processTestStep (String actionName, Document oldStep, NwContext nwCtx) {

		TestStep returnStep = new TestStep(oldStep);

		// A missing action value or an isLookup flag that is not true skips the check, but the
		// step is still recorded below.
		if (oldStep.get("NWATActionValue", Document.class) != null) {
			Document actionValue = oldStep.get("NWATActionValue", Document.class);		
			if(actionValue.getBoolean("isLookup", false))
				processLookup(actionValue, actionName, oldStep, nwCtx);
		
		}
		addStepToActionList(actionName, oldStep);

		return returnStep;
	}

	private void processLookup(Document actionValue, String actionName, Document oldStep, NwContext nwCtx) { 
		
		try {
			// "__skip__" stands in for an absent key, so processing needs both lookupName and
			// lookupType.
			String lookupName = actionValue.get("lookupName", "__skip__");
			String lookupType = actionValue.get("lookupType", "__skip__");

			if (!lookupName.equals("__skip__") && !lookupType.equals("__skip__")) {

				Set<String> lookupValues = LookupProcessor.getLookupKeys(nwCtx, lookupName);
				String  nameSpace = nwCtx.getNameSpace();
				
				// Only "single", in any case, takes the single-value path; every other type treats
				// dataItemTestValue as a list of strings.
				if(lookupType.equalsIgnoreCase("single")) 
					updateSingleValueLookup(actionValue, lookupValues, nameSpace, actionName, oldStep);	
				else 
					updateMultiValueLookup(actionValue, lookupValues, nameSpace, actionName, oldStep);
				
			}
		}
		catch(NwException e) {
			/* Don't worry about checking Lookups that are not valid */
		}
	}

	private void updateSingleValueLookup(Document actionValue, Set<String> lookupValues, String nameSpace, String actionName, Document oldStep) {
		String dataItemTestValue = actionValue.get("dataItemTestValue", "__skip__");
			
		// A value that is already a key stays as it is. Example: namespace "NS", keys {"NSRed"},
		// value "Red" becomes "NSRed" in both dataItemTestValue and dataItemValue. A value
		// matching neither stays unchanged.
		if (!lookupValues.contains(dataItemTestValue)) {
			if(lookupValues.contains(nameSpace.concat(dataItemTestValue))) {
		
				actionValue.put("dataItemTestValue", nameSpace.concat(dataItemTestValue));
				actionValue.put("dataItemValue", nameSpace.concat(dataItemTestValue));
				oldStep.replace("NWATActionValue", actionValue);
				updateMap.put(actionName,  Boolean.TRUE);
			}
		}			
	}

	private void updateMultiValueLookup(Document actionValue, Set<String> lookupValues, String nameSpace, String actionName, Document oldStep) {		
		@SuppressWarnings("unchecked")
		List<String> dataItemTestValues = (List<String>) actionValue.get("dataItemTestValue"); 
		// Keeps the order and length of the original list and prefixes only matching entries, e.g.
		// ["Red","Blue"] with keys {"NSRed","Blue"} gives ["NSRed","Blue"].
		ArrayList<String> newDataItemTestValues = new ArrayList<>(); 
		boolean changes = false;
			
		if(dataItemTestValues != null) {
			for (String diValue: dataItemTestValues) {
				if (!lookupValues.contains(diValue)) {
					if(lookupValues.contains(nameSpace.concat(diValue))) {
						changes = true;
						newDataItemTestValues.add(nameSpace.concat(diValue));
					} 
					else  
						newDataItemTestValues.add(diValue);
				} 
				else 
					newDataItemTestValues.add(diValue);
			}
		}
			
		// Values are written back only when some entry changed, so a null or fully valid list is
		// left untouched.
		if(changes) {
			actionValue.put("dataItemTestValue", newDataItemTestValues);
			actionValue.put("dataItemValue", newDataItemTestValues);
			oldStep.replace("NWATActionValue", actionValue);
			updateMap.put(actionName,  Boolean.TRUE);
		}
	}

	private void addStepToActionList(String actionName, Document step) {

		if(newStepMap.containsKey(actionName))
			newStepMap.get(actionName).add(step);
		else {		
			List<Document> actionSteps = new ArrayList<>();
			actionSteps.add(step);
			newStepMap.put(actionName, actionSteps);
		}
	}
}
