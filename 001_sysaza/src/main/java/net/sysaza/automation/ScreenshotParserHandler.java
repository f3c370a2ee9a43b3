package net.sysaza.automation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class parsing screenshots from the spec HTML file.
 */
public class ScreenshotParserHandler extends DefaultHandler {
    private List<ScreenshotInformation> screenshots;
    /**
     * Names of the currently open elements, innermost on top. stackSize always equals the size of
     * this deque.
     */
    private Deque<String> elems;
    private int stackSize;
    private String testActionName;
    private int testActionCount;

    /**
     * Constructor.
     */
    public ScreenshotParserHandler() {
        super();
        screenshots = new ArrayList<>();
        elems = new ArrayDeque<>();
        stackSize = 0;
        testActionName = "";
        testActionCount = 0;
    }

    /**
     * Returns the parsed screenshot list.
     * @return The parsed screenshot list.
     */
    public List<ScreenshotInformation> getScreenshots() {
        // Returns the live list. Parsing another document with the same handler appends to it and
        // continues the numbering.
        return screenshots;
    }

    @Override
    /**
     * Overridden and called when a new element is started.
     *
     * Collects the screenshot information from the file.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Ancestors are popped only so the next one down can be peeked, then pushed back in
        // reverse order, so the stack is unchanged on exit. Two entries are needed for the peek
        // after the pop to find the grandparent.
        if (stackSize >= 2) {
            String parent = elems.pop();
            // An li directly under body > ul starts a new test action. The first one gets number
            // 1.
            if (parent.equalsIgnoreCase("ul") && elems.peek().equalsIgnoreCase("body")
                    && qName.equalsIgnoreCase("li")) {
                testActionName = attributes.getValue("data-name");
                testActionCount++;
            }

            // An a directly under body > ul > li is a screenshot of the current test action.
            if (stackSize >= 3) {
                String grandparent = elems.pop();
                if ("li".equalsIgnoreCase(parent) && "ul".equalsIgnoreCase(grandparent) &&
                        "body".equalsIgnoreCase(elems.peek()) && "a".equalsIgnoreCase(qName)) {
                    String filename = attributes.getValue("href");
                    screenshots.add(new ScreenshotInformation(testActionCount,
                            testActionName, filename));
                }
                elems.push(grandparent);
            }
            elems.push(parent);
        }
        elems.push(qName);
        stackSize++;
    }

    @Override
    /**
     * Overridden method called when an element end is encountered.
     * Pops the element from the collection.
     */
    public void endElement(String uri, String localName, String qName) {
        // Relies on the SAX parser reporting balanced start and end events. The element name is
        // not checked.
        elems.pop();
        stackSize--;
    }
}
