// Stand-in for kshoji's javax.sound.midi port: Sequence (jp.kshoji.javax.sound.midi).
package jp.kshoji.javax.sound.midi;

import java.util.ArrayList;
import java.util.List;

public class Sequence {

    public static final float PPQ = javax.sound.midi.Sequence.PPQ;

    private final float divisionType;
    private final int resolution;
    private final List<Track> tracks = new ArrayList<>();

    public Sequence(float divisionType, int resolution) throws InvalidMidiDataException {
        try {
            // The JDK accepts the same division types.
            new javax.sound.midi.Sequence(divisionType, resolution);
        } catch (javax.sound.midi.InvalidMidiDataException e) {
            throw new InvalidMidiDataException(e.getMessage(), e);
        }
        this.divisionType = divisionType;
        this.resolution = resolution;
    }

    public float getDivisionType() {
        return divisionType;
    }

    public int getResolution() {
        return resolution;
    }

    public Track createTrack() {
        Track track = new Track();
        tracks.add(track);
        return track;
    }

    public Track[] getTracks() {
        return tracks.toArray(new Track[0]);
    }
}
