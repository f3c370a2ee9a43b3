/*
 * Holds what one parallel test step needs: the single test definition, the id and group detail
 * used to rebuild the group object, and the header id under which the result is recorded. The
 * submitter fills it through the package-private constructor, and each field is stored under the
 * key in its NwDataField annotation.
 */
package net.sysaza.logicblocktestharness.parallel.batch;

import net.sysaza.batch.BatchStepParameters;
import net.sysaza.logicblocktestharness.LogicBlockTestHarness;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Logic Block Test Step Parameters
 */
@NwDataEnabled
public class LogicBlockTestAllBatchStepParameter implements BatchStepParameters {

   @NwDataField(key = "TestDefinition")
   private Document testDefinition;

   @NwDataField(key = "NwId")
   private String nwId;

   @NwDataField(key = "HeaderId")
   private String headerId;

   @NwDataField(key = "GroupDetail")
   private Document groupDetail;

   @NwDataField(key = "NumOfTest")
   private Integer numOfTest;

   public LogicBlockTestAllBatchStepParameter() {}

   LogicBlockTestAllBatchStepParameter(@NonNull Document testDetails, @NonNull String nwId, @NonNull String headerId, @NonNull Document groupDetail) {
      this.testDefinition = testDetails;
      this.nwId = nwId;
      this.headerId = headerId;
      this.groupDetail = groupDetail;
   }

   public @NonNull String getSummary() {
      return LogicBlockTestHarness.getSummary(testDefinition);
   }

   public Document getTestDefinition() {
      return testDefinition;
   }

   public Document getGroupDetail() {
      return groupDetail;
   }

   public String getHeaderId() {
      return headerId;
   }

   /**
    * Returns the nwId field, which the submitter fills with the group session id.
    */
   public String getJobId() {
      return nwId;
   }
}
