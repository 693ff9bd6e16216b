/*
 * Holds the chat messages in the list handed over by LiveChatActivity and renders each one as a
 * text bubble or an image, with a row of entries for FAQ and grade messages. The add, set and
 * update methods change only the list and never call notifyDataSetChanged, so the caller must do
 * that for the ListView to redraw. getView reuses rows, so it resets alignment, colours,
 * visibility and entries on every call.
 */
package com.cydedex.ui.livechat;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.bean.service.FaqItem;
import com.cydedex.bean.service.MessageBean;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.ImageUrlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Messages of the live chat, oldest first. The user's own messages (isuser 1) sit on the right,
 * the service's on the left. An image opens LiveChatImageBrowserActivity; the entries of a grade
 * message, while it may still be tapped, open LiveChatCommentActivity with the entry's key. The
 * clicked entry of a template is shown in the accent colour.
 */
public class ChatListAdapter extends BaseAdapter {
    private final LiveChatActivity activity;
    private final List<MessageBean> messages;

    /**
     * The list is kept as given, not copied, so changes the caller makes through it show in the
     * adapter too.
     */
    public ChatListAdapter(LiveChatActivity activity, ArrayList<MessageBean> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    public void addMessage(MessageBean message) {
        messages.add(message);
    }

    /**
     * index is where the list is inserted; for example, 0 puts older history above the current
     * messages. An index beyond the size throws IndexOutOfBoundsException.
     */
    public void addMessages(int index, List<MessageBean> list) {
        messages.addAll(index, list);
    }

    /**
     * Replaces every message; the elements are copied in, so later changes to the given list do
     * not reach the adapter.
     */
    public void setMessages(List<MessageBean> list) {
        messages.clear();
        messages.addAll(list);
    }

    /**
     * position must lie within the current list; the message at it is replaced in place.
     */
    public void updateItem(int position, MessageBean message) {
        messages.set(position, message);
    }

    /**
     * The number of messages, so the last message sits at getLastPosition() - 1.
     */
    public int getLastPosition() {
        return messages.size();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_chat_message, parent, false);
        }
        final MessageBean message = messages.get(position);
        LinearLayout row = (LinearLayout) convertView.findViewById(R.id.ll_message);
        TextView contentView = (TextView) convertView.findViewById(R.id.tv_content);
        SimpleDraweeView imageView = (SimpleDraweeView) convertView.findViewById(R.id.iv_content);
        LinearLayout optionsView = (LinearLayout) convertView.findViewById(R.id.ll_options);

        // Any isuser value other than 1 counts as a message from the service.
        boolean mine = message.isuser == 1;
        row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
        contentView.setBackgroundColor(activity.getResources().getColor(mine ? R.color.color_accent : R.color.white));
        contentView.setTextColor(activity.getResources().getColor(mine ? R.color.text_color_white : R.color.text_color_black));
        // A recycled row still holds the previous message's entries, which would show twice
        // without this clear.
        optionsView.removeAllViews();

        if (message.type == MessageBean.TYPE_IMAGE) {
            contentView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // A URL image is resolved through ImageUrlHelper; any other content type is read as a
            // local file path and is skipped when empty.
            if (message.contentType == MessageBean.IMG_TYPE_URL) {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(message.content), imageView);
            } else if (!TextUtils.isEmpty(message.content)) {
                ImageLoader.setViewImage(Uri.fromFile(new File(message.content)), imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImage(message);
                }
            });
        } else {
            imageView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(message.content);
            // FAQ entries are listed but never clickable here.
            if (message.type == MessageBean.TYPE_FAQ_SELECT) {
                addOptions(optionsView, message.typetemp, false);
            } else if (message.type == MessageBean.TYPE_GRADE || message.type == MessageBean.TYPE_GRADE_SELECTED) {
                // Entries open the comment screen only for a TYPE_GRADE message whose
                // gradetempClickable is set; a TYPE_GRADE_SELECTED message lists them without
                // click handling.
                addOptions(optionsView, message.gradetemp,
                        message.type == MessageBean.TYPE_GRADE && message.gradetempClickable);
            }
        }
        return convertView;
    }

    /**
     * Entries come in the TreeMap's ascending key order; a null map adds nothing.
     */
    private void addOptions(LinearLayout container, TreeMap<Integer, FaqItem> items, boolean openComment) {
        if (items == null) {
            return;
        }
        for (final FaqItem item : items.values()) {
            TextView option = new TextView(activity);
            option.setText(item.value);
            // Padding values are raw pixels, not dp.
            option.setPadding(20, 12, 20, 12);
            option.setTextColor(item.clicked ? activity.getResources().getColor(R.color.color_accent) : Color.DKGRAY);
            if (openComment) {
                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, LiveChatCommentActivity.class);
                        // item is final, so each listener sends the key of the entry it was built
                        // for.
                        intent.putExtra("key", item.key);
                        activity.startActivity(intent);
                    }
                });
            }
            container.addView(option);
        }
    }

    /**
     * The browser answers with request code 3; the stored flag tells the chat screen to take up
     * polling again when it comes back.
     */
    private void openImage(MessageBean message) {
        Intent intent = new Intent(activity, LiveChatImageBrowserActivity.class);
        intent.putExtra("conten_type", message.contentType);
        intent.putExtra("content", message.content);
        UserPrefs.putBoolean("start_imagebrowseractivity", true);
        activity.startActivityForResult(intent, 3);
    }
}
