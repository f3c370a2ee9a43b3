/*
 * Counts runs of a named test as a tree of nodes, each with a name, a count and child nodes, and
 * converts that tree to and from BSON Documents. A parent's count is its own increments plus the
 * counts its children had when they were added. merge folds in another node only when the names
 * match.
 */
package net.sysaza.logicblocktestharness.actioncoverage;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class SingleTestCoverage {

	static final String TEST_NAME = "testName";
	static final String TIMES_CALLED = "timesCalled";
	static final String CHILD_TESTS = "childTests";

	private String testName;
	private int timesCalled = 0;
	private List<SingleTestCoverage> childTests = new ArrayList<>();

	public SingleTestCoverage(@NonNull String testName) {
		this.testName = testName;
	}

	protected SingleTestCoverage(@NonNull SingleTestCoverage copy) {
		this.testName = copy.testName;
		this.timesCalled = copy.timesCalled;
		// Each child is copied recursively, so the new tree has its own child nodes.
		for (SingleTestCoverage child: copy.childTests) {
			this.childTests.add(new SingleTestCoverage(child));
		}
	}

	protected SingleTestCoverage(@NonNull Document doc) {
		this(doc.getString(TEST_NAME));
		this.timesCalled = doc.getInteger(TIMES_CALLED);
		List<Document> childTestDocs = doc.getList(CHILD_TESTS, Document.class);
		if (childTestDocs != null) {
			for (Document child: childTestDocs) {
				this.childTests.add(new SingleTestCoverage(child));
			}
		}
	}

	public void increment() {
		this.timesCalled++;
	}

	public void addChildTest(SingleTestCoverage child) {
		// A parent at 2 plus a child at 3 gives 5; increments made to the child later are not
		// added to the parent.
		this.timesCalled += child.timesCalled;
		this.childTests.add(child);
	}

	public void addChildTests(Iterable<SingleTestCoverage> children) {
		for (SingleTestCoverage child: children) {
			this.addChildTest(child);
		}
	}

	public void merge(SingleTestCoverage with) {
		if (this.testName.equals(with.testName)) {
			this.timesCalled += with.timesCalled;
			this.childTests.addAll(with.childTests);
		}
	}

	public Document toDocument() {
		ArrayList<Document> children = new ArrayList<>();
		for (SingleTestCoverage child: this.childTests) {
			children.add(child.toDocument());
		}
		Document doc = new Document();
		doc.put(TEST_NAME, this.testName);
		doc.put(TIMES_CALLED, this.timesCalled);
		if (!children.isEmpty()) {
			doc.put(CHILD_TESTS, children);
		}
		return doc;
	}

	public String getTestName() {
		return this.testName;
	}

	public int getTimesCalled() {
		return this.timesCalled;
	}

	protected List<SingleTestCoverage> getChildTests() {
		return this.childTests;
	}

}
