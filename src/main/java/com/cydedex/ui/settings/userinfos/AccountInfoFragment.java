/*
 * Shows the signed-in user's account page, filled from AccountManager2, and routes taps on its
 * rows to editor screens, the image browser or the avatar flow. Editors started for a result come
 * back to onActivityResult, which refreshes only the edited row, while onResume re-reads every
 * profile row each time the page returns. Changing the avatar runs through a permission check, the
 * photo picker, ImageCropFragment and then event 24 on the event bus. That event starts an upload
 * through FriendApi, and updateAvatar then saves the returned id to the profile and reloads the
 * picture. The upload callback, updateAvatar and onDestroy all share progressDialog.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FriendApi;
import com.cydedex.data.UserInfo;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.AccountManager2;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.ui.activity.ImageBrowserActivity;
import com.cydedex.ui.friends.UserMomentsActivity;

import java.io.File;
import java.util.List;

/**
 * Registers itself as the click listener for every clickable row, so onClick tells the rows apart
 * by view id.
 */
public class AccountInfoFragment extends SwipeBackFragment implements View.OnClickListener
{
    /**
     * Tapping this container starts the avatar-change flow, while tapping avatarView itself only
     * opens the current picture.
     */
    private View photoContainer;
    private SimpleDraweeView avatarView;
    private TextTextItemView nicknameItem;
    private TextTextItemView descriptionItem;
    private TextTextItemView regionItem;
    private TextTextItemView genderItem;
    // 常用邮箱
    private TextTextItemView contactEmailItem;
    /**
     * The rows' value views are cached in initViews, so onResume and onActivityResult can set
     * their text directly.
     */
    private TextView nicknameValue;
    private TextView descriptionValue;
    private TextView regionValue;
    private TextView genderValue;
    // 用于发帖子
    private TextTextItemView postItem;
    private TextTextItemView userIdItem;
    private TextTextItemView accountItem;

