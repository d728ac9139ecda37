package com.devbrackets.android.exomedia.core.video.scale;

/** Stand-in for ExoMedia 4's ScaleType, which no registry here serves (see README). */
public enum ScaleType {
    NONE
}
