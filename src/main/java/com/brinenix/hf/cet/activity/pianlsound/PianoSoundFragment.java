/*
 * Supplies the piano-sound screen as a fragment by inflating its layout into the container,
 * without attaching it there, and adds no other behaviour.
 */
package com.brinenix.hf.cet.activity.pianlsound;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinenix.hf.cet.R;
import com.brinenix.hf.cet.mvp.BaseFragment;

public class PianoSoundFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_piano_sound, container, false);
    }
}
