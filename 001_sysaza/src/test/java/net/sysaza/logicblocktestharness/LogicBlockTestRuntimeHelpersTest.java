/*
 * Checks that LogicBlockTestRuntimeHelpers.assertAction reports bad input through
 * NwSysAutomationException error codes, inside an admin user context that try-with-resources
 * closes.
 */
package net.sysaza.logicblocktestharness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;

import org.junit.jupiter.api.Test;

class LogicBlockTestRuntimeHelpersTest {

    @Test
    void assertionsNeedARunningRunAndAnExpression() {
        try (NwContext nwCtx = new NwUserContextBuilder("admin").build()) {
            // With a non-empty expression and an id no run has, the call must fail with
            // INVALID_RUN_ID.
            NwSysAutomationException noRun = assertThrows(NwSysAutomationException.class,
                () -> LogicBlockTestRuntimeHelpers.assertAction(nwCtx, "no-such-run", true, 1, List.of(), "eq"));
            assertEquals(NwSysAutomationException.ErrorCode.INVALID_RUN_ID, noRun.getErrorCode());
            // The run id is the same unknown one but the expression is empty, and the expected
            // FIELD_MISSING_OR_EMPTY shows that the expression is checked before the run id is
            // looked up.
            NwSysAutomationException noExpression = assertThrows(NwSysAutomationException.class,
                () -> LogicBlockTestRuntimeHelpers.assertAction(nwCtx, "no-such-run", true, 1, List.of(), ""));
            assertEquals(NwSysAutomationException.ErrorCode.FIELD_MISSING_OR_EMPTY, noExpression.getErrorCode());
        }
    }
}
