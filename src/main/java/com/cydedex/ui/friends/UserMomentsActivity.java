/*
 * Shows one contact's moments as a timeline grouped by date, under a profile header that zooms
 * when pulled. On start it reads the user id from the intent and asks ContactCache for that
 * contact; the contact callback fills the header and, unless moments are hidden, starts loading
 * through MomentDao. MomentsRequestCallback receives each result, resets or extends the rows in
 * MomentAdapter, and moves the lastMomentId cursor used for paging, while the loading flag allows
 * only one request at a time. Releasing a pull-zoom refreshes the list, stopping at the bottom of
 * the list loads more, and handler message 1 hides the progress indicators afterwards. A MomentDao
 * listener, registered at start and removed in onDestroy, applies deleted moments and new comments
 * to the rows.
 */
package com.cydedex.ui.friends;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.common.SimpleDate;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.data.MomentItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.manager.ContactCache;
import com.cydedex.manager.MomentDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.support.widget.ExpandableListView;
import com.cydedex.support.widget.pulltorefresh.PullZoomView;
import com.cydedex.ui.activity.ImageBrowserActivity;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户moment列表
 */
public class UserMomentsActivity extends BaseActivity2 implements View.OnClickListener {
    //====================================================================
    // moment 管理类
    //====================================================================
    private MomentDao       momentManager = null;
    /**
     * Filled lazily by getContactManager, so read it through that method rather than directly.
     */
    private ContactCache    contactManager;

    //====================================================================
    // 控件
    //====================================================================
    private PullZoomView            pullZoomView;
    private ImageView               zoomImageView;
    private SimpleDraweeView        avatarView;
    private TextView                nameView;
    private TextView                signatureView;
    private ImageView               genderIcon;
    private com.cydedex.support.widget.ExpandableListView momentList;
    private ProgressBar             progressBar;
    private TextView                footFlagView;
    private MomentAdapter           adapter;

