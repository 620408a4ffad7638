/*
 * Adapts an ImageView as an image target on top of ViewAware. When the base class reports no
 * positive size, width and height fall back to the ImageView's private max size fields, read by
 * reflection. Scale type comes from the view while it is still referenced. Setting a drawable also
 * starts it if it is an animation.
 */
package com.nostra13.universalimageloader.core.c;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;

import java.lang.reflect.Field;

public class ImageViewAware extends ViewAware {
    public ImageViewAware(ImageView imageView) {
        super(imageView);
    }

    @Override
    public int getWidth() {
        int width = super.getWidth();
        // Only a positive width, laid out or else from the layout params, is used as is; otherwise
        // the ImageView's max width is read instead.
        if (width > 0) {
            return width;
        }
        ImageView imageView = (ImageView) viewRef.get();
        if (imageView != null) {
            // mMaxWidth is a private ImageView field, so it is read by reflection; a result of 0
            // means no usable bound was found.
            return getImageViewFieldValue(imageView, "mMaxWidth");
        }
        return width;
    }

    @Override
    public int getHeight() {
        int height = super.getHeight();
        if (height > 0) {
            return height;
        }
        ImageView imageView = (ImageView) viewRef.get();
        if (imageView != null) {
            return getImageViewFieldValue(imageView, "mMaxHeight");
        }
        return height;
    }

    @Override
    public ViewScaleType getScaleType() {
        ImageView imageView = (ImageView) viewRef.get();
        if (imageView != null) {
            return ViewScaleType.fromImageView(imageView);
        }
        // Once the view has been collected, the base class supplies the scale type.
        return super.getScaleType();
    }

    @Override
    public ImageView getWrappedView() {
        return (ImageView) super.getWrappedView();
    }

    @Override
    protected void setImageDrawableInto(Drawable drawable, View view) {
        ImageView imageView = (ImageView) view;
        imageView.setImageDrawable(drawable);
        // An AnimationDrawable does not run on its own when set, so it is started here.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    @Override
    protected void setImageBitmapInto(Bitmap bitmap, View view) {
        ((ImageView) view).setImageBitmap(bitmap);
    }

    // Reads a private ImageView size field by reflection; 0 when unset or unreadable.
    private static int getImageViewFieldValue(Object object, String fieldName) {
        int value = 0;
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(object);
            // Zero, negatives and Integer.MAX_VALUE are all rejected and leave value at its
            // default of 0.
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
            }
        } catch (Exception e) {
            // Any reflection failure, such as a missing field, is logged and the method returns 0.
            com.nostra13.universalimageloader.utils.L.e(e);
        }
        return value;
    }
}
