/*
 * Abstracts an image target for the loader: size and scale type to decode for, the wrapped view
 * and id, collection state, and image setters.
 */
package com.nostra13.universalimageloader.core.c;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

public interface ImageAware {
    int getHeight();

    int getId();

    ViewScaleType getScaleType();

    View getWrappedView();

    int getWidth();

    boolean isCollected();

    boolean setImageBitmap(Bitmap bitmap);

    boolean setImageDrawable(Drawable drawable);
}
