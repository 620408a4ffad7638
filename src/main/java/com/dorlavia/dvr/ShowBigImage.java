/*
 * Decodes the local image file named by extra "url" into one ImageView, and finishes the screen
 * when the image is tapped.
 */
package com.dorlavia.dvr;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorlavia.dvr.qx704.R;

/**
 * Shows one local photo, the file handed as extra "url", large; a tap closes it.
 */
public class ShowBigImage extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_big_image);
        ImageView imageView = (ImageView) findViewById(R.id.iv_big_image);
        // The file is decoded at full size; if it cannot be decoded, decodeFile returns null and
        // the view shows nothing.
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("url")));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
