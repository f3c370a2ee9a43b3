/*
 * Joins the program's services, job factories, step factories, system library methods and logic
 * blocks into shared static registries, then serves commands read from standard input and prints
 * one line of JSON for each. main calls register before the first command and then passes each
 * non-blank line to execute. execute builds a fresh user context for the line and dispatches on
 * its first word to submit, job, the inline wait, sys or logicBlock. It turns NwException and
 * runtime exceptions into an {"error": ...} answer, so a bad line does not end the loop. Tests
 * call register directly, and the registered flag keeps a second call from registering anything
 * again.
 */
package net.sysaza.start;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.automation.ApplicationTestingSystemLibrary;
import net.sysaza.automation.TestActionValidations.TestActionValidation;
import net.sysaza.automation.batch.AutomationBatchJobFactory;
import net.sysaza.automation.batch.AutomationBatchServiceImpl;
import net.sysaza.automation.batch.compare.batch.AutomationCompareBatchJobFactory;
import net.sysaza.automation.genpdf.GeneratePDFBatchJobFactory;
import net.sysaza.automation.genpdf.GeneratePDFBatchServiceImpl;
import net.sysaza.automation.handthrownlogicblocks.ApplicationTestsAllPSR;
import net.sysaza.automation.handthrownlogicblocks.ApplicationTestsPSR;
import net.sysaza.automation.handthrownlogicblocks.AutomationDelete;
import net.sysaza.automation.handthrownlogicblocks.AutomationEnvironmentCreate;
import net.sysaza.automation.handthrownlogicblocks.AutomationPreGeneration;
import net.sysaza.automation.handthrownlogicblocks.AutomationSetupInit;
import net.sysaza.automation.handthrownlogicblocks.AutomationTestRerun;
import net.sysaza.automation.handthrownlogicblocks.AutomationUpdateScripts;
import net.sysaza.automation.handthrownlogicblocks.GeneratePDF;
import net.sysaza.automation.handthrownlogicblocks.MarketplaceGetTenantData;
import net.sysaza.automation.handthrownlogicblocks.RegressionTestDesign;
import net.sysaza.automation.handthrownlogicblocks.SuiteTestDesign;
import net.sysaza.automation.parallel.batch.AutomationAllBatchJobFactory;
import net.sysaza.automation.parallel.batch.AutomationAllBatchStepFactory;
import net.sysaza.automation.psr.batch.PSRAutomationBatchJobFactory;
import net.sysaza.automation.psr.batch.PSRAutomationBatchStepFactory;
import net.sysaza.batch.BatchJobContext;
import net.sysaza.batch.BatchJobDetails;
import net.sysaza.batch.BatchJobFactory;
import net.sysaza.batch.BatchJobService;
import net.sysaza.batch.BatchJobServiceImpl;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchJobUtils;
import net.sysaza.batch.BatchJobWaitConfiguration;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.batch.BatchStepFactory;
import net.sysaza.cubes.CubeBatchServiceImpl;
import net.sysaza.cubes.batch.CubeBatchService;
import net.sysaza.cubes.cubedatadeletion.batch.CubeDataDeletionBatchJobFactory;
import net.sysaza.cubes.cubeload.batch.CubeLoadBatchJobFactory;
import net.sysaza.cubes.cubeload.batch.CubeLoadBatchStepFactory;
import net.sysaza.cubes.cuberebuild.batch.CubeRebuildBatchJobFactory;
import net.sysaza.cubes.system.CubeLoadLb;
import net.sysaza.customization.batch.CustomizationMergeBatchJobFactory;
import net.sysaza.customization.batch.CustomizationMergeBatchServiceImpl;
import net.sysaza.customization.mergeutility.CustomizationMergeBatchService;
import net.sysaza.dataaccess.AsyncLogicBlockBatchService;
import net.sysaza.dataaccess.AutomatedTestBatchService;
import net.sysaza.dataaccess.AutomationBatchService;
import net.sysaza.dataaccess.GeneratePDFBatchService;
import net.sysaza.dataaccess.LogicBlockComprehensiveCacheClear;
import net.sysaza.dataaccess.logicblocks.LogicBlockTempDocumentList;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.dataaccess.logicblocks.SystemLibraryRegistry;
import net.sysaza.datageneration.batch.DataGenBatchJobFactory;
import net.sysaza.datageneration.batch.DataGenBatchServiceImpl;
import net.sysaza.datageneration.batch.DataGenBatchStepFactory;
import net.sysaza.datagenerator.batch.DataGenBatchService;
import net.sysaza.debugging.DebuggerBatchService;
import net.sysaza.debugging.batch.DebuggerBatchJobFactory;
import net.sysaza.debugging.batch.DebuggerBatchServiceImpl;
import net.sysaza.generation.batch.ApplicationGenerationBatchJobFactory;
import net.sysaza.generation.batch.GenerationBatchServiceImpl;
import net.sysaza.generation.batch.GenerationSubmissionSystemLibrary;
import net.sysaza.generation.batch.LogicBlockGenerationBatchJobFactory;
import net.sysaza.generation.parallel.batch.GenerationAllBatchJobFactory;
import net.sysaza.generation.parallel.batch.GenerationAllBatchStepFactory;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.index.api.IndexBatchService;
import net.sysaza.index.batch.IndexBatchJobFactory;
import net.sysaza.index.batch.IndexBatchServiceImpl;
import net.sysaza.logicblocks.batch.AsyncLogicBlockBatchJobFactory;
import net.sysaza.logicblocks.batch.AsyncLogicBlockBatchServiceImpl;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockService;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.logicblocktestharness.LogicBlockTestExecAction;
import net.sysaza.logicblocktestharness.batch.AutomatedTestBatchServiceImpl;
import net.sysaza.logicblocktestharness.batch.LogicBlockTestJobFactory;
import net.sysaza.logicblocktestharness.logicblocks.NWATLBDebugTestLauncher;
import net.sysaza.logicblocktestharness.logicblocks.NWATLBSubmitTestLauncher;
import net.sysaza.logicblocktestharness.parallel.batch.LogicBlockTestAllBatchJobFactory;
import net.sysaza.logicblocktestharness.parallel.batch.LogicBlockTestAllBatchStepFactory;
import net.sysaza.logicblocktestharness.sequentialgroup.LogicBlockTestSequentialGroupJobFactory;
import net.sysaza.migration.MigrationBatchService;
import net.sysaza.migration.batch.MigrationBatchJobFactory;
import net.sysaza.migration.batch.MigrationBatchServiceImpl;
import net.sysaza.ml.batch.TrainModelBatchJobFactory;
import net.sysaza.ml.batch.TrainModelBatchService;
import net.sysaza.ml.batch.TrainModelBatchServiceImpl;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.reportautotest.ReportAutoTestExecAction;
import net.sysaza.reportautotest.batch.ReportTestJobFactory;
import net.sysaza.reporting.executions.ComposableReportBatchJobFactory;
import net.sysaza.reporting.executions.ReportBatchJobFactory;
import net.sysaza.reporting.executions.ReportBatchService;
import net.sysaza.reporting.executions.ReportBatchServiceImpl;
import net.sysaza.reporting.executions.ReportBatchStepFactory;
import net.sysaza.templates.InstantiateTemplateBatchService;
import net.sysaza.templates.batch.InstantiateTemplateBatchJobFactory;
import net.sysaza.templates.batch.InstantiateTemplateBatchServiceImpl;
import net.sysaza.test.batch.LogicBlockTestBatchJob;
import net.sysaza.test.batch.TestParallelBatchJobFactory;
import net.sysaza.test.batch.TestParallelBatchStepFactory;
import net.sysaza.test.batch.TestSerialBatchJobFactory;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The start: registers every job factory, step factory, service, system library method and
 * logic block in one place, then reads commands from standard input, one a line, and prints
 * JSON:
 * <pre>
 * submit TYPE JSON          submits a job of that type with the JSON as its parameters
 *                           (a "Dependencies" list of job ids: it runs after them)
 * job ID                    the job's details
 * wait ID [SECONDS]         waits until the job has ended, then its details
 * sys METHODTYPE JSON       runs the system library method of that type
 * lb NAME JSON              runs a logic block with the JSON as its input record (its
 *                           "SharedTempTables" {name: [rows]}: the temp tables the blocks share)
 * quit
 * </pre>
 */
