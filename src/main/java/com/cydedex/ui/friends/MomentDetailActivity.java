/*
 * Shows one moment with its author, text, first image, likes grid and comments, and lets the user
 * like it, comment, reply to a comment or delete their own moment. The MomentItem from the
 * "moment" extra is drawn at once by renderMoment, then loadMoment fetches the server copy, which
 * replaces it and is drawn again. The pull-to-refresh list carries the moment as a header view:
 * pulling down reloads the moment and pulling up appends more comments and likes to the moment's
 * lists. Sending a comment, toggling the like and deleting each call MomentDao asynchronously and
 * update the shared moment field and the adapters in their callbacks.
 */
package com.cydedex.ui.friends;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.MomentApi;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.MomentItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.ContactCache;
import com.cydedex.manager.MomentDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.ImageBrowserActivity;
import com.cydedex.ui.friends.comments.CommentAdapter;
import com.cydedex.ui.friends.comments.LikeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Clicks drive the header and send actions, list touches hide the keyboard, and comment row taps
 * choose a reply target.
 */
public class MomentDetailActivity extends BaseActivity2 implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {
    private PullToRefreshListView commentList;
    private GridView likedGrid;
    private View likedContainer;
    private SimpleDraweeView userPhoto, momentImage;
    private TextView userNameText, momentText, timeText;
    private TextView likeButton, commentButton;
    private ViewGroup footerContainer;
    private EditText commentInput;
    private TextView sendButton;

