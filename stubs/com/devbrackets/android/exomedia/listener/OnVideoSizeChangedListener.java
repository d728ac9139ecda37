package com.devbrackets.android.exomedia.listener;

/** Stand-in for the ExoMedia 4 listener of this name, which no registry here serves (see README). */
public interface OnVideoSizeChangedListener {
    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
}
