/*
 * A process-wide singleton that holds the MidiPlayData playback entries, a sudu value, and a
 * recording of raw MIDI messages. Each recorded message is stamped with the time elapsed since
 * setStartRecordTime, so setStartRecordTime should be called before addCollectMidi.
 */
package com.bravelix.pianoconnect.piano.midi;

import com.melveren.savemidi.MidiPlayData;

import java.util.ArrayList;
import java.util.List;

public class MidiInstance {
    private static MidiInstance instance = null;
    private List<MidiPlayData>playData;

    private float sudu = 0;

    private List<MidiMixBean> collectMidiBeans;

    private long startRecordTime;

    private MidiInstance(){
        playData = new ArrayList<>();
    }
    /**
     * Creates the instance on first use, checking again inside a class-level lock before
     * constructing it.
     */
    public static MidiInstance getInstance(){
        if(instance==null){
            synchronized (MidiInstance.class){
                if(instance==null){
                    instance =new MidiInstance();
                }
            }
        }
        return instance;
    }
    public void setsudu(float sudu){
        this.sudu = sudu;
    }
    public float getSudu(){
        return this.sudu;
    }
    public List<MidiPlayData>getPlayData(){
        return this.playData;
    }
    public void clearData(){
        this.playData.clear();
    }
    public void addPlayData(MidiPlayData data){
        this.playData.add(data);
    }

    public long getStartRecordTime() {
        return startRecordTime;
    }

    /**
     * Starting a recording also empties any messages collected earlier.
     */
    public void setStartRecordTime(long startRecordTime) {
        this.startRecordTime = startRecordTime;
        if(collectMidiBeans==null) {
            collectMidiBeans = new ArrayList<>();
        }else {
            collectMidiBeans.clear();
        }
    }

    public List<MidiMixBean> getCollectMidiBeans() {
        // When nothing has been collected yet, this returns a new empty list that is not stored,
        // so adding to it does not change this instance.
        return collectMidiBeans==null?new ArrayList<MidiMixBean>():collectMidiBeans;
    }

    public void setCollectMidiBeans(List<MidiMixBean> collectMidiBeans) {
        this.collectMidiBeans = collectMidiBeans;
    }
    public void addCollectMidi(byte[]bytes){
        if(collectMidiBeans==null) {
            collectMidiBeans = new ArrayList<>();
        }
        MidiMixBean midiMixBean = new MidiMixBean();
        midiMixBean.setBytes(bytes);
        // The offset is in milliseconds; for example, a start at 10000 and a message at 10250 give
        // a shouldTime of 250.
        midiMixBean.setShouldTime(System.currentTimeMillis()-startRecordTime);
        collectMidiBeans.add(midiMixBean);
    }
}
