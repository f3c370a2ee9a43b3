/*
 * Dispatches application-testing library calls: `execute` turns the incoming method type into an
 * `ApplicationTestingType` and throws `NOT_SUPPORTED` for unmapped types and recording imports. A
 * data-transfer check runs immediately and returns its own document. Every other type is queued
 * for asynchronous execution through `AutomationBatchService` with a short summary, and the input
 * document comes back unchanged.
 */
package net.sysaza.automation;

import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.AutomationBatchService;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.ObjectUtils;
import org.bson.Document;

public class ApplicationTestingSystemLibrary implements SystemLibraryMethod {
	
	@Override
	public Collection<MethodType> getTypes() {
        return List.of(MethodType.APP_TEST, MethodType.APP_TEST_ACTION,
                    MethodType.APP_TEST_OPTIONS, MethodType.APP_TEST_NIGHTLY,
                    MethodType.APP_TEST_BATCH_OPTIONS, MethodType.APP_TEST_ACTION_OPTIONS,
                    MethodType.APP_TEST_IMPORT_RECORDING, MethodType.APP_TEST_BATCH_COMPARISON,
                    MethodType.APP_TEST_ACTION_DATA_TRANSFER);
	}
	
	@Override
    public Document execute(MethodType type, NwContext nwCtx, Document inDoc) throws NwException {
        // This is null for any method type outside the mapping's switch, which the next check
        // turns into an exception.
        ApplicationTestingType testType=ApplicationTestingType.getType(type);
        // Nothing here performs a recording import, so it is refused like an unknown type.
        if(testType == null || testType == ApplicationTestingType.APP_TEST_IMPORT_RECORDING){
        	throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.NOT_SUPPORTED,type.toString());
        }

        if (testType == ApplicationTestingType.ACTION_DATA_TRANSFER) {
            return (new TestActionHandler(nwCtx)).checkForDataTransfer();
        }

        AutomationBatchService automationService = AutomationBatchService.getService();
        
        //Nightly, and run with Options Batch Runs
        if(testType.isNightly() || testType.isBatchWithOptions()){
        	// Nightly and batch-with-options runs share the same queue call and summary text.
        	String summary="Batch Test Run";
        	automationService.queueAsyncAllAutomation(nwCtx,inDoc,testType.toString(),summary);   	
        //Batch Compare Runs
        }else if(testType.isBatchComparison()){
        	String summary="Batch Compare Run";
        	automationService.queueAsyncCompareAutomation(nwCtx,inDoc,testType.toString(),summary);   	
        }else{
        	// Prefers the test name, then the suite name, then the action name; if all three are
        	// absent, `firstNonNull` yields null and the summary is queued as null.
        	String summary=ObjectUtils.firstNonNull(inDoc.getString("NWATTestName"),inDoc.getString("NWATTestSuiteName"),inDoc.getString("NWATTestActionNameHD"));
        	automationService.queueAsyncAutomation(nwCtx,inDoc,testType.toString(),summary);   	
        }
        return inDoc;
    }
	
}
