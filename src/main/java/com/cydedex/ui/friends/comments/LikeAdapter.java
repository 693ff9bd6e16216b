/*
 * Binds one avatar per like and opens the liker's profile when it is tapped. Each bind clears the
 * avatar's tag and then asks the lazily fetched ContactCache singleton for the user. The callback
 * stores the ContactInfo as the tag and loads the photo from its photo id. onClick only starts
 * FriendProfileActivity once such a tag exists.
 */
package com.cydedex.ui.friends.comments;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.CommentItem;
import com.cydedex.data.ContactInfo;
import com.cydedex.manager.ContactCache;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.ui.adapter.ResourceItemAdapter;
import com.cydedex.ui.adapter.ViewHelper;
import com.cydedex.ui.friends.FriendProfileActivity;

import java.util.List;

public class LikeAdapter extends ResourceItemAdapter<CommentItem> implements
        View.OnClickListener {
    private ContactCache contactManager;

    public LikeAdapter(Context context, List<CommentItem> data) {
        super(context, data, R.layout.item_comments_like);
    }

    @Override
    public void bindView(ViewHelper helper, final CommentItem item, CommentItem preItem) {

        View tmpView = helper.findView(R.id.user_photo);
        final SimpleDraweeView userPhoto = (SimpleDraweeView) tmpView;
        // Clearing the tag keeps a recycled row from opening the previous liker's profile before
        // this row's lookup returns.
        userPhoto.setTag(null);
        if (getContactManager() != null) {
            getContactManager().getContactById(item.userid, new ContactCache.ContactItemCallback() {
                @Override
                public void onContact(final ContactInfo contact) {
                    if (contact != null) {
                        userPhoto.setTag(contact);
                        // The image URL is built from the contact's photo id; if no contact is
                        // found, the view keeps whatever image it had.
                        ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(contact.photoid), userPhoto);
                    }
                }
            });
        }
        userPhoto.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_photo:
                // Without a looked-up contact there is no profile to open.
                if (v.getTag() == null) {
                    break;
                }
                Intent intent = new Intent(context, FriendProfileActivity.class);
                intent.putExtra("extra_contact_info", (ContactInfo) v.getTag());
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The singleton is fetched once and cached in the field for later binds.
     */
    private ContactCache getContactManager() {
        if (contactManager == null) {
            contactManager = ContactCache.getInstance();
        }

        return contactManager;
    }
}
