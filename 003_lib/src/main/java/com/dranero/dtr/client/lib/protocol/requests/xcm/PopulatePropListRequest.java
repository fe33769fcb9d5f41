/*
 * Builds the body of a POPULATEPROPAGLIST request from an ordered list of action entries. Each
 * ActionEntry pairs an Action with its own Selection, which the entry's select methods fill.
 * addEntry appends the entry, and writeBody then writes every entry in the order it was added, as
 * the action's element around whatever the selection writes. Entries have to be added before the
 * body is written, since writeBody reads the list only at that point.
 */
package com.dranero.dtr.client.lib.protocol.requests.xcm;

import java.util.ArrayList;
import java.util.List;

import com.dranero.dtr.client.lib.protocol.XCM;
import com.dranero.dtr.client.lib.protocol.requests.XMLRequest;
import com.dranero.dtr.client.lib.protocol.requests.XMLWriter;

/**
 * POPULATEPROPAGLIST: changes the content of a propagation list by entries, each adding,
 * removing or replacing what it selects, or removing everything. Body:
 * <pre>
 * &lt;XCM:populatepropaglist&gt;
 *   &lt;XCM:add&gt;{selection}&lt;/XCM:add&gt;   (or XCM:remove, XCM:remove-all, XCM:replace; in order)
 * &lt;/XCM:populatepropaglist&gt;
 * </pre>
 * Answer 200.
 */
public class PopulatePropListRequest extends XMLRequest {

    /**
     * Keeps the order in which entries were added, and that order is the order on the wire; an
     * entry added twice is written twice.
     */
    private final List m_entries = new ArrayList();

    public PopulatePropListRequest(String path) {
        super("POPULATEPROPAGLIST", path);
    }

    public void addEntry(ActionEntry entry) {
        m_entries.add(entry);
    }

    /**
     * For example, adding a REMOVE_ALL entry and then an ADD entry with an activity set gives
     * XCM:remove-all first and then XCM:add around the activity-set selection.
     */
    protected void writeBody(XMLWriter writer) {
        writer.start("populatepropaglist", XCM.NAMESPACE);
        for (int i = 0; i < m_entries.size(); i++) {
            ActionEntry entry = (ActionEntry) m_entries.get(i);
            // The action's name is used directly as the local element name in the XCM namespace,
            // so the four names below must match what the server expects.
            writer.start(entry.m_action.m_name, XCM.NAMESPACE);
            entry.m_selection.write(writer);
            writer.end();
        }
        writer.end();
    }

    /** What an entry does with what it selects. */
    public static final class Action {

        public static final Action ADD = new Action("add");
        public static final Action REMOVE = new Action("remove");
        public static final Action REMOVE_ALL = new Action("remove-all");
        public static final Action REPLACE = new Action("replace");

        private final String m_name;

        /**
         * With a private constructor, only the four constants exist, so actions can be compared
         * with ==.
         */
        private Action(String name) {
            m_name = name;
        }

        public String toString() {
            return m_name;
        }
    }

    /** One entry of the request: an action and what it applies to. */
    public static class ActionEntry {

        private final Action m_action;
        /**
         * Each entry owns a fresh Selection, so what one entry selects never shows up in another
         * entry's element.
         */
        private final Selection m_selection = new Selection();

        /**
         * @param request the request the entry is meant for (it is added with addEntry)
         * @param action what the entry does
         */
        public ActionEntry(PopulatePropListRequest request, Action action) {
            m_action = action;
        }

        public void selectActivitySet(String[] activityHrefs) {
            m_selection.selectHrefSet("activity-set", activityHrefs);
        }

        public void selectVCRSet(String[] vcrHrefs) {
            m_selection.selectHrefSet("vcr-set", vcrHrefs);
        }

        public void selectVersionSet(String[] versionHrefs) {
            m_selection.selectHrefSet("version-set", versionHrefs);
        }

        public void selectPropagationSet(String[] propagationListHrefs) {
            m_selection.selectHrefSet("propagation-set", propagationListHrefs);
        }

        /**
         * Wraps the single path in a one-element array so it takes the same selectPaths route as
         * the array form.
         */
        public void selectPath(String path) {
            m_selection.selectPaths("path", new String[] {path});
        }

        public void selectPaths(String[] paths) {
            m_selection.selectPaths("path", paths);
        }

        public void selectExcludedPath(String path) {
            m_selection.selectPaths("excluded-path", new String[] {path});
        }

        public void selectExcludedPaths(String[] paths) {
            m_selection.selectPaths("excluded-path", paths);
        }

        public void selectIntegrationDate(String from, String to) {
            m_selection.selectRange("integration-date", from, to);
        }

        /**
         * Passes null for both bounds, which leaves the range open at both ends.
         */
        public void selectIntegrationSequenceRange() {
            m_selection.selectRange("integration-sequence-range", null, null);
        }

        /**
         * Only the lower bound is set; for example, from 5 sends "5" with an open upper bound.
         */
        public void selectIntegrationSequenceRange(int from) {
            m_selection.selectRange("integration-sequence-range", Integer.toString(from), null);
        }

        public void selectIntegrationSequenceRange(int from, int to) {
            m_selection.selectRange("integration-sequence-range", Integer.toString(from), Integer.toString(to));
        }

        public void selectSnapshot(String date) {
            m_selection.selectSnapshot(date);
        }

        /**
         * A null date stands for the current state, as in selectSnapshot(String).
         */
        public void selectSnapshotNow() {
            m_selection.selectSnapshot(null);
        }
    }
}
