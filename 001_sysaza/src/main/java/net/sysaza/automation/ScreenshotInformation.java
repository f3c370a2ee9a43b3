package net.sysaza.automation;

/**
 * Class containing information from screenshots in the spec HTML file.
 */
public class ScreenshotInformation {
    /**
     * All fields are final, so an instance does not change after construction. The number is
     * 1-based and is counted by ScreenshotParserHandler in document order.
     */
    private final int testActionNumber;
    private final String testActionName;
    /**
     * Holds the href exactly as read from the anchor. It is null when the anchor has no href.
     */
    private final String fileName;

    /**
     * Constructor.
     * @param testActionNumber Test action number this screenshot came from.
     * @param testActionName Test action name this screenshot came from.
     * @param fileName File name of the screen shot.
     */
    public ScreenshotInformation(int testActionNumber, String testActionName, String fileName) {
        this.testActionNumber = testActionNumber;
        this.testActionName = testActionName;
        this.fileName = fileName;
    }

    /**
     * Returns the test action number this screenshot came from.
     * @return Test action number this screenshot came from.
     */
    public int getTestActionNumber() {
        return testActionNumber;
    }

    /**
     * Returns the test action name this screenshot came from.
     * @return Test action name this screenshot came from.
     */
    public String getTestActionName() {
        return testActionName;
    }

    /**
     * Returns the file name of the screenshot.
     * @return The file name of the screenshot.
     */
    public String getFileName() {
        return fileName;
    }
}
