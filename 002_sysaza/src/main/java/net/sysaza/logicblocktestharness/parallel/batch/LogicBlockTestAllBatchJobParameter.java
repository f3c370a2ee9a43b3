/*
 * Carries the job's input and the values its first phase produces: the group test definition set
 * at construction, plus the group header id and test count that
 * LogicBlockTestAllBatchJob.initialize fills in for finish to read.
 */
package net.sysaza.logicblocktestharness.parallel.batch;

import net.sysaza.batch.ParallelBatchJobParameters;
import net.sysaza.logicblocktestharness.LogicBlockTestHarness;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Group Batch Job parameter
 */
@NwDataEnabled
public class LogicBlockTestAllBatchJobParameter implements ParallelBatchJobParameters {

   /**
    * Each field is stored under the key named in its NwDataField annotation.
    */
   @NwDataField(key = "TestDefinition")
   private Document testDefinition;

   @NwDataField(key = "HeaderId")
   private String headerId;

   @NwDataField(key = "NumOfTest")
   private Integer numOfTest;

   public LogicBlockTestAllBatchJobParameter() {}

   public LogicBlockTestAllBatchJobParameter(@NonNull Document testDefinition) {
      this.testDefinition = testDefinition;
   }

   /**
    * The context argument is not used; the summary comes from the test definition alone.
    */
   public @NonNull String getSummary(NwContext nwCtx) {
      return LogicBlockTestHarness.getSummary(testDefinition);
   }

   public Document getTestDefinition() {
      return testDefinition;
   }

   public void setHeaderId(@NonNull String headerId) {
      this.headerId = headerId;
   }

   public String getHeaderId() {
      return headerId;
   }

   public void setNumOfTest(Integer numOfTest) {
      this.numOfTest = numOfTest;
   }

   public Integer getNumOfTest() {
      return numOfTest;
   }
}
