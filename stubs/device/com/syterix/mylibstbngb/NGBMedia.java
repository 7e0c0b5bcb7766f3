package com.syterix.mylibstbngb;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the set-top box's tuner, a device class (not rebuilt) that TuneMediaPlayer loads by
 * name; on the test class path only. It records the calls it gets.
 */
public class NGBMedia {
	public static final List<String> calls = new ArrayList<>();

	public NGBMedia(View view) {
		calls.add("new");
	}

	public void tune(long frequency, int qam, long symbolRate, int programNumber, String otherParam, int times, int cSeq) {
		calls.add("tune " + frequency + " " + qam + " " + symbolRate + " " + programNumber + " " + otherParam);
	}

	public void tuneRelease() {
		calls.add("tuneRelease");
	}

	public void release() {
		calls.add("release");
	}
}
