/*
 * Shows one image full screen with pinch zoom and an optional caption. The URL and caption come
 * from the launching intent's imageUrl and imageCaption extras on first creation, and from the
 * saved bundle after recreation. onSaveInstanceState writes them back under the same keys, so a
 * rotation reloads the same photo.
 */
package com.dratavik.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dratavik.android.R;
import com.dratavik.android.util.GlideApp;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoActivity extends AppCompatActivity {
    private String imageUrl;
    private String imageCaption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_activity);

        PhotoView iv_photo = (PhotoView)findViewById(R.id.iv_photo);
        TextView tv_caption = (TextView)findViewById(R.id.tv_caption);
        // Attaches zoom and pan gesture handling to the PhotoView; the attacher is not kept in a
        // field.
        new PhotoViewAttacher(iv_photo);

        // Saved state wins over the launch intent; onSaveInstanceState writes these keys.
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString("imageUrl");
            imageCaption = savedInstanceState.getString("imageCaption");
        } else {
            Intent intent = getIntent();
            imageUrl = intent.getStringExtra("imageUrl");
            imageCaption = intent.getStringExtra("imageCaption");
        }

        if (imageCaption != null && !imageCaption.isEmpty()) {
            // Empties lines that hold only whitespace: a caption of "a", then a line of spaces,
            // then "b" keeps three lines, but the middle one becomes empty. The cleaned text is
            // what gets saved.
            imageCaption = imageCaption.replaceAll("(?m)^\\s+$", "");
            tv_caption.setText(imageCaption);
        }

        // With no URL the view stays empty; otherwise Glide, tied to this activity's lifecycle,
        // loads the image with a cross-fade.
        if (imageUrl != null) {
            GlideApp.with(this)
                    .load(Uri.parse(imageUrl))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(iv_photo);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageUrl", imageUrl);
        outState.putString("imageCaption", imageCaption);
    }

    /**
     * Closes the viewer and returns to the previous screen.
     */
    public void onClickUpArrow(View view) {
        finish();
    }
}
