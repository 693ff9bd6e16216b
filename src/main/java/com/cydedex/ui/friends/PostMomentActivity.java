/*
 * Lets the user write a short text, optionally with photos passed in through the "photo" extra,
 * and publish it as a moment; only the first photo is previewed. On submit, a text-only post goes
 * straight to MomentDao.uploadMoment. A post with photos is first compressed on a background
 * thread, which then sends message 1 to a main-thread Handler that uploads the shared mContent and
 * compressedPhotos fields. A successful upload hands the result code and the new MomentItem back
 * to the caller through setResult and closes the screen. A failed one shows a toast and keeps the
 * draft open.
 */
package com.cydedex.ui.friends;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.common.LengthLimitFilter;
import com.cydedex.data.MomentItem;
import com.cydedex.library.base.ActivityTransition;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.manager.MomentDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageCompressor;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

/**
 * 发表朋友圈activity
 */
public class PostMomentActivity extends BaseActivity2 {

    private LoadingBtn submitButton;
    private SimpleDraweeView imageView;
    private EditText contentEditText;
    private TextView countText;//文本计数
    /**
     * Stays null when the intent has no "photo" extra; every later check goes through
     * TextUtil.isListEmpty so null and empty are treated alike.
     */
    private List<String> photos = null;
    /**
     * Filled by the compression thread and read by the handler only after message 1 arrives, so
     * the list is complete before it is uploaded.
     */
    private List<String> compressedPhotos = null;
    private MomentDao momentManager = null;
    private Handler handler = null;
    /**
     * Captured at click time so the deferred upload after compression sends the text as it was
     * when submit was pressed.
     */
    private String mContent;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_post_moment);
        setTitle(R.string.people_postmoment_title);
        Intent intent = getIntent();
        if (null != intent) {
            if (intent.hasExtra("photo")) {
                // Unchecked cast: the extra must be a serializable list of local file paths.
                photos = (List<String>) intent.getSerializableExtra("photo");
            }
        }
        momentManager = MomentDao.getInstance();
        bindViews();
    }

    @Override
    protected ActivityTransition.TransitionMode getOverridePendingTransitionMode() {
        return ActivityTransition.TransitionMode.FADE;
    }


    @Override
    public void onBackPressed() {
        // Back always asks for confirmation; only the positive button finishes, so cancelling
        // keeps the draft.
        DialogUtils.showResConfirmCancelable(this, R.string.people_confirm_leave, R.string.cancel, R.string.exit, true, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
            }
        });
    }

    private void bindViews() {
        imageView = (SimpleDraweeView) findViewById(R.id.iv_moment_image);
        contentEditText = (EditText) findViewById(R.id.ev_moment_text);
        submitButton = (LoadingBtn) findViewById(R.id.btn_submit);
        countText = (TextView) findViewById(R.id.moment_text_num);
        if (TextUtil.isListEmpty(photos)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            // Only index 0 is previewed; the local path is turned into a file URL for the image
            // loader.
            ImageLoader.setViewImage(ImageUrlHelper.toFileUrl(photos.get(0)), imageView);
        }
        submitButton.setOnClickListener(submitClickListener);
        // Sets the remaining-count label for the initial empty text before the watcher starts
        // updating it.
        updateTextCount();
        contentEditText.addTextChangedListener(textWatcher);
        final InputFilter[] FilterArray = new InputFilter[1];
        // Caps input at 100, the same limit updateTextCount subtracts from.
        FilterArray[0] = new LengthLimitFilter(100);
        contentEditText.setFilters(FilterArray);
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // Created once and reused on later submits; it is built from the click handler on the main
        // thread, so handleMessage runs there and may touch views.
        if (null == handler) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            // Reads the shared fields, not a message payload.
                            submitMoment(mContent, compressedPhotos);
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    /**
     * 压缩图片
     */
    private void compressPhotos() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (null == compressedPhotos) {
                    // Reused across submits and cleared so results from an earlier attempt are not
                    // uploaded again.
                    compressedPhotos = new ArrayList<>();
                }
                compressedPhotos.clear();
                for (String photo : photos) {
                    // One compressed path per original, in the same order.
                    compressedPhotos.add(ImageCompressor.compressImage(photo));
                }
                // Sent only after the list is filled, which is what hands the data over to the
                // main thread.
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    private void submitMoment(String content, List<String> photos) {
        momentManager.uploadMoment(content, photos, new MomentDao.MomentCallback() {
            @Override
            public void onMomentResult(int result, MomentItem moment) {
                // Stops the spinner on both success and failure.
                submitButton.stopLoading();
                if (ErrorCodes.isSuccessCode(result)) {
                    Intent intent = new Intent();
                    intent.putExtra("result", result);
                    // The caller reads these two extras from the returned intent.
                    intent.putExtra("moment", moment);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                }
            }
        });
    }

    //TextView监听
    final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            updateTextCount();
        }
    };

    View.OnClickListener submitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mContent = contentEditText.getText().toString();
            //检查有无内容，无内容无图片不允许发表
            if (TextUtils.isEmpty(mContent) && TextUtil.isListEmpty(photos)) return;
            //带图片发表
            if (!TextUtil.isListEmpty(photos)) {
                initHandler();
                compressPhotos();
            } else {//无图片发表
                // Text-only posts pass null as the photo list.
                submitMoment(mContent, null);
            }
            submitButton.startLoading();
        }
    };

    private void updateTextCount() {
        // The shown value is 100 minus (weight + character count); e.g. a 3-character text whose
        // countWeight is 2 shows 100 - (2 + 3) = 95.
        int curCount = LengthLimitFilter.countWeight(contentEditText.getText().toString()) + contentEditText.getText().length();
        countText.setText(String.valueOf(100 - curCount));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != handler) {
            // Drops a pending message 1 so no upload starts after the screen is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