public final class SysazaStart {

    /**
     * Used when a wait line gives no seconds: "wait abc" waits up to 120 seconds for job abc.
     */
    private static final int DEFAULT_WAIT_SECONDS = 120;
    /**
     * Read and set only inside the synchronized register, so two threads calling register at once
     * still register everything only once.
     */
    private static boolean registered;

    /**
     * Not instantiable; the class exposes only static entry points.
     */
    private SysazaStart() {
    }

    public static void main(String[] args) throws Exception {
        // the libraries' Log4j logging goes to standard error; standard output carries the answers
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // Must run before the first line is handled, since submit, sys and lb look their
        // factories, methods and blocks up in what register fills.
        register();
        // Reads UTF-8 whatever the platform's default charset is, so JSON with non-ASCII text
        // arrives intact.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // The loop ends either at end of input, when readLine returns null, or at a quit line.
        while ((line = in.readLine()) != null) {
            // Blank lines get no answer, so each printed line answers exactly one non-blank
            // command line.
            if (line.isBlank()) {
                continue;
            }
            // The line is trimmed first, so " quit " also stops; quit itself prints nothing.
            if (line.trim().equals("quit")) {
                break;
            }
            // Each answer is flushed at once, so a process reading the other end of a pipe sees it
            // before it sends its next command.
            System.out.println(execute(line));
            System.out.flush();
        }
    }

