/*
 * Binds one comment per row: a flag on the first row, the time, the text as plain text, and the
 * commenter's avatar and name, which may read "name to other:" for replies. Avatars and names come
 * from asynchronous lookups in the shared ContactCache, which is fetched once and kept in a field.
 * Each lookup stores the ContactInfo it found as the tag of both the avatar and the name views. A
 * tap on either view opens FriendProfileActivity with that tag.
 */
package com.cydedex.ui.friends.comments;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.manager.ContactCache;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;
import com.cydedex.ui.friends.FriendProfileActivity;

import java.util.List;

public class CommentAdapter extends ResourceItemAdapter<CommentItem> implements View.OnClickListener {

    /**
     * Filled on first use by getContactManager and reused for every later row.
     */
    private ContactCache contactManager;

    public CommentAdapter(Context context, List<CommentItem> data) {
        super(context, data, R.layout.item_moment_comment);

    }

    @Override
    public void bindView(ViewHelper helper, final CommentItem item, CommentItem preItem) {
        // The row's position comes from indexOf on the bound item, not from a position argument.
        int index = indexOf(item);
        // Only the row at position 0 shows the flag; every other row keeps the view's space but
        // hides it.
        helper.findView(R.id.iv_comment_flag).setVisibility(index == 0 ? View.VISIBLE : View.INVISIBLE);
        View tmpView = helper.findView(R.id.user_photo);
        final SimpleDraweeView userPhoto = (SimpleDraweeView) tmpView;
        tmpView = helper.findView(R.id.tv_user_name);
        final TextView userName = (TextView) tmpView;
        // Resetting to the default photo first keeps a recycled row from showing the previous
        // comment's avatar while the lookups below are still pending.
        userPhoto.setActualImageResource(R.drawable.default_user_photo);
        if (getContactManager() != null && item != null) {
            getContactManager().getContactById(((CommentItem) item).userid, new ContactCache.ContactItemCallback() {
                @Override
                public void onContact(final ContactInfo contact) {
                    if (contact != null) {
                        // A contact whose display name equals the public name string gets the
                        // helper icon instead of the default photo. The second lookup below also
                        // sets this view's image from the contact's photo id.
                        if (contact.showName().equals(ResourceHelper.getString(R.string.txt_public_name))) {
                            userPhoto.setActualImageResource(R.drawable.icon_cydedex_helper);
                        }
                    }
                }
            });
        }

        helper.setText(R.id.tv_time_stamp, item.showTime(context));
        // Turning each newline into a <br/> keeps line breaks through Html.fromHtml. The toString
        // call then drops any styling and leaves plain text.
        helper.setText(R.id.tv_comment_content, Html.fromHtml(item.text.replace("\n", "<br/>")).toString());
        if (getContactManager() != null) {
            getContactManager().getContactById(item.userid, new ContactCache.ContactItemCallback() {
                @Override
                public void onContact(final ContactInfo contact) {
                    if (contact != null) {
                        ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(contact.photoid), userPhoto);
                        userPhoto.setTag(contact);
                        userName.setTag(contact);

                        // A one-element array lets the nested reply callback append to the name,
                        // since an anonymous class can only capture effectively final locals.
                        final String[] arr = new String[1];
                        String replyName = contact.showName();
                        arr[0] = replyName;
                        // An empty replyid or "0" means the comment is not a reply. Otherwise
                        // commenter "Ann" replying to "Bob" yields "Ann to Bob:". If the reply
                        // contact is not found, the name text is not set at all.
                        if (!TextUtils.isEmpty(item.replyid) && !item.replyid.equals("0")) {
                            getContactManager().getContactById(item.replyid, new ContactCache.ContactItemCallback() {
                                @Override
                                public void onContact(final ContactInfo contact) {
                                    if (contact != null) {
                                        arr[0] += " to " + contact.showName()
                                                + ":";

                                        userName.setText(arr[0]);
                                    }
                                }
                            });
                        } else {
                            userName.setText(arr[0]);
                        }
                    }
                }
            });
        }
        // Listeners are attached on every bind; onClick relies only on the tag the lookup stored.
        userPhoto.setOnClickListener(this);
        userName.setOnClickListener(this);
    }

    private ContactCache getContactManager() {
        if (contactManager == null) {
            contactManager = ContactCache.getInstance();
        }
        return contactManager;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_user_name:
            case R.id.user_photo:
                Intent intent = new Intent(context, FriendProfileActivity.class);
                intent.putExtra("extra_contact_info", (ContactInfo) v.getTag());
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }

}
