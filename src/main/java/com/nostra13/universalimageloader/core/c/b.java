package com.nostra13.universalimageloader.core.c;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import java.lang.reflect.Field;

public class b extends d {
    public b(ImageView imageView) {
        super(imageView);
    }

    @Override
    public int getWidth() {
        int width = super.getWidth();
        // Only a positive measured width is used as is; otherwise the ImageView's max width is
        // read instead.
        if (width > 0) {
            return width;
        }
        ImageView imageView = (ImageView) ZF.get();
        if (imageView != null) {
            return b(imageView, "mMaxWidth");
        }
        // The view has been released, so the non-positive width is returned unchanged.
        return width;
    }

    @Override
    public int getHeight() {
        int height = super.getHeight();
        if (height > 0) {
            return height;
        }
        ImageView imageView = (ImageView) ZF.get();
        if (imageView != null) {
            return b(imageView, "mMaxHeight");
        }
        return height;
    }

    @Override
    public ViewScaleType ma() {
        ImageView imageView = (ImageView) ZF.get();
        if (imageView != null) {
            return ViewScaleType.fromImageView(imageView);
        }
        return super.ma();
    }

    public ImageView mc() {
        return (ImageView) super.ho();
    }

    @Override
    public View ho() {
        return mc();
    }

    @Override
    protected void a(Drawable drawable, View view) {
        ImageView imageView = (ImageView) view;
        imageView.setImageDrawable(drawable);
        // An AnimationDrawable does not run until started, so it is started once set.
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }

    @Override
    protected void a(Bitmap bitmap, View view) {
        ((ImageView) view).setImageBitmap(bitmap);
    }

    // Reads a private ImageView size field by reflection; 0 when unset or unreadable.
    private static int b(Object obj, String str) {
        int i = 0;
        try {
            Field declaredField = ImageView.class.getDeclaredField(str);
            declaredField.setAccessible(true);
            int intValue = ((Integer) declaredField.get(obj)).intValue();
            // Integer.MAX_VALUE and non-positive values count as unset, leaving 0.
            if (intValue > 0 && intValue < Integer.MAX_VALUE) {
                i = intValue;
            }
        } catch (Exception e) {
            // Any failure, such as the field being absent, is logged and 0 returned.
            com.nostra13.universalimageloader.utils.L.e(e);
        }
        return i;
    }
}
