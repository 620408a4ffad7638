package com.nostra13.universalimageloader.core.c;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * A target backed by a view, held weakly so a released view can be collected. Images are set only
 * on the main thread, through the subclass's a(...).
 */
public abstract class d implements a {
    protected Reference<View> ZF;

    public d(View view) {
        this.ZF = new WeakReference<View>(view);
    }

    @Override
    public int getWidth() {
        View view = ZF.get();
        return view != null ? view.getWidth() : 0;
    }

    @Override
    public int getHeight() {
        View view = ZF.get();
        return view != null ? view.getHeight() : 0;
    }

    @Override
    public ViewScaleType ma() {
        return ViewScaleType.CROP;
    }

    @Override
    public View ho() {
        return ZF.get();
    }

    @Override
    public boolean mb() {
        return ZF.get() == null;
    }

    @Override
    public int getId() {
        View view = ZF.get();
        return view == null ? super.hashCode() : view.hashCode();
    }

    @Override
    public boolean z(Drawable drawable) {
        View view = ZF.get();
        if (view == null || Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        a(drawable, view);
        return true;
    }

    @Override
    public boolean d(Bitmap bitmap) {
        View view = ZF.get();
        if (view == null || Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        a(bitmap, view);
        return true;
    }

    protected abstract void a(Drawable drawable, View view);

    protected abstract void a(Bitmap bitmap, View view);
}
