/*
 * Writes the current tenant's name, taken from the logic block context, into the input record
 * under CurrentTenantName and passes that record on as the output.
 */
package net.sysaza.automation.handthrownlogicblocks;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class MarketplaceGetTenantData extends LogicBlockBase {
	private static final String TENANT_NAME = "CurrentTenantName";

	@Override
	public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

		final Document INDOC = logicBlockInput.getInputRecordData();
		final NwContext nwCtx = this.getNwContext();
		
		// put overwrites any CurrentTenantName value already present in the input.
		INDOC.put(TENANT_NAME, nwCtx.getTenantData().getTenantName());
		
		return new LogicBlockOutputDefault.Builder().setOutputRecordData(INDOC).build();	
	}
}
