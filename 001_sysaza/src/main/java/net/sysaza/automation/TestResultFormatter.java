/*
 * Renders test results as HTML from a tree in which a formatter holds sections, sections hold
 * subsections, and subsections hold result items with a summary and a detail. build concatenates
 * each section's markup in insertion order. Each section lays out two columns: the left gets its
 * title and, per subsection, a subheading and a bulleted list of item summaries; the right gets
 * every item's detail markup in the same order.
 */
package net.sysaza.automation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TestResultFormatter {

    private final static String RESULT_BEGIN = "<!-- Begin Result Detail %s --><div class=\"row\"><div class=\"col-md-10\"><h3>%s</h3>";
    private final static String SUBHEADING = "<div class=\"nw-subheading\">%s</div>";
    private final static String EXPRESSION_LIST_BEGIN = "<ul>";
    private final static String EXPRESSION_LIST_ITEM = "<li>%s</li>";
    private final static String EXPRESSION_LIST_END = "</ul>";
    private final static String RESULT_MIDDLE = "</div><div class=\"col-md-14\">";
    private final static String RESULT_END = "</div></div><hr><!-- End Result Detail -->";

    private final List<Section> sections = new ArrayList<>();

    /**
     * Returns this so calls can be chained; with no sections added, build returns an empty string.
     */
    public TestResultFormatter addSection(Section section) {
        sections.add(section);
        return this;
    }

    public String build() {
        final StringBuilder result = new StringBuilder();
        for (Section section : sections) {
            result.append(section.toString());
        }
        return result.toString();
    }

    public static class Section extends SectionContainer<SubSection> {

        public Section() { super(); }

        public Section(String title) {
            super(title);
        }

        @Override
        public String toString() {
            // The title fills both the HTML comment and the h3; a section built with the no-arg
            // constructor and never given a title formats it as the text null.
            StringBuilder result = new StringBuilder()
                    .append(String.format(RESULT_BEGIN, getTitle(), getTitle())
                    );
            // Headings and details are collected in one pass but into separate builders, because
            // all headings must precede RESULT_MIDDLE and all details follow it: subsections S1
            // (items a, b) and S2 (item c) render title, S1 list, S2 list, middle, then details a,
            // b, c.
            final StringBuilder subSectionDetails = new StringBuilder();
            for (SubSection subSection : getSubSections()) {
                result.append(subSection.getHeadings());
                subSectionDetails.append(subSection.getDetails());
            }

            return result.append(RESULT_MIDDLE)
                    .append(subSectionDetails.toString())
                    .append(RESULT_END)
                    .toString();
        }
    }

    public static class SubSection extends SectionContainer<ResultItem> {

        public SubSection() { super(); }

        public SubSection(String title) { super(title); }

        String getHeadings() {
            final StringBuilder summaries = new StringBuilder()
                    .append(String.format(SUBHEADING, getTitle()))
                    .append(EXPRESSION_LIST_BEGIN);
            for (ResultItem item : getSubSections()) {
                summaries.append(item.getSummaryHtml());
            }
            summaries.append(EXPRESSION_LIST_END);
            return summaries.toString();
        }

        String getDetails() {
            final StringBuilder details = new StringBuilder();
            for (ResultItem item : getSubSections()) {
                details.append(item.getDetailHtml());
            }
            return details.toString();
        }
    }

    public static class ResultItem {
        private final String summary;
        private final String detail;

        public ResultItem(String summary, String detail) {
            this.summary = summary;
            this.detail = detail;
        }

        String getSummaryHtml() {
            // A null or empty summary adds no list item, so the item contributes only its detail.
            if (StringUtils.isEmpty(summary)) {
                return "";
            } else {
                return String.format(EXPRESSION_LIST_ITEM, summary);
            }
        }

        String getDetailHtml() {
            return detail;
        }
    }

    /**
     * Section uses this base to hold SubSections and SubSection uses it to hold ResultItems, so at
     * the lower level subSections holds items.
     */
    private static class SectionContainer<SubSectionType> {
        private String title;
        private final List<SubSectionType> subSections = new ArrayList<>();

        public SectionContainer() {}

        public SectionContainer(String title) {
            this.title = title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        String getTitle() {
            return title;
        }

        public void addSubSection(SubSectionType subSection) {
            subSections.add(subSection);
        }

        /**
         * Returns the live list rather than a copy.
         */
        List<SubSectionType> getSubSections() {
            return subSections;
        }
    }
}
