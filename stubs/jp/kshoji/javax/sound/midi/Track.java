// Stand-in for kshoji's javax.sound.midi port: Track (jp.kshoji.javax.sound.midi).
package jp.kshoji.javax.sound.midi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The events of one track in the order they were added; the writer orders them by tick.
 */
public class Track {

    private final List<MidiEvent> events = new ArrayList<>();

    /**
     * Appends unsorted; the JDK sorts by tick.
     */
    public boolean add(MidiEvent event) {
        return events.add(event);
    }

    public void addAllEvents(Collection<MidiEvent> events) {
        this.events.addAll(events);
    }

    public int size() {
        return events.size();
    }

    public MidiEvent get(int index) {
        return events.get(index);
    }
}
