/*
 * Shows a friend's profile from a ContactInfo passed in the launching intent: name, region, gender
 * icon, about text, avatar and up to three album thumbnails. initViewsAndEvents reads the intent
 * extras, then initViews fills the static fields, and only then do loadAvatar and loadAlbum start
 * image loads, so contact and showAddAction are set before anything reads them. Taps open the
 * avatar in the image browser, open the user's moments list, or accept or refuse a friend request
 * through handleRequest, which posts an event and closes the screen on success. A menu item opens
 * the friend settings fragment, and bus events 203 and 204 refresh the shown name or close the
 * screen.
 */
package com.cydedex.ui.friends;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.api.MomentApi;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.manager.AccountManager2;
import com.cydedex.manager.MomentDao;
import com.cydedex.result.ErrorCodes;
import com.cydedex.social.SocialPlatform;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.ImageBrowserActivity;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友资料界面
 */
public class FriendProfileActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Sentinel gender value: when contact.gender equals it, initViews skips the gender switch and
     * the icon stays as the layout defines it.
     */
    public static int unknownGender = -1;
    private SimpleDraweeView avatarView;
    private TextView nameText, regionText, descriptionText;
    private ImageView genderIcon;
    private RelativeLayout albumLayout;
    private SimpleDraweeView firstAlbumImage, secondAlbumImage, thirdAlbumImage;
    private LinearLayout requestContainer;
    private LoadingBtn acceptButton, refuseButton;
    /**
     * Image ids for the avatar browser; it gets contact.photoid on the first avatar tap and is
     * then reused, and only index 0 is read.
     */
    private List<String> photoIds = new ArrayList<>();
    /**
     * True when the screen is opened to answer a friend request; it shows the accept/refuse row
     * and hides the settings menu item, and stays false when the extra is absent.
     */
    private boolean showAddAction = false;

    /**
     * Profile being shown, read from the "extra_contact_info" extra; event 203 updates its note in
     * place.
     */
    private ContactInfo contact;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_profiles_layout);
        setTitle(getResources().getString(R.string.title_people_friend_profile));

        // Both extras are optional; without them contact stays null and showAddAction stays false.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra_contact_info")) {
                contact = (ContactInfo) intent.getSerializableExtra("extra_contact_info");
            }

            if (intent.hasExtra("extra_show_add_action")) {
                showAddAction = intent.getBooleanExtra("extra_show_add_action", false);
            }
        }

        // Views must be looked up and the extras read before the two loaders write into avatarView
        // and the album images.
        initViews();
        loadAvatar();
        loadAlbum();
    }

    private void initViews() {
        avatarView = (SimpleDraweeView) findViewById(R.id.imageprofilesfriend);
        nameText = (TextView) findViewById(R.id.nice_profiles_name);
        regionText = (TextView) findViewById(R.id.friend_region);
        genderIcon = (ImageView) findViewById(R.id.friend_profiles_gender);
        descriptionText = (TextView) findViewById(R.id.whatup_description);
        albumLayout = (RelativeLayout) findViewById(R.id.albumrelative);
        firstAlbumImage = (SimpleDraweeView) findViewById(R.id.album1);
        secondAlbumImage = (SimpleDraweeView) findViewById(R.id.album2);
        thirdAlbumImage = (SimpleDraweeView) findViewById(R.id.album3);

        requestContainer = (LinearLayout) findViewById(R.id.friend_request_container);
        acceptButton = (LoadingBtn) findViewById(R.id.friend_request_accept);
        refuseButton = (LoadingBtn) findViewById(R.id.friend_request_refuse);
        // The request row is shown only when answering a request; its visibility is set here and
        // not changed later.
        requestContainer.setVisibility(showAddAction ? View.VISIBLE : View.GONE);

        avatarView.setOnClickListener(this);
        albumLayout.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);

        if (contact != null) {

            nameText.setText(contact.showName());

            if (!TextUtils.isEmpty(contact.about)) {
                descriptionText.setText(contact.about);
            }

            // Region falls back from the most specific level: with level3 empty and level2 set,
            // level2 is shown; if all three are empty the text keeps its layout default.
            if (!TextUtils.isEmpty(contact.location_level3)) {
                regionText.setText(contact.location_level3);
            } else if (!TextUtils.isEmpty(contact.location_level2)) {
                regionText.setText(contact.location_level2);
            } else if (!TextUtils.isEmpty(contact.location_level1)) {
                regionText.setText(contact.location_level1);
            }

            // Gender 1 picks the male icon, 2 the female icon and 0 hides the icon; any other
            // value leaves the icon as laid out.
            if (contact.gender != unknownGender) {
                switch (contact.gender) {
                    case 1:
                        genderIcon.setImageDrawable(getResources().getDrawable(R.drawable.people_male_normal));
                        break;
                    case 2:
                        genderIcon.setImageDrawable(getResources().getDrawable(R.drawable.people_female_normal));
                        break;
                    case 0:
                        genderIcon.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageprofilesfriend:
                // An empty photoid means no avatar was uploaded, so a toast is shown instead of
                // opening the image browser.
                if (TextUtils.isEmpty(contact.photoid)) {
                    ResourceHelper.showShortToastRes(R.string.tip_people_friend_profile_no_upload_avatar);
                } else {
                    // The id is added only on the first tap; later taps reuse photoIds.get(0).
                    if (photoIds.size() <= 0) {
                        photoIds.add(contact.photoid);
                    }
                    Intent intent = new Intent(this, ImageBrowserActivity.class);
                    intent.putExtra("image_id", photoIds.get(0));
                    startActivity(intent);
                }

                break;
            case R.id.albumrelative:
                Intent intent = new Intent(this, UserMomentsActivity.class);
                intent.putExtra("user_id", contact.id);
                startActivity(intent);
                break;
            case R.id.friend_request_accept:
                handleRequest(contact, true);
                break;
            case R.id.friend_request_refuse:
                // Refusing asks for confirmation first and calls handleRequest only on the
                // positive button, while accepting calls it directly.
                DialogUtils.showResConfirmCancelable(this, R.string.confirm_delee, R.string.cancel, R.string.delete, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            handleRequest(contact, false);
                        }
                    }
                });
                break;
        }
    }

    private void loadAlbum() {
        // Requests the contact's picture list by id; on a success code the callback fills the
        // three thumbnails from the first three ids.
        MomentDao.praiseMoment(contact.id, new MomentApi.PictureListCallback() {
            @Override public void onPictureListLoaded(int result, boolean isOperationResult, List<String> data) {
                if (ErrorCodes.isSuccessCode(result)) {
                    // An operation-style result or an empty list hides all three thumbnails with
                    // INVISIBLE, which keeps their layout space.
                    if (isOperationResult || TextUtil.isListEmpty(data)) {
                        firstAlbumImage.setVisibility(View.INVISIBLE);
                        secondAlbumImage.setVisibility(View.INVISIBLE);
                        thirdAlbumImage.setVisibility(View.INVISIBLE);
                    } else {
                        firstAlbumImage.setVisibility(View.VISIBLE);
                        secondAlbumImage.setVisibility(View.VISIBLE);
                        thirdAlbumImage.setVisibility(View.VISIBLE);
                        // With fewer than three ids, data.get throws and the catch stops the loads
                        // at that point: with two ids the first two images load and the third view
                        // stays visible but unset.
                        try {
                            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(data.get(0)), firstAlbumImage);
                            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(data.get(1)), secondAlbumImage);
                            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(data.get(2)), thirdAlbumImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private void loadAvatar() {
        // MESAHRE accounts always go through an avatar branch, even with an empty photoid; other
        // accounts do so only when photoid is non-empty. In each branch, a contact whose display
        // name equals txt_public_name gets the bundled helper drawable instead of a network image.
        if (contact.getAccountType() == SocialPlatform.MESAHRE) {
            if (contact.showName().equals(ResourceHelper.getString(R.string.txt_public_name))) {
                //官方小助手
                avatarView.setActualImageResource(R.drawable.icon_cydedex_helper);
            } else {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(contact.photoid), avatarView);
            }
        } else if (!TextUtils.isEmpty(contact.photoid)) {
            if (contact.showName().equals(ResourceHelper.getString(R.string.txt_public_name))) {
                //官方小助手
                avatarView.setActualImageResource(R.drawable.icon_cydedex_helper);
            } else {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(contact.photoid), avatarView);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 5 is the settings entry; onPrepareOptionsMenu and onOptionsItemSelected use the
        // same literal.
        menu.add(0, 5, 0, getString(R.string.title_people_friend_profile)).setIcon(R.drawable.menu_icon_setting).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hidden on the user's own profile (case-insensitive id match) and when answering a
        // request.
        menu.findItem(5).setVisible(!AccountManager2.getUserId().equalsIgnoreCase(contact.id) && !showAddAction);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 5) {
            Intent intent = new Intent(this, StandardActivity.class);
            // StandardActivity receives the fragment class and the contact, and hosts
            // FriendSettingFragment with them.
            intent.putExtra("extra_fragment", FriendSettingFragment.class);
            intent.putExtra("extra_contact_info", contact);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 接受/拒绝好友请求
     *
     * @param accept true表示接受，false表示拒绝
     */
    private void handleRequest(ContactInfo item, final boolean accept) {
        // The loading dialog is dismissed in the callback on both success and failure.
        final Dialog loadingDialog = DialogUtils.showLoadingDialog(this);
        FriendApi.respondToRequest(item.id, accept, new FriendApi.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (ErrorCodes.isSuccessCode(resultCode)) {
                    ResourceHelper.showShortToastRes(R.string.tip_operation_success);
                    // Event 201 marks an accepted request and 202 a refused one; the message
                    // carries this contact and is posted before the screen finishes.
                    PermissionEventBus.post(new EventMessage(accept ? 201 : 202, contact));
                    finish();
                } else {
                    String errorMessage = ErrorCodes.getErrorMessage(resultCode);
                    ResourceHelper.showShortToast(errorMessage);
                }
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    protected boolean isBindEventBusHere() {
        // Registers the activity on the event bus, which is what delivers messages to
        // onEventComming.
        return true;
    }

    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
        switch (event.what){
            case 203:
                // Event 203 copies only the note from the incoming contact, without checking its
                // id, then re-renders the name through showName.
                contact.note = ((ContactInfo)event.obj).note;
                nameText.setText(contact.showName());
                break;
            case 204:
                // Event 204 closes the screen only when the incoming contact has the same id as
                // the one shown.
                if(contact.id.equals(((ContactInfo)event.obj).id)) {
                    finish();
                }
                break;
        }
    }
}