    /**
     * The one place where the parts of the program are joined.
     */
    public static synchronized void register() {
        // The flag is set before any registration, so a later call returns here even if an earlier
        // call stopped part-way through.
        if (registered) {
            return;
        }
        registered = true;

        // Each implementation is registered under its interface class, so a lookup by the
        // interface finds the instance created here.
        BatchJobUtils.registerService(BatchJobService.class, new BatchJobServiceImpl());
        BatchJobUtils.registerService(AutomationBatchService.class, new AutomationBatchServiceImpl());
        BatchJobUtils.registerService(IndexBatchService.class, new IndexBatchServiceImpl());
        BatchJobUtils.registerService(AsyncLogicBlockBatchService.class, new AsyncLogicBlockBatchServiceImpl());
        BatchJobUtils.registerService(DebuggerBatchService.class, new DebuggerBatchServiceImpl());
        BatchJobUtils.registerService(ReportBatchService.class, new ReportBatchServiceImpl());
        BatchJobUtils.registerService(CustomizationMergeBatchService.class, new CustomizationMergeBatchServiceImpl());
        BatchJobUtils.registerService(InstantiateTemplateBatchService.class, new InstantiateTemplateBatchServiceImpl());
        BatchJobUtils.registerService(TrainModelBatchService.class, new TrainModelBatchServiceImpl());
        BatchJobUtils.registerService(MigrationBatchService.class, new MigrationBatchServiceImpl());
        BatchJobUtils.registerService(DataGenBatchService.class, new DataGenBatchServiceImpl());
        BatchJobUtils.registerService(CubeBatchService.class, new CubeBatchServiceImpl());
        BatchJobUtils.registerService(GeneratePDFBatchService.class, new GeneratePDFBatchServiceImpl());
        BatchJobUtils.registerService(GenerationBatchService.class, new GenerationBatchServiceImpl());
        BatchJobUtils.registerService(AutomatedTestBatchService.class, new AutomatedTestBatchServiceImpl());

        // submit finds a job type's factory through BatchJobUtils.getJobFactory to learn its
        // parameters class, so a new job type needs its factory in this array.
        for (BatchJobFactory factory : new BatchJobFactory[] {
            new AutomationBatchJobFactory(),
            new AutomationAllBatchJobFactory(),
            new AutomationCompareBatchJobFactory(),
            new IndexBatchJobFactory(),
            new AsyncLogicBlockBatchJobFactory(),
            new DebuggerBatchJobFactory(),
            new TestSerialBatchJobFactory(),
            new TestParallelBatchJobFactory(),
            new ReportBatchJobFactory(),
            new ComposableReportBatchJobFactory(),
            new ReportTestJobFactory(),
            new CustomizationMergeBatchJobFactory(),
            new InstantiateTemplateBatchJobFactory(),
            new TrainModelBatchJobFactory(),
            new MigrationBatchJobFactory(),
            new DataGenBatchJobFactory(),
            new CubeLoadBatchJobFactory(),
            new CubeRebuildBatchJobFactory(),
            new CubeDataDeletionBatchJobFactory(),
            new GeneratePDFBatchJobFactory(),
            new ApplicationGenerationBatchJobFactory(),
            new LogicBlockGenerationBatchJobFactory(),
            new GenerationAllBatchJobFactory(),
            new LogicBlockTestJobFactory(),
            new LogicBlockTestSequentialGroupJobFactory(),
            new LogicBlockTestAllBatchJobFactory(),
            new PSRAutomationBatchJobFactory()}) {
            BatchJobUtils.registerJobFactory(factory);
        }
        // Step factories are registered apart from job factories; only some job types have one
        // here.
        for (BatchStepFactory factory : new BatchStepFactory[] {
            new AutomationAllBatchStepFactory(),
            new TestParallelBatchStepFactory(),
            new ReportBatchStepFactory(),
            new DataGenBatchStepFactory(),
            new CubeLoadBatchStepFactory(),
            new GenerationAllBatchStepFactory(),
            new LogicBlockTestAllBatchStepFactory(),
            new PSRAutomationBatchStepFactory()}) {
            BatchJobUtils.registerStepFactory(factory);
        }
        // The sys command runs these by their MethodType through SystemLibraryRegistry.execute.
        for (SystemLibraryMethod method : new SystemLibraryMethod[] {
            new ApplicationTestingSystemLibrary(),
            new ReportAutoTestExecAction(),
            new LogicBlockComprehensiveCacheClear(),
            new GenerationSubmissionSystemLibrary(),
            new LogicBlockTestExecAction(),
            new LogicBlockTestBatchJob()}) {
            SystemLibraryRegistry.register(method);
        }

        // The name given here is the one typed after lb, since logicBlock passes it to
        // setLogicBlockName: "lb AutomationTestRerun {...}" runs the AutomationTestRerun class.
        LogicBlockService logicBlocks = LogicBlockService.getService();
        logicBlocks.register("AutomationTestRerun", AutomationTestRerun.class);
        logicBlocks.register("SuiteTestDesign", SuiteTestDesign.class);
        logicBlocks.register("RegressionTestDesign", RegressionTestDesign.class);
        logicBlocks.register("CubeLoadLb", CubeLoadLb.class);
        logicBlocks.register("NWATLBSubmitTestLauncher", NWATLBSubmitTestLauncher.class);
        logicBlocks.register("NWATLBDebugTestLauncher", NWATLBDebugTestLauncher.class);
        logicBlocks.register("AutomationPreGeneration", AutomationPreGeneration.class);
        logicBlocks.register("AutomationSetupInit", AutomationSetupInit.class);
        logicBlocks.register("MarketplaceGetTenantData", MarketplaceGetTenantData.class);
        logicBlocks.register("TestActionValidation", TestActionValidation.class);
        logicBlocks.register("AutomationEnvironmentCreate", AutomationEnvironmentCreate.class);
        logicBlocks.register("AutomationUpdateScripts", AutomationUpdateScripts.class);
        logicBlocks.register("AutomationDelete", AutomationDelete.class);
        logicBlocks.register("GeneratePDF", GeneratePDF.class);
        logicBlocks.register("ApplicationTestsPSR", ApplicationTestsPSR.class);
        logicBlocks.register("ApplicationTestsAllPSR", ApplicationTestsAllPSR.class);
    }

