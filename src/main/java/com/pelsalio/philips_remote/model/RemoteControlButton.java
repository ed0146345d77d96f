package com.pelsalio.philips_remote.model;

import android.graphics.Rect;

import com.pelsalio.irsupport.patterns.PatternType;

/**
 * One key of a remote model.
 * rect: where the key sits on the picture (DP in the JSON, view pixels after rescaling).
 * keyCode: the ButtonKeyCode value sent over a link, e.g. "KEYCODE_VOLUME_UP".
 * irCode: the IR timings (alternating on/off, starting with on) in the unit patternType names.
 * freq: the IR carrier frequency in Hz.
 */
public class RemoteControlButton {
    public Rect rect;
    public String keyCode;
    public int[] irCode;
    public PatternType patternType;
    public Integer freq;

    public RemoteControlButton() {
    }

    /** A copy with its own rect and timings array. */
    public RemoteControlButton(RemoteControlButton other) {
        this.rect = other.rect == null ? null : new Rect(other.rect);
        this.keyCode = other.keyCode;
        this.irCode = other.irCode == null ? null : other.irCode.clone();
        this.patternType = other.patternType;
        this.freq = other.freq;
    }
}