    private File tempImageFile;
    /**
     * Each upload shows a new dialog and replaces this reference. An upload failure, the
     * profile-update callback or onDestroy cancels it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent)
    {
        // Inflated with a null root, so the root's layout params are not resolved against any
        // parent here.
        return inflater.inflate(R.layout.activity_account, null);
    }

    @Override
    protected void initViews()
    {
        avatarView = (SimpleDraweeView) findView(R.id.ci_more_profile_photo);
        photoContainer = findView(R.id.ll_more_account_photo);
        nicknameItem = (TextTextItemView) findView(R.id.item_nickname);
        descriptionItem = (TextTextItemView) findView(R.id.item_descripe);
        regionItem = (TextTextItemView) findView(R.id.item_region);
        genderItem = (TextTextItemView) findView(R.id.item_gender);
        postItem = (TextTextItemView) findView(R.id.item_account_post);
        userIdItem = (TextTextItemView) findView(R.id.item_userid);
        accountItem = (TextTextItemView) findView(R.id.item_accout);
        contactEmailItem = (TextTextItemView) findView(R.id.item_contact_email);

        contactEmailItem.setOnClickListener(this);
        // The user id row is for display only and never gets a click listener.
        userIdItem.setValueText(AccountManager2.getUserId());
        // The account row shows the login e-mail, or the phone number when the e-mail is empty.
        if(!TextUtils.isEmpty(AccountManager2.getEmail())){
            accountItem.setValueText(AccountManager2.getEmail());
        }else{
            accountItem.setValueText(AccountManager2.getCydedexUserPhone());
        }
        // The contact e-mail row has three states: with no address it shows "Email Required" in
        // red, with an unverified address "Please Verify" in red, and with a verified address the
        // address itself. onClick uses the same two tests to choose the screen to open.
        if (TextUtils.isEmpty(AccountManager2.getContactEmail())){
            contactEmailItem.setValueText("Email Required");
            Drawable  addbleeft = getResources().getDrawable(R.drawable.red_spot);
            contactEmailItem.getValueView().setCompoundDrawables(addbleeft,null,null,null);
            contactEmailItem.getValueView().setTextColor(getResources().getColor(R.color.red));
        }else {
            // bit 0x04 of the contact status is set once the contact e-mail is verified
            if ((AccountManager2.getContactStatus() & 0x04) == 0){
                Drawable  addbleeft = getResources().getDrawable(R.drawable.red_spot);
                contactEmailItem.getValueView().setCompoundDrawables(addbleeft,null,null,null);
                contactEmailItem.setValueText("Please Verify");
                contactEmailItem.getValueView().setTextColor(getResources().getColor(R.color.red));
            }else{
                contactEmailItem.setValueText(AccountManager2.getContactEmail());
            }
        }

        nicknameValue = nicknameItem.getValueView();
        descriptionValue = descriptionItem.getValueView();
        regionValue = regionItem.getValueView();
        genderValue = genderItem.getValueView();

        // The avatar, photo, description and posts rows get listeners for any login, though the
        // avatar handlers still check for a cydedex login before acting.
        avatarView.setOnClickListener(this);
        photoContainer.setOnClickListener(this);
        descriptionItem.setOnClickListener(this);
        postItem.setOnClickListener(this);

        // Nickname, region and gender can be edited only in a cydedex login. Otherwise these rows
        // get no click listener.
        if (AccountManager2.isCydedexUserLoggedIn())
        {
            nicknameItem.setOnClickListener(this);
            regionItem.setOnClickListener(this);
            genderItem.setOnClickListener(this);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        // Loaded only here and after a successful updateAvatar; onResume does not reload the
        // avatar.
        setTitleRes(R.string.people_myaccount);
        loadAvatar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTitleRes(R.string.people_myaccount);

        // Re-read on every resume, so values changed by child screens show even when no result
        // came back.
        UserInfo userInfo = AccountManager2.getUserInfo();
        nicknameValue.setText(userInfo.nickname);
        descriptionValue.setText(userInfo.about);

        // Shows the most specific region that is not empty: level3, then level2, then level1. If
        // all three are empty, the row keeps whatever text it already had.
        if (!TextUtils.isEmpty(userInfo.location_level3))
        {
            regionValue.setText(userInfo.location_level3);
        }
        else if (!TextUtils.isEmpty(userInfo.location_level2))
        {
            regionValue.setText(userInfo.location_level2);
        }
        else if (!TextUtils.isEmpty(userInfo.location_level1))
        {
            regionValue.setText(userInfo.location_level1);
        }
        updateGenderText(userInfo.gender);
    }

    /**
     * Maps a gender code to its label: 0 is "hard to say", 1 is male, 2 is female. Any other
     * value, such as -1, blanks the row.
     */
    private void updateGenderText(int g)
    {
        switch (g)
        {
        default:
            genderValue.setText("");
            break;
        case 0:
            genderValue.setText(getResources().getString(R.string.txt_more_account_gender_hardtosay));
            break;
        case 1:
            genderValue.setText(getResources().getString(R.string.male));
            break;
        case 2:
            genderValue.setText(getResources().getString(R.string.female));
            break;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the dialog here means its window is not left showing after the fragment is
        // gone.
        if (progressDialog != null)
        {
            progressDialog.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Changing the avatar is limited to a cydedex login. The picker opens here only when
            // neither permission is missing. Otherwise it opens from onRequestPermissionsResult
            // once every requested permission is granted.
            case R.id.ll_more_account_photo:
            {
                if (AccountManager2.isCydedexUserLoggedIn())
                {
                    // flag bits 1 and 4 mark permissions that are still missing
                    int flags = PermissionUtils.getMissingPermissionFlags(getContext());
                    // The flags are read and checked case by case: 5 asks for both permissions in
                    // one request, 1 asks for camera only, 4 for storage only, and 0 opens the
                    // picker at once. Each request uses the same code, so
                    // onRequestPermissionsResult handles them all alike.
                    if ((flags & 1) != 0 && (flags & 4) != 0)
                    {
                        PermissionUtils.requestFragmentCameraAndStoragePermissions(this, PERMISSION_REQUEST_CODE_PHOTO_PICKER);
                        return;
                    }
                    else if ((flags & 1) != 0)
                    {
                        PermissionUtils.requestFragmentCameraPermission(this, PERMISSION_REQUEST_CODE_PHOTO_PICKER);
                        return;
                    }
                    else if ((flags & 4) != 0)
                    {
                        PermissionUtils.requestFragmentStoragePermission(this, PERMISSION_REQUEST_CODE_PHOTO_PICKER);
                        return;
                    }

                    openPhotoPicker();
                }
            }
            break;
            case R.id.ci_more_profile_photo:
            {
                if (AccountManager2.isCydedexUserLoggedIn())
                {
                    // The stored photoid goes to the browser as "image_id". An empty id makes the
                    // tap do nothing.
                    String avatarUrl = AccountManager2.getUserInfo().photoid;
                    if (!TextUtils.isEmpty(avatarUrl))
                    {
                        Intent intent = new Intent(activity, ImageBrowserActivity.class);
                        intent.putExtra("image_id", avatarUrl);
                        startActivity(intent);
                    }
                }
            }
            break;
            case R.id.item_nickname:
            // The nickname, description and gender editors report back through onActivityResult
            // under these request codes.
            startFragmentClassForResult(ModifyNicknameFragment.class, REQUEST_CODE_MODIFY_NICNAME);
            break;
            case R.id.item_descripe:
            startFragmentClassForResult(ModifyDescriptionFragment.class, REQUEST_CODE_MODIFY_DESCRIPTION);
            break;
            case R.id.item_gender:
            // The gender editor is started with null arguments.
            startFragmentClassForResultWithArgs(ModifyGenderFragment.class, null, REQUEST_CODE_MODIFY_GENDER);
            break;
            case R.id.item_contact_email:
            // Repeats the test in initViews: with no contact e-mail, or with one whose 0x04 bit is
            // clear, the verification screen opens; only a verified address opens the modify
            // screen.
            if (TextUtils.isEmpty(AccountManager2.getContactEmail())){
                startFragmentClass(EmailCodeFragment.class);
            }else{
                if((AccountManager2.getContactStatus() & 0x04 )==0){
                    startFragmentClass(EmailCodeFragment.class);
                }else{
                    startFragmentClass(ModifyContactEmailFragment.class);
                }
            }
            break;
            case R.id.item_account_post:
                // Opens the user's own posts with editing allowed.
                Intent intent = new Intent(activity, UserMomentsActivity.class);
                intent.putExtra("user_id", AccountManager2.getUserId());
                intent.putExtra("can_edit", true);
                startActivity(intent);
                break;
            default:
            {

                break;
            }
        }
    }

    /**
     * The request codes are distinct powers of two. The permission code has its own callback, so
     * sharing the value 1 with REQUEST_CODE_SELECT_PICTURE does not clash.
     */
    private static final int REQUEST_CODE_SELECT_PICTURE = 1;

    private static final int REQUEST_CODE_CROP_PICTURE = 4;

    private static final int REQUEST_CODE_MODIFY_NICNAME = 8;

    private static final int REQUEST_CODE_MODIFY_DESCRIPTION = 16;
    // 性别
    private static final int REQUEST_CODE_MODIFY_GENDER = 32;

    private static final int PERMISSION_REQUEST_CODE_PHOTO_PICKER = 1;


    private void openPhotoPicker()
    {
        // The picker allows a single photo and offers the camera. It returns the chosen paths as a
        // list in the "result" extra.
        PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
        intent.setPhotoCount(1);
        intent.setShowCamera(true);
        startActivityForResult(intent, REQUEST_CODE_SELECT_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Any denied permission means the picker does not open, and no message is shown. An empty
        // grantResults array, as when the request is interrupted, keeps it closed too.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE_PHOTO_PICKER)
        {
            // Starts as false for an empty array, and the loop can only clear it, so an empty
            // array never opens the picker.
            boolean isAllGranted = grantResults.length > 0;

            // 判断是否所有的权限都已经授予了
            for (int grantResult : grantResults)
            {
                if (grantResult == PackageManager.PERMISSION_DENIED)
                {
                    isAllGranted = false;
                }
            }

            if (isAllGranted)
            {
                // 如果所有的权限都授予了
                openPhotoPicker();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        setTitleRes(R.string.people_myaccount);

        // Cancelled or failed results are ignored, and no row is refreshed.
        if (resultCode == Activity.RESULT_OK)
        {
            UserInfo userInfo = AccountManager2.getUserInfo();
            switch (requestCode)
            {
                case REQUEST_CODE_SELECT_PICTURE:
                    if (data != null && data.hasExtra("result"))
                    {
                        // Only the first path is cropped, since the picker was limited to one
                        // photo.
                        List<String> paths = (List<String>) data.getSerializableExtra("result");
                        startFragment(ImageCropFragment.newInstance(paths.get(0)));
                    }
                    break;
                case REQUEST_CODE_MODIFY_NICNAME:
                    // Reads the value from AccountManager2's cached UserInfo rather than from the
                    // returned Intent.
                    nicknameValue.setText(userInfo.nickname);
                    break;
                case REQUEST_CODE_MODIFY_DESCRIPTION:
                    descriptionValue.setText(userInfo.about);
                    break;
                case REQUEST_CODE_MODIFY_GENDER:
                    updateGenderText(userInfo.gender);
                    break;
                case REQUEST_CODE_CROP_PICTURE:
                    if (!tempImageFile.exists() || tempImageFile.length() == 0) break;

                    progressDialog = ProgressDialog.show(activity, getString(R.string.txt_wait_loading), getString(R.string.txt_wait_please));

                    FriendApi.uploadFile(tempImageFile.getAbsolutePath(), new FriendApi.UploadUrlCallback()
                    {
                        @Override
                        public void onUrlResult(int error_code, String url)
                        {
                            if (ErrorCodes.isSuccessCode(error_code))
                            {
                                updateAvatar(url);
                            }
                            else
                            {
                                if (progressDialog != null)
                                {
                                    progressDialog.cancel();
                                }
                                ResourceHelper.showShortToastRes(R.string.tip_upload_failed);
                                tempImageFile = null;
                            }
                        }
                    });
                     break;
            }
        }
    }

    /**
     * Saves the uploaded image id to the profile. Both outcomes cancel the progress dialog first.
     * Success posts event 6, reloads the avatar from AccountManager2's user info and shows a
     * success toast; failure shows the upload-failed toast.
     */
    private void updateAvatar(String photoid)
    {
        // A fresh UserInfo with only photoid set is what gets sent to updateUserProfile.
        UserInfo userInfo = new UserInfo();
        userInfo.photoid = photoid;

        AccountManager2.updateUserProfile(userInfo, new AccountManager2.ResultCallback()
        {
            @Override
            public void onResult(int error_code)
            {
                if (progressDialog != null)
                {
                    progressDialog.cancel();
                }
                if (ErrorCodes.isSuccessCode(error_code))
                {
                    // event 6: the avatar has changed
                    postEvent(new EventMessage(6));

                    loadAvatar();
                    ResourceHelper.showShortToastRes(R.string.tip_upload_success);
                }
                else
                {
                    ResourceHelper.showShortToastRes(R.string.tip_upload_failed);
                    tempImageFile = null;
                }
            }
        });
    }

    /**
     * A cydedex login shows photoid. Any other login shows photo_url.
     */
    private void loadAvatar()
    {
        UserInfo userInfo = AccountManager2.getUserInfo();

        // The image source depends on the login type, and ImageUrlHelper turns the stored value
        // into a loadable URL.
        if (AccountManager2.isCydedexUserLoggedIn())
        {
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(userInfo.photoid), avatarView);
        }
        else
        {
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(userInfo.photo_url), avatarView);
        }
    }

    @Override
    protected boolean needsEventBus()
    {
        // Turns on event-bus delivery, so onEventBusMessage receives events 24 and 421.
        return true;
    }

    @Override
    protected void onEventBusMessage(EventMessage msgEvent)
    {
        // event 24 carries the path of a cropped image
        if (msgEvent.what == 24)
        {
            // The event's obj is the path string that ImageCropFragment saved.
            File file = new File((String) msgEvent.obj);
            // A missing or empty file stops here, before any dialog is shown or upload starts.
            if (!file.exists() || file.length() == 0) {
                return;
            }

            // The dialog stays up until the upload fails or the updateAvatar callback cancels it.
            progressDialog = ProgressDialog.show(activity, getString(R.string.txt_wait_loading), getString(R.string.txt_wait_please));

            FriendApi.uploadFile(file.getAbsolutePath(), new FriendApi.UploadUrlCallback()
            {
                @Override
                public void onUrlResult(int error_code, String url)
                {
                    if (ErrorCodes.isSuccessCode(error_code))
                    {
                        updateAvatar(url);
                    }
                    else
                    {
                        if (progressDialog != null)
                        {
                            progressDialog.cancel();
                        }
                        ResourceHelper.showShortToastRes(R.string.tip_upload_failed);
                    }
                }
            });
        }
        // event 421 carries a newly verified contact e-mail
        else if (msgEvent.what == 421){
            // Gray replaces the red text colour set in initViews for the "Email Required" and
            // "Please Verify" states.
            contactEmailItem.getValueView().setTextColor((Color.GRAY));
            String contactEmail = (String) msgEvent.obj;
            contactEmailItem.setValueText(contactEmail);
        }
    }
}