    /**
     * Runs one command line in a new context of the settings' user; the answer as JSON.
     */
    public static String execute(String line) {
        // The line is trimmed first so that parts[0] is the command and not an empty string. The
        // limit of 3 keeps the JSON whole even when it contains spaces: "submit T {a: 1, b: 2}"
        // gives "submit", "T" and "{a: 1, b: 2}". For "wait ID 30" the third part is "30".
        String[] parts = line.trim().split("\\s+", 3);
        String command = parts[0];
        // There is one context per line, for the user in the User setting or "admin" when it is
        // unset, and try-with-resources closes it after the answer is built, on errors too.
        // Commits are explicit: sys always commits, lb commits only on success, and submit, job
        // and wait never call commit here.
        try (NwContext nwCtx = new NwUserContextBuilder(ConfigProperties.getProperty(String.class, "User", "admin")).build()) {
            switch (command) {
                case "submit":
                    // An unknown type name makes BatchJobType.valueOf throw
                    // IllegalArgumentException, which the RuntimeException handler turns into an
                    // error answer. A missing JSON part gives empty parameters.
                    return submit(nwCtx, BatchJobType.valueOf(arg(parts, 1)), json(parts, 2));
                case "job":
                    return job(nwCtx, arg(parts, 1));
                case "wait":
                    String id = arg(parts, 1);
                    // Only the third part is the number of seconds. A non-number throws
                    // NumberFormatException, which comes back as an error answer.
                    int seconds = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : DEFAULT_WAIT_SECONDS;
                    // Polls every 100 ms until the job has ended or the seconds have passed, then
                    // answers with the job's details exactly as the job command does.
                    BatchJobService.getService().waitForJobs(nwCtx,
                        new BatchJobWaitConfiguration(Duration.ofSeconds(seconds)).waitForJobToEnd(id).setPollInterval(Duration.ofMillis(100)));
                    return job(nwCtx, id);
                case "sys":
                    // The method type name goes through valueOf, so an unknown name becomes an
                    // error answer.
                    Document result = SystemLibraryRegistry.execute(SystemLibraryMethod.MethodType.valueOf(arg(parts, 1)), nwCtx, json(parts, 2));
                    // The commit follows whatever the method returned, and a null result is
                    // printed as the bare JSON literal null.
                    nwCtx.commit();
                    return result == null ? "null" : result.toJson();
                case "lb":
                    return logicBlock(nwCtx, arg(parts, 1), json(parts, 2));
                default:
                    // The answer names the valid commands, so a mistyped first word tells the user
                    // what is accepted.
                    return error("Unknown command: " + command + " (submit, job, wait, sys, lb, quit)");
            }
        } catch (NwException ex) {
            // Errors of the platform are answered with their translated message.
            return error(ex.getTranslatedMessage());
        } catch (RuntimeException ex) {
            // A message-less exception still gives a non-null error text: a NullPointerException
            // without a message answers "java.lang.NullPointerException".
            return error(ex.getMessage() == null ? ex.toString() : ex.getMessage());
        }
    }

