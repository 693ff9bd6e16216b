/*
 * Full-screen viewer for a single live chat image; it does not browse between images. onCreate
 * reads the content type and content from the intent extras, or from the saved bundle when there
 * is no intent. It finishes with result 3 if either is missing. onStart depends on the views found
 * in initViewsAndEvents: it shows the spinner, builds the URL for the type, and loads it through
 * the Fresco helper. The callback posts to the UI to show the bitmap or a default image. A tap on
 * the image also returns result 3 and closes, with a fade transition.
 */
package com.cydedex.ui.livechat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.cydedex.R;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.GestureImageView;

public class LiveChatImageBrowserActivity extends BaseActivity {

    /**
     * -1 marks a missing type. Type 2 selects getImageUrl and any other type selects
     * buildImageUrl.
     */
    private int contentType;

    private String content;

    private ProgressBar progressBar;

    private GestureImageView imageView;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_live_chat_image_browser);

        imageView = (GestureImageView) findViewById(R.id.iv_content);
        progressBar = (ProgressBar) findViewById(R.id.pbar_loading);

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same result code as the missing-content exit in onCreate, so the caller receives
                // 3 either way.
                setResult(3);
                finish();
            }
        });
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // Intent extras win. The saved bundle is used only when getIntent returns null. The key
        // "conten_type" must match, spelling included, what the sender and onSaveInstanceState
        // use.
        if (intent != null) {
            contentType = intent.getIntExtra("conten_type", -1);
            content = intent.getStringExtra("content");
        } else if (savedInstanceState != null) {
            contentType = savedInstanceState.getInt("conten_type");
            content = savedInstanceState.getString("content");
        }
        //图片仅显示当前图片, 没有实现浏览功能
        if (contentType == -1 || TextUtils.isEmpty(content)) {
            setResult(3);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves under the same keys that onCreate reads back.
        outState.putInt("conten_type", contentType);
        outState.putString("content", content);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so the spinner is shown and the image is
        // loaded again each time.
        progressBar.setVisibility(View.VISIBLE);


        /**live chat设置专属url*/
        String url = contentType == 2 ? ImageUrlHelper.getImageUrl(content) : ImageUrlHelper.buildImageUrl(content);

        ImageLoader.loadImage(url, new SimpleImageLoadingListener() {

            @Override
            public void onSuccess(final Bitmap bitmap) {
                // Posted through the progress bar, so the view changes run on the UI thread
                // whichever thread delivers the callback.
                progressBar.post(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if (bitmap != null) {
                            imageView.setStartingScale(-1.0F);
                            imageView.setImageBitmap(bitmap);
                        } else {
                            // A null bitmap falls back to the default background instead of
                            // leaving the image empty.
                            imageView.setImageResource(R.drawable.default_bg);
                        }
                    }
                });

            }
        });
    }
}
