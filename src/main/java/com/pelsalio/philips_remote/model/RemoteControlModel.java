package com.pelsalio.philips_remote.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One remote as read from its raw JSON resource (rc_XX): the picture size its button rects are
 * given in, the link adapters it names, and its buttons.
 */
public class RemoteControlModel {
    public RemoteControlMetaData metaData;
    public RemoteControlInstructions connectionInstructions;
    /** Button rects are in DP of a picture of this size until the processor rescales them. */
    public ScreenSize screenSizeDP;
    public List<RemoteControlButton> rButtons = new ArrayList<>();

    /** Width and height of the remote picture, in DP. */
    public static class ScreenSize {
        public int w;
        public int h;
    }
}