    /**
     * The factory supplies the class the JSON parameters are converted into by documentToObject.
     * Dependencies is read as a list of String job ids and is also left in the document that is
     * converted.
     */
    private static String submit(NwContext nwCtx, BatchJobType type, Document parameters) throws NwException {
        BatchJobFactory factory = BatchJobUtils.getJobFactory(type);
        BatchJobContext jobContext = new BatchJobContext.Builder(nwCtx, type, NwDataUtils.documentToObject(factory.getParametersClass(), parameters))
            .setDependencies(parameters.getList("Dependencies", String.class)).build();
        // The answer is {"nwId": id}, carrying the id the batch operator returned for the new job.
        return new Document("nwId", BatchRuntime.getServices().getOperator().submit(jobContext)).toJson();
    }

    private static String job(NwContext nwCtx, String id) throws NwException {
        // A null from queryJob means the id is unknown and gives an error answer. Otherwise the
        // details are converted to a Document and printed as JSON.
        BatchJobDetails details = BatchJobService.getService().queryJob(nwCtx, id);
        return details == null ? error("No such job: " + id) : NwDataUtils.objectToDocument(details).toJson();
    }

    private static String logicBlock(NwContext nwCtx, String name, Document input) throws NwException {
        // "SharedTempTables" {name: [rows]} of the input become the temp tables the blocks share.
        Document tempTables = (Document) input.remove("SharedTempTables");
        if (tempTables != null) {
            for (String table : tempTables.keySet()) {
                // Each table name maps to its rows wrapped in a LogicBlockTempDocumentList, stored
                // under that name in the context's shared temp tables. A second entry with the
                // same name, if there were one, would replace the first.
                nwCtx.getLBContext().getSharedTempTables().put(table, new LogicBlockTempDocumentList(tempTables.getList(table, Document.class)));
            }
        }
        LogicBlockOutput output = LogicBlockService.getService().execute(nwCtx,
            new LogicBlockInputDefault.Builder().setInputRecordData(input).build(),
            new LogicBlockServiceOptions.Builder().setLogicBlockName(name).build());
        // A failed block is not committed, but its answer is still built, with Success false and
        // its messages.
        if (output.isSuccess()) {
            nwCtx.commit();
        }
        // The answer has the shape {"Success": b, "OutputRecordData": ..., "Messages": [...]},
        // with each error message converted by toEndpointContractDocument.
        Document answer = new Document("Success", output.isSuccess()).append("OutputRecordData", output.getOutputRecordData());
        List<Document> messages = new ArrayList<>();
        for (FormattedErrorMessage message : output.getErrorMessages()) {
            messages.add(message.toEndpointContractDocument());
        }
        return answer.append("Messages", messages).toJson();
    }

    private static String arg(String[] parts, int index) {
        // The bare line "job" has one part, so index 1 fails with "Missing argument 1 of job".
        // That IllegalArgumentException is returned as an error answer by execute.
        if (parts.length <= index) {
            throw new IllegalArgumentException("Missing argument " + index + " of " + parts[0]);
        }
        return parts[index].trim();
    }

    private static Document json(String[] parts, int index) {
        // A missing JSON part yields an empty Document, so "sys METHOD" runs with {}.
        // Document.parse also accepts the relaxed form the tests type, such as {nwId:'x'}.
        return parts.length <= index ? new Document() : Document.parse(parts[index]);
    }

    private static String error(String message) {
        // Every failure answer has this one-key shape, {"error": message}.
        return new Document("error", message).toJson();
    }
}
