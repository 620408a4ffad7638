package com.nostra13.universalimageloader.core.c;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Implementations report the target's size, id and scale type, and take a bitmap or drawable.
 */
public interface a {
    int getHeight();

    int getId();

    ViewScaleType ma();

    View ho();

    int getWidth();

    boolean mb();

    boolean d(Bitmap bitmap);

    boolean z(Drawable drawable);
}
