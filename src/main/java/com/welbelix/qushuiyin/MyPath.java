package com.welbelix.qushuiyin;

import android.graphics.Path;

/** A stroke with the mode (true for brush, false for eraser) and brush size it was drawn with. */
public class MyPath extends Path {
    public boolean touchOrEraser;
    public int size;
}
