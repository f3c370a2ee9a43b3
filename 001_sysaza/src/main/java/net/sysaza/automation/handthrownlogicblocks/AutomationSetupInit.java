package net.sysaza.automation.handthrownlogicblocks;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Set Base tenant and seed zone tenant logic block for new environment creation process.
 */
public class AutomationSetupInit extends LogicBlockBase
{
	@Override
	@NonNull
	public LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException
	{
		Document inDoc = logicBlockInput.getInputRecordData();
		NwContext nwCtx = getNwContext();

		// Set default tenants to current tenant if not specified on input record
		inDoc.computeIfAbsent("NWATBaseTenant", k ->  nwCtx.getTenantData().getTenantName());
		inDoc.computeIfAbsent("NWATSeedZoneTenant", k ->  nwCtx.getTenantData().getTenantName());

		return new LogicBlockOutputDefault.Builder()
				.setOutputRecordData(inDoc)
				.build();
	}
}
