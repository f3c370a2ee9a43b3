/*
 * Stand-in for the logic block generator's rule utilities. The real generator finds the logic
 * blocks a block calls by walking its generated actions; this one reads the names a LogicBlocks
 * record lists under CalledLogicBlocks (names, or documents holding LogicBlock).
 */
package net.sysaza.generationrules.main;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

public class LogicBlockUtilities {

    private LogicBlockUtilities() {
    }

    public static Set<String> calledLogicBlocks(Document logicBlock) {
        Set<String> called = new LinkedHashSet<>();
        Object listed = logicBlock.get("CalledLogicBlocks");
        if (listed instanceof List) {
            for (Object entry : (List<?>) listed) {
                Object name = entry instanceof Map ? ((Map<?, ?>) entry).get("LogicBlock") : entry;
                if (name != null && !name.toString().isEmpty()) {
                    called.add(name.toString());
                }
            }
        }
        return called;
    }
}