    private MomentItem moment = null;
    /**
     * Contact from the launching intent; it is forwarded unchanged to FriendProfileActivity when
     * the author's name or photo is tapped and is not derived from moment.userid.
     */
    private ContactInfo contact = null;
    /**
     * Shared MomentDao instance, assigned in initViewsAndEvents before any load or action runs.
     */
    private MomentDao momentApi = null;
    private LikeAdapter likeAdapter;
    private CommentAdapter commentAdapter;
    private InputMethodManager inputMethodManager;
    private ContactCache userLoader;
    /**
     * User id the next comment replies to; null means a top-level comment. It is set by tapping a
     * comment row and cleared after a successful send.
     */
    private String replyToUserId = null;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_moment_detail);
        setTitle(R.string.moment_detail_title);
        momentApi = MomentDao.getInstance();
        moment = (MomentItem) getIntent().getSerializableExtra("moment");
        contact = (ContactInfo) getIntent().getSerializableExtra("extra_contact_info");
        // Without a moment extra the screen closes and nothing else is initialized.
        if (moment == null) {
            finish();
        } else {
            supportInvalidateOptionsMenu(); // to ensure whether to show the delete menu-item
            initViews();
            bindEvents();
            // renderMoment draws the passed-in copy immediately; loadMoment then replaces it with
            // the server copy and draws again.
            renderMoment();
            loadMoment();
        }
    }

    private void initViews() {
        // Used by hideKeyboard and showCommentInput.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // comment container
        commentList = (PullToRefreshListView) findViewById(R.id.xlv_moment_comments);

        // The moment header is inflated on its own and added as a list header, so it scrolls with
        // the comments and shifts comment positions, which onItemClick accounts for.
        View headerView = LayoutInflater.from(this).inflate(R.layout.item_moment_detail_header, null);
        userPhoto = (SimpleDraweeView) headerView.findViewById(R.id.iv_user_photo);
        momentImage = (SimpleDraweeView) headerView.findViewById(R.id.iv_moment_image);
        userNameText = (TextView) headerView.findViewById(R.id.tv_user_name);
        momentText = (TextView) headerView.findViewById(R.id.tv_moment_text);
        timeText = (TextView) headerView.findViewById(R.id.tv_time_stamp);
        likeButton = (TextView) headerView.findViewById(R.id.tv_moment_like);
        commentButton = (TextView) headerView.findViewById(R.id.tv_moment_comment);
        likedContainer = headerView.findViewById(R.id.ll_liked_container);
        likedGrid = (GridView) likedContainer.findViewById(R.id.gv_liked_content);
        commentList.getRefreshableView().addHeaderView(headerView);
        // BOTH turns on pull-down, which reloads the moment, and pull-up, which fetches more
        // comments; both go to refreshListener.
        commentList.setMode(PullToRefreshBase.Mode.BOTH);

        footerContainer = (ViewGroup) findViewById(R.id.ll_foot_container);
        commentInput = (EditText) footerContainer.findViewById(R.id.et_foot_post_content);
        sendButton = (TextView) footerContainer.findViewById(R.id.btn_foot_post_send);
    }

    private void bindEvents() {
        commentList.setOnRefreshListener(refreshListener);
        commentList.setOnItemClickListener(this);
        momentImage.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        userNameText.setOnClickListener(this);
        userPhoto.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        commentList.setOnTouchListener(this);
        // The watcher toggles the send button's enabled state as the input changes.
        commentInput.addTextChangedListener(new CommentTextWatcher());
    }

    private void renderMoment() {
        // Like button selection mirrors moment.isLiked and is flipped again by toggleLike after a
        // confirmed change.
        likeButton.setSelected(moment.isLiked());
        timeText.setText(moment.showTime(this));
        if (TextUtils.isEmpty(moment.describe)) {
            momentText.setVisibility(View.GONE);
        } else {
            momentText.setVisibility(View.VISIBLE);
            // Newlines become <br/> before Html.fromHtml so line breaks survive the HTML pass,
            // which also turns tags and entities into plain text.
            String momentContent = moment.describe.replace("\n", "<br/>");
            momentContent = Html.fromHtml(momentContent).toString();
            momentText.setText(momentContent);
        }
        // Only the first resource id is shown; the default background stays until that image
        // loads.
        if (TextUtil.isListEmpty(moment.resourceid)) {
            momentImage.setVisibility(View.GONE);
        } else {
            momentImage.setVisibility(View.VISIBLE);
            momentImage.setActualImageResource(R.drawable.default_bg);
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(moment.resourceid.get(0)), momentImage);
        }
        // The like adapter is built once and given the current like list on every render. The
        // comment adapter is rebuilt on every render.
        if (likeAdapter == null) {
            likeAdapter = new LikeAdapter(this, moment.like);
        } else {
            likeAdapter.setItems(moment.like);
        }
        likedGrid.setAdapter(likeAdapter);
        // A null or empty like list hides the whole likes block.
        if (TextUtil.isListEmpty(moment.like)) {
            likedContainer.setVisibility(View.GONE);
        } else {
            likedContainer.setVisibility(View.VISIBLE);
        }
        // A new adapter is set on each render, so the list follows moment.comment after loadMoment
        // replaces moment.
        commentAdapter = new CommentAdapter(this, moment.comment);
        commentList.setAdapter(commentAdapter);

        if (getUserLoader() != null) {
            // Author name and avatar come from the contact cache by moment.userid; an author whose
            // display name equals txt_public_name gets the bundled helper drawable.
            getUserLoader().getContactById(moment.userid, new ContactCache.ContactItemCallback() {
                @Override
                public void onContact(ContactInfo contactinfo) {
                    if (contactinfo != null) {
                        userNameText.setText(contactinfo.showName());
                        if (contactinfo.showName().equals(ResourceHelper.getString(R.string.txt_public_name))) {
                            userPhoto.setActualImageResource(R.drawable.icon_cydedex_helper);
                        } else {
                            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(contactinfo.photoid), userPhoto);
                        }
                    }
                }
            });
        }
    }

    private void loadMoment() {

        // Fetches the moment detail by id. The refresh indicator stops whatever the outcome, and a
        // failed or null result leaves the current moment on screen.
        momentApi.cancelPraise(moment.momentid, new MomentApi.MomentDetailCallback() {
            @Override
            public void onMomentDetailLoaded(int result, MomentItem data) {
                commentList.onRefreshComplete();
                if (ErrorCodes.isSuccessCode(result) && data != null) {
                    moment = data;
                    renderMoment();
                }
            }
        });
    }


    private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            loadMoment();
        }

        @Override public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            // Appends rather than replaces: returned comments and likes are added to the moment's
            // existing lists, which are created first when null.
            momentApi.loadCommentList(moment, new MomentApi.CommentListCallback() {
                @Override
                public void onCommentListLoaded(int result, List<CommentItem> commentItems, List<CommentItem> likeItems) {
                    commentList.onRefreshComplete();
                    if (ErrorCodes.isSuccessCode(result)) {
                        if (!TextUtil.isListEmpty(commentItems)) {
                            if (moment.comment == null) {
                                moment.comment = new ArrayList<>();
                            }
                            for (CommentItem c : commentItems) {
                                moment.comment.add(c);
                            }
                            if (commentAdapter != null) {
                                commentAdapter.setItems(moment.comment);
                                commentAdapter.notifyDataSetChanged();
                            }
                        }
                        if (!TextUtil.isListEmpty(likeItems)) {
                            if (moment.like == null) {
                                moment.like = new ArrayList<>();
                            }
                            for (CommentItem c : likeItems) {
                                moment.like.add(c);
                            }
                            if (likeAdapter != null) {
                                likeAdapter.setItems(moment.like);
                                likeAdapter.notifyDataSetChanged();
                            }
                            // Shown once any like arrives, since renderMoment hides the block for
                            // an empty list.
                            likedContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.iv_moment_image:
                if (moment != null && !TextUtil.isListEmpty(moment.resourceid)) {
                    Intent intent = new Intent(this, ImageBrowserActivity.class);
                    intent.putExtra("image_id", moment.resourceid.get(0));
                    startActivity(intent);
                }
                break;
            case R.id.tv_user_name:
            case R.id.iv_user_photo:
                Intent intent = new Intent(this, FriendProfileActivity.class);
                intent.putExtra("extra_contact_info", contact);
                startActivity(intent);
                break;
            case R.id.tv_moment_like:
                toggleLike();
                break;
            case R.id.tv_moment_comment:
                showCommentInput();
                break;
            case R.id.btn_foot_post_send:
                String comment = commentInput.getText().toString();
                if (!TextUtils.isEmpty(comment)) {
                    // The send button stays disabled until the callback, so the same text cannot
                    // be sent again while the request is pending.
                    view.setEnabled(false);
                    // replyToUserId is either null for a top-level comment or the id chosen in
                    // onItemClick.
                    momentApi.addReply(moment.momentid, comment, replyToUserId, new MomentDao.CommentListener() {
                        @Override
                        public void onCommentResult(int result, String commentId, CommentItem item) {
                            view.setEnabled(true);
                            if (ErrorCodes.isSuccessCode(result) && item != null) {
                                if (moment.comment == null) {
                                    moment.comment = new ArrayList<>();
                                }
                                moment.comment.add(item);
                                // The local count is raised along with the appended comment so the
                                // two stay in step.
                                moment.comment_count++; // 计数+1
                                if (commentAdapter != null) {
                                    commentAdapter.setItems(moment.comment);
                                    commentAdapter.notifyDataSetChanged();
                                }
                                // Reply target and input are reset only on success, so a failed
                                // send keeps the typed text for another try.
                                replyToUserId = null;
                                commentInput.setText(null);
                            } else {
                                ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                            }
                        }
                    });
                    // The keyboard is hidden as soon as the request is sent, before its result
                    // arrives.
                    hideKeyboard();
                }
                break;
        }
    }

    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                hideKeyboard();
                break;
        }
        // Returning false lets the list go on handling the touch for scrolling and item clicks.
        return false;
    }

    @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!TextUtil.isListEmpty(moment.comment)) {
            // the list holds the pull-to-refresh header and the moment header before the comments
            if (position - 2 >= 0 && position - 2 < moment.comment.size()) {
                // One-element array so the anonymous callback can write the hint text.
                final String[] hintHolder = new String[1];
                // Position 2 maps to the first comment and position 3 to the second; positions 0
                // and 1 are the headers and are skipped by the bounds check.
                CommentItem commentItem = moment.comment.get(position - 2);
                replyToUserId = commentItem.userid;
                // Tapping one's own comment uses the plain comment hint; otherwise the hint names
                // the commenter, looked up through the contact cache.
                if (AccountManager2.getUserId().equals(commentItem.userid)) {
                    hintHolder[0] = getResources().getString(R.string.moment_comment_hint);
                } else {
                    getUserLoader().getContactById(commentItem.userid, new ContactCache.ContactItemCallback() {
                        @Override
                        public void onContact(ContactInfo contactinfo) {
                            if (contactinfo != null) {
                                hintHolder[0] = getString(R.string.reply_to, contactinfo.showName());
                            }
                        }
                    });
                }
                commentInput.setHint(hintHolder[0]);
            }
        }
    }

    private ContactCache getUserLoader() {
        // Lazily fetches the ContactCache singleton and reuses it in renderMoment and onItemClick.
        if (userLoader == null) {
            userLoader = ContactCache.getInstance();
        }
        return userLoader;
    }

    private void toggleLike() {
        // An unliked moment gets a like through addComment; a liked one has the user's own like,
        // found by myLikeComment, removed through deleteComment.
        if (!moment.isLiked()) {
            momentApi.addComment(moment.momentid, new MomentDao.CommentListener() {
                @Override
                public void onCommentResult(int result, String commentId, CommentItem item) {
                    if (ErrorCodes.isSuccessCode(result)) {
                        moment.addComment(item);
                        likeAdapter.notifyDataSetChanged();
                        // The button's selected state changes only after the server reports
                        // success.
                        likeButton.setSelected(true);
                    }
                }
            });
        } else {
            momentApi.deleteComment(moment.momentid, moment.myLikeComment(), new MomentDao.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ErrorCodes.isSuccessCode(result)) {
                        moment.delComment(moment.myLikeComment());
                        likeAdapter.notifyDataSetChanged();
                        likeButton.setSelected(false);
                    }
                }
            });
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 3 is the delete entry; onPrepareOptionsMenu shows it only to the moment's
        // author.
        menu.add(0, 3, 0, getString(R.string.delete)).setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem menuItem = menu.findItem(3);
        // Hidden when the moment or its userid is missing, so deletion is offered only when the
        // author can be compared with the current user.
        if (moment != null && moment.userid != null) {
            menuItem.setVisible(moment.userid.equals(AccountManager2.getUserId()));
        } else {
            menuItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            // Deletion needs confirmation; the screen finishes only after the server reports
            // success, otherwise a toast shows the error message.
            DialogUtils.showResConfirm(this, R.string.moment_detail_delete_moment, R.string.cancel, R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which && moment != null) {
                        momentApi.deleteMoment(moment.momentid, new MomentApi.CommentDeleteCallback() {
                            @Override
                            public void onDeleteResult(int result) {
                                if (ErrorCodes.isSuccessCode(result)) {
                                    finish();
                                } else {
                                    ResourceHelper.showShortToast(ErrorCodes.getErrorMessage(result));
                                }
                            }
                        });
                    }
                }
            });
            // Returns true because the delete selection is fully handled here.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void hideKeyboard() {
        // Hides the keyboard only while the input manager reports it is active, using the comment
        // box's window token.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        }
    }

    private void showCommentInput() {
        // Moves the list selection toward the end, then focuses the comment box and forces the
        // soft keyboard open.
        commentList.getRefreshableView().setSelection(commentList.getBottom());
        commentInput.setFocusable(true);
        commentInput.requestFocusFromTouch();
        commentInput.requestFocus();
        inputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Only afterTextChanged acts: the send button is enabled while the input holds at least one
     * character and disabled when it is empty.
     */
    private class CommentTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }
        }
    }

}
