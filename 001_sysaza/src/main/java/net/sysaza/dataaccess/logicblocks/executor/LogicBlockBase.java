/*
 * Base for logic blocks written in Java, holding the context their execute methods work in.
 * LogicBlockBuilder creates an instance through the class's no-argument constructor and sets the
 * context before handing it back. The builder therefore keeps the required order: context first,
 * then execute.
 */
package net.sysaza.dataaccess.logicblocks.executor;

import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * A logic block written in Java. The runner gives it its context, then calls execute.
 */
public abstract class LogicBlockBase {

    /**
     * Stays null until setNwContext runs; an execute that reads it depends on the builder or
     * caller having set it.
     */
    private NwContext nwContext;

    public abstract LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException;

    public NwContext getNwContext() {
        return nwContext;
    }

    public void setNwContext(NwContext nwContext) {
        this.nwContext = nwContext;
    }

    /**
     * Makes a logic block of a class, ready to execute in a context.
     */
    public static class LogicBlockBuilder {

        private final Class<? extends LogicBlockBase> logicBlockClass;
        private NwContext nwContext;

        public LogicBlockBuilder(Class<? extends LogicBlockBase> logicBlockClass) {
            this.logicBlockClass = logicBlockClass;
        }

        public LogicBlockBuilder setNwContext(NwContext nwContext) {
            this.nwContext = nwContext;
            return this;
        }

        public LogicBlockBase build() {
            try {
                // The subclass needs a no-argument constructor reachable from here; a missing one,
                // one that cannot be accessed, or one that throws all end as
                // IllegalStateException.
                LogicBlockBase logicBlock = logicBlockClass.getDeclaredConstructor().newInstance();
                // If setNwContext was never called on the builder, the block gets a null context.
                logicBlock.setNwContext(nwContext);
                return logicBlock;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot create logic block " + logicBlockClass.getName(), ex);
            }
        }
    }
}
