/*
 * Requests PDFs through the GeneratePDF logic block and the V2_GENPDF job. On success it checks
 * the GeneratedContent row and its single PDF attachment. On failure it checks the job's error
 * message and that no row was written. The default agent is used unless LocalAutomationPath points
 * elsewhere, and one test does this briefly with a driver script of its own. Rows appear some time
 * after the request, so awaitRow polls for them.
 */
package net.sysaza.automation.genpdf;

import static net.sysaza.start.StartHelper.context;
import static net.sysaza.start.StartHelper.fetch;
import static net.sysaza.start.StartHelper.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.UUID;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.start.SysazaStart;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The generate PDF job, typed at the start as a person would; the test agent is the stand-in of
 * stubs/nw-app-test.
 */
class GeneratePDFJobTest {

    /**
     * Random suffix on every content id, so rows left by earlier runs are never found.
     */
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void start() {
        SysazaStart.register();
    }

    static List<Document> rows(String contentId) throws Exception {
        return fetch("GeneratedContent", new Document("GeneratedContentItemId", contentId));
    }

    static Document awaitRow(String contentId) throws Exception {
        // Polls every 250 ms for up to 120 000 ms and returns the first row found. If none
        // appears, it fails with an AssertionError naming the content id.
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            List<Document> rows = rows(contentId);
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
            Thread.sleep(250);
        }
        throw new AssertionError("No GeneratedContent row for " + contentId);
    }

    /**
     * The job of the request, waited for; its first error message.
     */
    static String failedJobError(String contentId, String token) {
        // The token goes into NWToken.refresh_token, and one test passes an empty one. The job
        // must end FAILED, and its first Errors entry's message is returned.
        Document job = run("submit V2_GENPDF {Summary:'PDF', TestData:{contentNodeId:'" + contentId + "', NWToken:{refresh_token:'" + token + "'}}}", 120);
        assertEquals("FAILED", job.getString("Status"), job::toJson);
        return job.getList("Errors", Document.class).get(0).getString("ErrorMessage");
    }

    @Test
    void eachContentGetsARowWithItsPdf() throws Exception {
        List<String> contentIds = List.of("A-" + RUN, "B-" + RUN);
        // Both requests are queued before any waiting, and their run results are not checked; only
        // the rows that follow are.
        contentIds.forEach(contentId -> run("lb GeneratePDF {contentNodeId:'" + contentId + "', NWToken:{refresh_token:'t'}}"));
        for (String contentId : contentIds) {
            Document row = awaitRow(contentId);
            // The page count is stored as the string "1", not as a number.
            assertEquals("1", row.getString("GeneratedContentPageCount"));
            assertEquals("GENPDF", row.getString("NWATTestSuiteName"));
            assertTrue(row.getString("GeneratedContentDateTime") != null);
            try (NwContext nwCtx = context()) {
                // Attachments are listed by table name and the row's nwId, and exactly one is
                // expected.
                List<AttachmentCrossReference> files = AttachmentService.getService().getDescriptorListing(nwCtx, "GeneratedContent", row.getString("nwId"));
                assertEquals(1, files.size());
                // The content id is used inside the regex as it stands; its letters, digits and
                // hyphens match literally, so a name like A-1234abcd_...pdf passes.
                assertTrue(files.get(0).getAttachmentName().matches(contentId + "_.*\\.pdf"), files.get(0)::getAttachmentName);
                try (InputStream pdf = AttachmentService.getService().downloadAttachment(nwCtx, files.get(0))) {
                    // ISO-8859-1 maps each byte to one char, so raw PDF bytes can be searched for
                    // the literal text (Content node A-...).
                    assertTrue(new String(pdf.readAllBytes(), StandardCharsets.ISO_8859_1).contains("(Content node " + contentId + ")"));
                }
            }
        }
    }

    @Test
    void contentIdLeavingTmpEndsWithTheSpecFileError() throws Exception {
        // A content id starting with ../ must fail on writing the spec file and leave no row.
        assertTrue(failedJobError("../x" + RUN, "t").contains("Cannot write the spec file."));
        assertTrue(rows("../x" + RUN).isEmpty());
    }

    @Test
    void agentThatPrintsNothingFailsTheJob() throws Exception {
        // Without a token the agent cannot sign in, so nothing is printed.
        assertTrue(failedJobError("C-" + RUN, "").contains("nw-app-test-driver ended with an error or wrote no PDF."));
        assertTrue(rows("C-" + RUN).isEmpty());
    }

    @Test
    void agentExitingNonZeroFailsTheJob() throws Exception {
        // Builds the smallest agent folder the job is given here: dist/e2e, a package.json whose
        // build.environment script is true, an executable no-op tsc, and the driver script.
        Path agent = Files.createTempDirectory("agent");
        Files.createDirectories(agent.resolve("dist/e2e"));
        Files.writeString(agent.resolve("package.json"), "{\"scripts\":{\"build.environment\":\"true\"}}");
        Files.createDirectories(agent.resolve("node_modules/.bin"));
        Files.writeString(agent.resolve("node_modules/.bin/tsc"), "#!/bin/sh\n");
        // The execute bits let tsc be run as a program; setting them through PosixFilePermissions
        // means the test needs a POSIX file system.
        Files.setPosixFilePermissions(agent.resolve("node_modules/.bin/tsc"), PosixFilePermissions.fromString("rwxr-xr-x"));
        // It prints the PDF asked for, then exits with 3.
        Files.writeString(agent.resolve("nw-app-test-driver"), "const fs = require('fs');\n"
            + "const spec = fs.readFileSync('dist/e2e/PrintPDF-GeneratedTest.e2e-spec.ts', 'utf8');\n"
            + "fs.writeFileSync('/tmp/' + /CONTENT_ID = '(.*)'/.exec(spec)[1] + '_' + /timeStamp: string = '(.*)'/.exec(spec)[1] + '.pdf', '%PDF-1.4');\n"
            + "process.exit(3);\n");
        // The property is set only for this job and cleared in finally, so later tests do not see
        // this agent even if the assertion fails.
        System.setProperty("LocalAutomationPath", agent.toString());
        try {
            assertTrue(failedJobError("D-" + RUN, "t").contains("nw-app-test-driver ended with an error or wrote no PDF."));
        } finally {
            System.clearProperty("LocalAutomationPath");
        }
        // The driver did write a PDF, yet its exit code 3 still leaves no GeneratedContent row.
        assertTrue(rows("D-" + RUN).isEmpty());
    }
}