    /**
     * Stays null until the contact callback delivers a contact; requestMoments and onClick do
     * nothing while it is null.
     */
    private ContactInfoEx           contactInfo = null;
    /**
     * True only when the intent carries "can_edit" set to true; it picks the title and is
     * forwarded to MomentDetailActivity.
     */
    private boolean                 canEdit     = false;
    /**
     * Set by requestMoments and cleared in MomentsRequestCallback whatever the result code, so a
     * second request is refused while one is pending.
     */
    private boolean                 loading     = false;
    /**
     * Paging cursor: the momentid of the last moment loaded, passed to loadMoreMoments to fetch
     * the next page.
     */
    private String                  lastMomentId  = null;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_moments);

        momentManager = MomentDao.getInstance();
        // Registered here and removed first thing in onDestroy, so deletions and new comments
        // reach this screen for the whole time it exists.
        momentManager.addListener(momentListener);

        Intent param = getIntent();

        String userid = param.getStringExtra("user_id");

        // In edit mode the title is fixed here, and the contact callback leaves it alone.
        if (param.hasExtra("can_edit") && param.getBooleanExtra("can_edit", false)) {
            canEdit = true;

            setTitle(R.string.people_moment_mypost);
        }

        initViews();

        // Loading starts only once the contact arrives, because requestMoments and loadMoments
        // need contactInfo.contact.id.
        if (getContactManager() != null) {
            getContactManager().getContactById(userid, contactListener);
        }
    }

    private ContactCache getContactManager() {
        if (contactManager == null) {
            contactManager = ContactCache.getInstance();
        }
        return contactManager;
    }

    private void initViews() {
        pullZoomView = (PullZoomView) findViewById(R.id.pull_zoom_view);
        momentList   = (com.cydedex.support.widget.ExpandableListView) findViewById(R.id.moment_list);

        avatarView = (SimpleDraweeView) findViewById(R.id.moment_head_iv_avatar);
        nameView = (TextView) findViewById(R.id.moment_head_tv_name);
        signatureView = (TextView) findViewById(R.id.moment_head_tv_signature);
        zoomImageView = (ImageView) findViewById(R.id.moments_head_zoom_image);
        genderIcon = (ImageView) findViewById(R.id.moment_head_gender);
        progressBar = (ProgressBar) findViewById(R.id.moment_head_progressbar);

        // Inflated without a parent and added to the list as a footer, so the footer counts in the
        // list's item count used by the bottom-of-list check.
        View footView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.moments_foot_view, null);
        footFlagView = (TextView) footView.findViewById(R.id.moment_foot_flag);

        momentList.addFooterView(footView);

        // Both indicators start hidden; requests show them and message 1 on the handler hides them
        // again.
        footFlagView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        pullZoomView.setIsParallax(true);
        pullZoomView.setIsZoomEnable(true);
        pullZoomView.setSensitive(1.5f);
        pullZoomView.setZoomTime(500);
        pullZoomView.setOnScrollListener(new PullZoomView.OnScrollListener() {
            @Override
            public void onScroll(int i, int i1, int i2, int i3) {

                updateTitleAlpha();
            }

            @Override
            public void onHeaderScroll(int i, int i1) {

            }

            @Override
            public void onContentScroll(int i, int i1, int i2, int i3) {

            }
        });
        pullZoomView.setOnPullZoomListener(new PullZoomView.OnPullZoomListener() {
            @Override
            public void onPullZoom(int originHeight, int currentHeight) {

            }

            @Override
            public void onZoomFinish() {
                // When requestMoments refuses (already loading, no contact, or moments hidden), no
                // callback will run, so the hide message is posted here instead.
                progressBar.setVisibility(View.VISIBLE);

                if (!requestMoments(true, true)) {
                    handler.sendEmptyMessageDelayed(1, 500);
                }
            }
        });

        // Starts with no rows; the contact callback and the request callbacks fill it later.
        adapter = new MomentAdapter(null);
        momentList.setAdapter(adapter);
        momentList.setOnItemClickListener(itemClickListener);
        momentList.setOnScrollListener(scrollListener);

        avatarView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        signatureView.setOnClickListener(this);

        // Run once so the toolbar starts with the right background before any scrolling happens.
        updateTitleAlpha();
    }

    private void loadMoments() {
        // For a friend, the rows are first filled from loadLatest, and the refresh below then
        // replaces them through MomentsRequestCallback.
        if (contactInfo.isFriend()) {
            momentManager.loadLatest(contactInfo.contact.id, new MomentDao.MomentsCallback() {
                @Override
                public void onMomentsLoaded(List<MomentItem> moments) {
                    if (!TextUtil.isListEmpty(moments)) {
                        // Sets the paging cursor from the loadLatest result so that load-more can
                        // continue from there.
                        lastMomentId = moments.get(moments.size() - 1).momentid;

                        adapter.resetMoments(moments);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        progressBar.setVisibility(View.VISIBLE);
        // Always runs a refresh, whether or not loadLatest ran; loadMoments is only reached after
        // contactInfo has been set.
        requestMoments(true, false);
    }

    /**
     * Fades the toolbar background in as the header image scrolls up beneath it, running from
     * transparent to opaque grey (58,58,58).
     */
    private void updateTitleAlpha() {
        int photoB = zoomImageView.getHeight();
        int titleB = mToolbar.getHeight();
        int[] location = new int[2];

        zoomImageView.getLocationInWindow(location);
        // photoY is the bottom edge of the header image in window coordinates, and titleY is the
        // bottom edge of the toolbar.
        int photoY = photoB + location[1];
        mToolbar.getLocationInWindow(location);
        int titleY = titleB + location[1];
        // location now holds the toolbar position, because the call above overwrote the image
        // position.
        int viewHeight = photoB - location[1] - titleB;

        int temp = (photoY - titleY);
        double alpha;
        if (temp <= 0) {
            // 完全显示title
            alpha = 255.0;
        } else if (0 >= viewHeight) {
            // 完全隐藏title
            alpha = 0.0;
        } else {
            // Integer arithmetic before the double assignment: with viewHeight 200 and temp 50,
            // 255*150/200 gives 191, not 191.25.
            alpha = 255 * (viewHeight - temp) / viewHeight;
        }
        mToolbar.setBackgroundColor(Color.argb((int) alpha, 58, 58, 58));
    }

    private boolean requestMoments(boolean refresh, boolean first) {
        // Refused when a request is pending, the contact is unknown, or the contact hides moments;
        // callers that get false must hide the indicators themselves.
        if (loading || contactInfo == null || contactInfo.contact.hidemoment == 1) {
            return false;
        }

        loading = true;

        if (refresh) {
            momentManager.refreshMoments(contactInfo.contact.id, new MomentsRequestCallback(refresh, first));
        }else {
            // Paging uses lastMomentId as the cursor; the callback appends the new rows instead of
            // replacing them.
            momentManager.loadMoreMoments(contactInfo.contact.id, lastMomentId, new MomentsRequestCallback(refresh, first));
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored until the contact callback has filled contactInfo.
        if (contactInfo == null) {
            return;
        }
        switch (view.getId()) {
        case R.id.moment_head_iv_avatar:
            openImage(contactInfo.contact.photoid);
            break;

        case R.id.moment_head_tv_name:
        case R.id.moment_head_tv_signature: {
            Intent it = new Intent(this, FriendProfileActivity.class);

            it.putExtra("extra_contact_info", contactInfo.contact);

            startActivity(it);
            break;
        }

        default: {
            break;
        }
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before teardown so that MomentDao no longer calls into this
        // destroyed activity's adapter.
        momentManager.removeListener(momentListener);

        super.onDestroy();

        // Drops pending delayed hide messages so they do not run against this destroyed activity's
        // views.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    //====================================================================
    // contact下moment列表数据适配器
    //====================================================================
    class MomentAdapter extends ResourceItemAdapter<MomentRow> {

        public MomentAdapter(List<MomentItem> moments) {
            super(UserMomentsActivity.this, null, R.layout.item_user_moment);

            resetMoments(moments);
        }

        /**
         * The date bucket of the last row that opened a header; it carries over between
         * appendMoments calls so that a loaded page continues the grouping.
         */
        private SimpleDate              dateBucket = null;
        public void resetMoments(List<MomentItem> moments) {
            // Cleared so the first moment after a reset always opens a new date header.
            dateBucket = null;

            clear();

            appendMoments(moments);
        }

        public void appendMoments(List<MomentItem> moments) {
            ensureItems();

            if (!TextUtil.isListEmpty(moments)) {
                // Long.MAX_VALUE when no bucket exists, so the first moment always starts a
                // bucket.
                long last = getLastBucketStart();

                for (MomentItem moment : moments) {
                    // Moments are expected newest first: a timestamp before the current bucket's
                    // start opens a new bucket, whose row gets the header. For example, with two
                    // moments at or after that start, only the first row shows a date.
                    if (moment.timestamp < last) {
                        last = createBucket(moment.timestamp);

                        items.add(new MomentRow(moment, dateBucket));
                    }else {
                        items.add(new MomentRow(moment));
                    }
                }
            }
        }

        public void removeMoment(String momentId) {
            if (TextUtils.isEmpty(momentId) || TextUtil.isListEmpty(items)) {
                return;
            }

            for (MomentRow item : items) {
                if (momentId.equals(item.moment.momentid)) {
                    // The loop breaks straight after removing, so the for-each iterator never
                    // advances past the change to the list.
                    items.remove(item);

                    break;
                }
            }
        }

        public void addComment(String momentId,CommentItem comment) {
            if (TextUtils.isEmpty(momentId) || TextUtil.isListEmpty(items)) {
                return;
            }

            for (MomentRow item : items) {
                if (momentId.equals(item.moment.momentid)) {
                    // Likes and comments are stored in separate lists on the moment, each created
                    // on first use, and each has its own counter that is raised by one.
                    if (comment.isLike()) {
                        if (item.moment.like == null) {
                            item.moment.like = new ArrayList<CommentItem>();
                        }
                        item.moment.like.add(comment);
                        ++item.moment.like_count;
                    } else {
                        if (item.moment.comment == null) {
                            item.moment.comment = new ArrayList<CommentItem>();
                        }
                        item.moment.comment.add(comment);
                        ++item.moment.comment_count;
                    }

                    break;
                }
            }
        }

        private long getLastBucketStart() {
            // The same value as the start of an empty adapter.
            return (dateBucket == null) ? Long.MAX_VALUE : dateBucket.getBeginMillis();
        }

        private long createBucket(long millis) {
            dateBucket = new SimpleDate(millis);

            return dateBucket.getBeginMillis();
        }

        @Override
        public void bindView(ViewHelper helper, MomentRow item, MomentRow prev) {
            // The first row hides the upper timeline line, so the timeline starts at the top row.
            if (helper.getPosition() == 0) {
                helper.setVisibility(R.id.item_moment_iv_line_up, View.INVISIBLE);
            } else {
                helper.setVisibility(R.id.item_moment_iv_line_up, View.VISIBLE);
            }
            if (item.hasDateHeader()) {
                // Rows that open a date bucket show the flag and the date; other rows use
                // INVISIBLE so every row keeps the same layout.
                helper.setVisibility(R.id.item_moment_iv_flag, View.VISIBLE);

                helper.setVisibility(R.id.item_moment_tv_date, View.VISIBLE);
                helper.setText(R.id.item_moment_tv_date, TimeUtil.formatTimeLocal("dd/MMM", item.dateBucket.getBeginMillis()));
            }else {
                helper.setVisibility(R.id.item_moment_iv_flag, View.INVISIBLE);

                helper.setVisibility(R.id.item_moment_tv_date, View.INVISIBLE);
                helper.setText(R.id.item_moment_tv_date, null);
            }


            // Newlines become <br/> before the HTML is parsed, because Html.fromHtml treats a bare
            // newline as whitespace; toString then keeps only the plain text.
            helper.setText(R.id.item_moment_tv_moment, Html.fromHtml(item.moment.describe.replace("\n", "<br/>")).toString());

            if (TextUtil.isListEmpty(item.moment.resourceid)) {
                helper.setVisibility(R.id.iv_moment_image, View.INVISIBLE);
            }else {
                helper.setVisibility(R.id.iv_moment_image, View.VISIBLE);
                // Only the first resource id is shown; it is also set as the view's tag.
                helper.setViewTag(R.id.iv_moment_image,item.moment.resourceid.get(0));

                SimpleDraweeView momentView = (SimpleDraweeView) helper.findView(R.id.iv_moment_image);

                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(item.moment.resourceid.get(0)), momentView);
            }
        }
    }

    static class MomentRow {
        public MomentItem           moment;
        /**
         * Non-null only for the row that opened a new bucket in appendMoments.
         */
        private SimpleDate          dateBucket = null;

        public MomentRow(MomentItem moment) {
            this.moment = moment;
        }

        public MomentRow(MomentItem moment, SimpleDate dateBucket) {
            this.moment = moment;
            this.dateBucket = dateBucket;
        }

        public boolean hasDateHeader() {
            return dateBucket != null;
        }
    }

    //====================================================================
    // 刷新或者加载moment数据处理
    //====================================================================
    class MomentsRequestCallback implements MomentDao.MomentListCallback {

        boolean refresh = true;
        /**
         * Stored, but onMomentList decides only by refresh.
         */
        boolean first   = true;

        public MomentsRequestCallback(boolean refresh, boolean first) {
            this.refresh = refresh;
            this.first   = first;
        }

        @Override
        public void onMomentList(int result_code, boolean is_friend, List<MomentItem> items) {
            // Cleared before the result code is checked, so a failed request does not block later
            // ones.
            loading = false;
            if (ErrorCodes.isSuccessCode(result_code)) {
                // Stores the inverse of the callback flag as an int on contactInfo.
                contactInfo.is_friend = is_friend ? 0 : 1;

                // When the callback flag is false and items are present, refresh replaces the rows
                // and paging appends them; when the flag is true, the rows and the cursor are
                // cleared.
                if (!is_friend) {
                    if (!TextUtil.isListEmpty(items)) {
                        if (refresh) {
                            adapter.resetMoments(items);
                        }else {
                            adapter.appendMoments(items);
                        }

                        lastMomentId = items.get(items.size() - 1).momentid;

                        adapter.notifyDataSetChanged();
                    }
                }else {
                    lastMomentId = null;

                    adapter.resetMoments(null);
                    adapter.notifyDataSetChanged();
                }
            }else {
                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result_code));
            }

            // Posted for success and failure alike, so the progress bar and footer flag always
            // hide after a request completes.
            handler.sendEmptyMessageDelayed(1, 500);
        }
    }

    //====================================================================
    // 好友联系人查询数据处理
    //====================================================================
    ContactCache.ContactItemCallback contactListener = new ContactCache.ContactItemCallback() {

        @Override
        public void onContact(ContactInfo contact) {
            // A new ContactInfoEx is built only when the object differs by reference from the one
            // in use, so repeat deliveries of the same instance do not reload.
            if (contact != null && (contactInfo == null || contactInfo.contact != contact)) {
                contactInfo = new ContactInfoEx(contact);

                if (!canEdit) {
                    setTitle(contactInfo.contact.showName());
                }

                // The contact whose display name equals the public name string gets a bundled
                // avatar instead of a remote photo.
                if (contactInfo.contact.showName().equals(ResourceHelper.getString(R.string
                        .txt_public_name))) {
                    avatarView.setActualImageResource(R.drawable.icon_cydedex_helper);
                } else {
                    ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(contactInfo.contact.photoid), UserMomentsActivity.this.avatarView);
                }

                nameView.setText(contactInfo.contact.showName());
                signatureView.setText(contactInfo.contact.about);

                // 1 shows the male icon, 2 shows the female icon, and any other value hides the
                // icon.
                if(contactInfo.contact.gender == 1) {
                    genderIcon.setVisibility(View.VISIBLE);
                    genderIcon.setImageResource(R.drawable.gender_male_icon);
                } else if(contactInfo.contact.gender == 2) {
                    genderIcon.setVisibility(View.VISIBLE);
                    genderIcon.setImageResource(R.drawable.gender_female_icon);
                } else {
                    genderIcon.setVisibility(View.GONE);
                }

                // Moments load only when hidemoment is 0; requestMoments itself also refuses when
                // hidemoment is 1.
                if (contactInfo.contact.hidemoment == 0) {
                    loadMoments();
                }
            }
        }
    };

    //====================================================================
    // moment消息处理
    //====================================================================
    MomentDao.MomentListener momentListener = new MomentDao.MomentListener() {
        @Override
        public void onMomentChanged(int op, MomentItem moment) {
            // Only op 1 is handled, and it removes the matching row; other ops are ignored.
            if (op == 1) {
                adapter.removeMoment(moment.momentid);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCommentChanged(int op, String momentId, CommentItem comment) {
            // Only op 0 is handled, and it adds the comment to the row's moment; no refresh of the
            // list is requested here.
            if (op == 0) {
                adapter.addComment(momentId, comment);
            }
        }
    };

    //====================================================================
    // moment详细信息处理
    //====================================================================
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Any exception, for example while contactInfo is still null, is printed rather than
            // thrown.
            try {
                MomentRow momentRow = (MomentRow) adapter.getItem(position);

                Intent intent = new Intent(UserMomentsActivity.this, MomentDetailActivity.class);

                intent.putExtra("moment", momentRow.moment);
                intent.putExtra("can_edit", canEdit);
                intent.putExtra("extra_contact_info", contactInfo.contact);

                startActivity(intent);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int i) {
            if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Fires when scrolling stops with the last position, the footer included, in view;
                // this is the trigger for loading the next page.
                if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                    footFlagView.setVisibility(View.VISIBLE);

                    // As with pull-zoom, when requestMoments refuses, the footer flag has to be
                    // hidden through the handler.
                    if (!requestMoments(false, true)) {
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            updateTitleAlpha();
        }
    };

    /**
     * Built on the thread that constructs the activity, so the delayed hide messages change views
     * on that thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // message 1 hides the loading indicators
            if (msg.what == 1) {
                footFlagView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens the image browser for the contact's photo id; a failure to start it is printed and not
     * rethrown.
     */
    private void openImage(String id) {
        try {
            Intent intent = new Intent(this, ImageBrowserActivity.class);
            intent.putExtra("image_id", id);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
