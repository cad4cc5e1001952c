/*
 * Measures wall-clock time for a run of named phases that follow each other. The constructor
 * starts the clock and opens the first phase. Each mark() closes the open phase, records how long
 * it took, and opens the next one. finish() closes the last phase and returns the total with the
 * list of phases. The current phase name and its start time are the state shared between these
 * calls.
 */
package sk.quabevan.aedict.util;

import java.util.LinkedList;
import java.util.List;

public final class Timing {
    private final long start;
    private final List<Mark> marks = new LinkedList<Mark>();

    private String currentMarkName;
    private long currentMarkStart;

    public Timing(String markName) {
        // The total and the first phase start from one timestamp, so the phase times add up to
        // roughly the total.
        this.start = currentMarkStart = System.currentTimeMillis();
        mark(markName);
    }

    public Timing mark(String markName) {
        finishMark();
        this.currentMarkName = markName;
        return this;
    }

    private void finishMark() {
        // A null name means no phase is open. Calling finish() a second time records no new phase,
        // but the total it reports keeps growing.
        if (currentMarkName != null) {
            final long now = System.currentTimeMillis();
            final long mark = now - currentMarkStart;
            marks.add(new Mark(currentMarkName, mark));
            currentMarkStart = now;
            currentMarkName = null;
        }
    }

    public String finish() {
        finishMark();
        final StringBuilder sb = new StringBuilder();
        for (Mark mark : marks) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            mark.appendTo(sb);
        }
        // With phases load and parse, this gives "120ms (load: 80ms, parse: 40ms)".
        return getDuration() + "ms (" + sb + ")";
    }

    public long getDuration() {
        return System.currentTimeMillis() - start;
    }

    @Override
    public String toString() {
        // This closes the open phase, so printing or logging the object changes the recorded
        // phases.
        return finish();
    }

    private static class Mark {
        public final String name;

        public final long duration;

        public Mark(String name, long duration) {
            this.name = name;
            this.duration = duration;
        }

        public void appendTo(StringBuilder sb) {
            sb.append(name);
            sb.append(": ");
            sb.append(duration);
            sb.append("ms");
        }
    }
}
