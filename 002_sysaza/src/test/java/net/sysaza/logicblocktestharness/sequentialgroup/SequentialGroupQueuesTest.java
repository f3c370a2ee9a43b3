/*
 * Checks how the sequential group submitter spreads tests over a fixed number of queues, using a
 * recording implementation of the batch service. Five tests over two queues should alternate queue
 * keys, and the finish job should depend on the last job of each queue.
 */
package net.sysaza.logicblocktestharness.sequentialgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.AutomatedTestBatchService;
import net.sysaza.nwcontext.NwContext;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class SequentialGroupQueuesTest {

    /**
     * Records what would be queued; each job's id is its position.
     */
    static class Recorder implements AutomatedTestBatchService {
        /**
         * Queue keys in call order; the n-th queued job gets the id "job" + n.
         */
        final List<String> keys = new ArrayList<>();
        /**
         * A copy of the dependencies the finish job was queued with; null until the submitter
         * completes.
         */
        Collection<String> finishDependencies;

        @Override
        public String queueLogicBlockTestSequentialGroupBatchJob(NwContext nwCtx, Document test, String session, String header,
            Document group, String key) {
            keys.add(key);
            return "job" + keys.size();
        }

        @Override
        public String queueLogicBlockTestSequentialGroupFinishBatchJob(NwContext nwCtx, String session, String header, Document group,
            int count, Collection<String> dependencies) {
            finishDependencies = new ArrayList<>(dependencies);
            return "finish";
        }

        /**
         * The submitter is not expected to call these five; each throws, which fails the test.
         */
        public String queueLogicBlockTestParallelBatchJob(NwContext nwCtx, Document d) { throw new UnsupportedOperationException(); }
        public String queueLogicBlockTestBatchJob(NwContext nwCtx, Document d) { throw new UnsupportedOperationException(); }
        public String initializeLogicBlockTestSequentialGroupBatchJob(NwContext nwCtx, Document d) { throw new UnsupportedOperationException(); }
        public String queueReportTestBatchJob(NwContext nwCtx, Document d) { throw new UnsupportedOperationException(); }
        public String queueReportTestBatchJobWithDependencies(NwContext nwCtx, Document d, Collection<String> c) { throw new UnsupportedOperationException(); }
        public boolean updateBatchProgress(String progress) { return true; }
    }

    @Test
    void testsGoRoundRobinAndTheFinishWaitsForEachQueuesLastJob() throws Exception {
        Recorder recorder = new Recorder();
        LogicBlockTestSequentialGroupJobSubmitter submitter = new LogicBlockTestSequentialGroupJobSubmitter(recorder, 2);
        for (int i = 0; i < 5; i++) {
            // The recorder does not use the context, so null is passed.
            submitter.submit(null, new Document(), "s", "h", new Document());
        }
        // 5 is the test count handed to the finish job.
        submitter.complete(null, "s", "h", new Document(), 5);

        assertEquals(recorder.keys.get(0), recorder.keys.get(2));
        // Tests 1, 3 and 5 share one queue and 2 and 4 the other: round robin over 2 queues.
        assertEquals(recorder.keys.get(0), recorder.keys.get(4));
        assertEquals(recorder.keys.get(1), recorder.keys.get(3));
        assertEquals(2, recorder.keys.stream().distinct().count());
        // The last job on the first queue is job5 and on the second job4; sorted because the test
        // does not fix the dependency order.
        assertEquals(List.of("job4", "job5"), recorder.finishDependencies.stream().sorted().toList());
    }
}
