/*
 * Lets the user pick the home screen background and the location used for weather. Five thumbnails
 * sit in a horizontal list. The first four pick a built-in image, saving its index through
 * ImageUtil and posting event 416. The fifth opens a sheet for the gallery or camera, whose result
 * is saved as a custom background under index 5. The location row steps through GPS, Play services
 * and permission checks before starting GoogleMapLocationActivity, and the chosen place is saved
 * in LocationStore and UserPrefs and posted as event 417. Events 417 and 418 from the bus update
 * the row text and the weather arguments.
 */
package com.cydedex.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.ImageUtil;
import com.cydedex.support.util.LocationStore;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtils;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.evdavel.yahooweather.WeatherInfo;

public class HomeSettingActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,View.OnClickListener{

    /**
     * These request codes tell apart the four onActivityResult cases, so each must stay distinct.
     */
    private static final int PHOTO_LOAD = 1;

    private static final int CAMERA_WITH_DATA = 2;

    private static final int OPEN_GPS = 3;

    private static final int SELECT_LOCATION = 4;

    private TextTextItemView locationItem;

    private RecyclerView picList;

    private PicAdapter picAdapter;

    private int picWidth;

    /**
     * Index of the highlighted thumbnail: 0 to 3 for built-in images, -1 while the custom slot is
     * being picked, and 5 for a saved custom background. Neither -1 nor 5 matches an adapter
     * position (0 to 4), so no thumbnail is highlighted in those states.
     */
    private int selectedPic = 0;


    private Uri cameraOutputUri;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_home_setting);
        // Must run before setupViews so the first bind highlights the stored choice.
        loadSelectedPic();
        setupViews();
        setupListeners();
    }

    public void loadSelectedPic(){
        selectedPic = ImageUtil.getHomeSettingIndex();
    }

    public void setupViews(){
        setTitle(R.string.txt_homesetting_title);
        // Takes the screen width minus 16 dp and 24 dp of spacing and splits it into three, so
        // three thumbnails fit across. For example, a 1080 px screen at 3 px per dp gives (1080 -
        // 48 - 72) / 3 = 320 px each.
        picWidth = (DisplayUtils.getScreenWidth(this) - ResourceHelper.dpToPx(this,16f) - ResourceHelper.dpToPx(this,24f)) / 3;
        locationItem = (TextTextItemView) findViewById(R.id.item_location);
        picList = (RecyclerView) findViewById(R.id.mRc_pic);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        picList.setLayoutManager(linearLayoutManager);
        // The cache of 5 covers every item, so scrolled-off thumbnails are kept instead of being
        // rebound.
        picList.setItemViewCacheSize(5);
        // picWidth is already set here, which PicViewHolder needs when the adapter creates
        // holders.
        picAdapter = new PicAdapter();
        picList.setAdapter(picAdapter);
        refreshLocationText();
    }

    public void setupListeners(){
        locationItem.setOnClickListener(this);
        locationItem.setTopLineVisibility(false);
        // The listener is attached after the adapter exists; taps before that are dropped by the
        // null check in bindPic.
        picAdapter.setPicSelectedListener(new OnPicSelectedListener() {
            @Override
            public void onPicSelected(int position) {
                // Choosing the fifth slot clears the highlight (-1) and stores nothing yet; the
                // stored index changes only once a photo is loaded.
                selectedPic = position == 4 ? -1:position;
                picAdapter.notifyDataSetChanged();
                if(position == 4){
                    showPickSheet();
                }else{
                    ImageUtil.setHomeSettingIndex(position);
                    // Event 416 carries the chosen index to bus subscribers.
                    PermissionEventBus.post(new EventMessage(416,position));
                }
            }
        });
    }


    public void showPickSheet(){
        ActionListSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(ResourceHelper.getString(R.string.txt_homesetting_cancel))
                .setOtherButtonTitles(ResourceHelper.getString(R.string.txt_homesetting_select_photo), ResourceHelper.getString(R.string.txt_homesetting_take_photo))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionListSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(int index) {
                        // Indexes follow the order of setOtherButtonTitles: 0 is the gallery and 1
                        // is the camera.
                        switch (index) {
                            //Select photo
                            case 0:
                                pickFromGallery();
                                break;
                            //take photo from camera
                            case 1:
                                takePhoto();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    public void pickFromGallery() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PHOTO_LOAD);
    }

    public void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
        startActivityForResult(intent, CAMERA_WITH_DATA);
    }

    public void refreshLocationText(){
        // Checks run in a fixed order. GPS off shows the disabled text, missing permission shows
        // the unknown text, and only then is the saved city detail shown, falling back to unknown
        // when it is empty.
        if(!isGpsEnabled()){
            locationItem.setValueText(R.string.txt_homesetting_location_disable);
        }else if(!hasLocationPermission()){
            locationItem.setValueText(R.string.txt_homesetting_location_unknow);
        }else{
            // onActivityResult writes this key after a place is picked.
            String cityDetail = UserPrefs.getPrefs().getString("key_google_map_city_detail","");
            String weather = UserPrefs.getPrefs().getString("key_google_map_weather","");
            if(!TextUtils.isEmpty(cityDetail)){
                locationItem.setValueText(cityDetail);
            }else{
                locationItem.setValueText(R.string.txt_homesetting_location_unknow);
            }
            if(!TextUtils.isEmpty(weather)){
            }
        }
    }


    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-only location counts as disabled here.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean hasLocationPermission() {
        return PermissionUtils.hasPermissions(this, 64);
    }

    public void showEnableGpsDialog(){
        DialogUtils.showMessageWithTwoButtons(mContext, String.format(getString(R.string.get_weather_location_permission)),
                String.format(getString(R.string.cancel)), String.format(getString(R.string.txt_confirm)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Returning from location settings lands in OPEN_GPS, which re-reads
                            // the state into the row.
                            startActivityForResult(intent, OPEN_GPS);
                        }
                    }
                });
    }

    public void requestLocationPermission(){
        String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
        };
        // Runtime requests exist only from Android M onward; on older versions the permission
        // comes from install time, so nothing is asked.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(this,permissions[0]) != PackageManager.PERMISSION_GRANTED){
                // onRequestPermissionsResult does not check request code 1 and reacts to any
                // permission result.
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The row refreshes only when this check passes; otherwise the row text stays as it was.
        if(PermissionUtils.hasPermissions(this, 192)){
            refreshLocationText();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the location row uses this listener. Each tap handles only the first unmet
        // condition (GPS, then Play services, then permission), so after one is resolved the user
        // taps again to reach the picker.
        if(!isGpsEnabled()){
            showEnableGpsDialog();
        }else if(!CydedexApp.getInstance().isGooglePlayAvailable()){
            Toast.makeText(this,R.string.txt_homesetting_map_invalide,Toast.LENGTH_SHORT).show();
        }else if (!hasLocationPermission()){
            requestLocationPermission();
        }else{
            // The picked place comes back under SELECT_LOCATION.
            startActivityForResult(new Intent(mContext,GoogleMapLocationActivity.class),SELECT_LOCATION);
        }
    }


    /**
     * Fixed list of 5 thumbnails.
     */
    class PicAdapter extends RecyclerView.Adapter{

        /**
         * Set once from setupListeners; while it is null, thumbnail taps do nothing.
         */
        private OnPicSelectedListener picSelectedListener;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PicViewHolder holder = (PicViewHolder) viewHolder;
            bindPic(holder,position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            RecyclerView.ViewHolder viewHolder;
            // Every view type takes the default branch, so all items share one holder layout.
            switch (type) {
                default:
                    viewHolder = createPicViewHolder(viewGroup,type);
                    break;
            }
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // Five positions, 0 to 4: four built-in images and the custom-photo slot at 4.
            return 5;
        }

        private void setPicSelectedListener(OnPicSelectedListener picSelectedListener) {
            this.picSelectedListener = picSelectedListener;
        }

        public PicViewHolder createPicViewHolder(ViewGroup parent,int viewType) {
            // Inflated without a parent, so the holder sets the image width itself from picWidth.
            View v = View.inflate(HomeSettingActivity.this, R.layout.item_home_setting_pic, null);
            PicViewHolder picViewHolder = new PicViewHolder(v);
            return picViewHolder;
        }

        /**
         * position is final, so the click listener created on each bind reports the position it
         * was bound for.
         */
        public void bindPic(PicViewHolder viewHolder , final int position){
            switch (position){
                case 0:
                    viewHolder.picImage.setImageResource(R.drawable.bg_home_device);
                    break;
                case 1:
                    viewHolder.picImage.setImageResource(R.drawable.bg_home_setting_1);
                    break;
                case 2:
                    viewHolder.picImage.setImageResource(R.drawable.bg_home_setting_2);
                    break;
                case 3:
                    viewHolder.picImage.setImageResource(R.drawable.bg_home_setting_3);
                    break;
                case 4:
                    viewHolder.picImage.setImageResource(R.drawable.bg_home_setting_4);
                    break;
                case 5:
                    viewHolder.picImage.setImageResource(R.drawable.bg_home_setting_5);
                    break;
            }
            // The accent background and the check mark both follow selectedPic, so
            // notifyDataSetChanged redraws the highlight after each choice.
            viewHolder.picImage.setBackgroundColor(ResourceHelper.getColor(position == selectedPic ?R.color.color_accent: R.color.transparent));
            viewHolder.selectedMark.setVisibility(position == selectedPic ? View.VISIBLE : View.GONE);
            viewHolder.picImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(picSelectedListener != null){
                        picSelectedListener.onPicSelected(position);
                    }
                }
            });
        }
    }

    class PicViewHolder extends RecyclerView.ViewHolder {
        private ImageView  picImage;

        private ImageView selectedMark;
        public PicViewHolder(View itemView) {
            super(itemView);
            picImage = (ImageView) itemView.findViewById(R.id.mPic_scence);
            selectedMark = (ImageView) itemView.findViewById(R.id.mIv_select);
            ViewGroup.LayoutParams params = picImage.getLayoutParams();
            // picWidth must be computed before any holder is created; setupViews does this before
            // setting the adapter.
            params.width = picWidth;
            picImage.setLayoutParams(params);
        }
    }

    interface OnPicSelectedListener {
        void onPicSelected(int position);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PHOTO_LOAD:
                // Any result except cancel is accepted. An exception while reading or scaling the
                // image, including a missing data intent, is swallowed and leaves the background
                // unchanged.
                if (resultCode != Activity.RESULT_CANCELED) {
                    try {
                        Uri uri = data.getData();
                        Bitmap bitmap = ImageUtil.loadScaledBitmap(this, uri);
                        if (bitmap == null) {
                            ResourceHelper.showShortToastRes(R.string.txt_homesetting_failed);
                            return;
                        }
                        Logger.info("picture", "返回图片的宽高     " + bitmap.getWidth() + "    " + bitmap.getHeight());
                        ImageUtil.saveBackground(bitmap);
                        // Index 5 marks a custom background; it matches no thumbnail position, so
                        // none is highlighted next time.
                        ImageUtil.setHomeSettingIndex(5);
                    } catch (Exception e) {
                    }
                }
                break;
            case CAMERA_WITH_DATA:
                // A missing intent returns silently, while an intent without a bitmap shows the
                // failure toast.
                if (null == data) {
                    return;
                }
                // Reads the Bitmap that the camera app returns in the "data" extra.
                Bitmap bt = (Bitmap) data.getParcelableExtra("data");
                if (bt == null) {
                    ResourceHelper.showShortToastRes(R.string.txt_homesetting_failed);
                    return;
                }
                ImageUtil.saveBackground(bt);
                ImageUtil.setHomeSettingIndex(5);
                break;
            case OPEN_GPS:
                // Re-reads the GPS state after the user returns from location settings.
                refreshLocationText();
                break;
            case SELECT_LOCATION:
                if(null == data){
                    return;
                }

                LatLng latLng =(LatLng) data.getParcelableExtra("latlng");
                String city = data.getStringExtra("name");
                String address = data.getStringExtra("address");

                // All three extras must be present, because GoogleMapLocationActivity can return
                // RESULT_OK with none of them.
                if(null != latLng && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(address)){
                    LocationStore locationStore = LocationStore.getInstance();
                    locationStore.saveLocation(latLng);
                    // The address passes through cleanText before it is shown and stored under the
                    // key that refreshLocationText reads.
                    String cityDetail = locationStore.cleanText(address);
                    UserPrefs.putString("key_google_map_city_detail", cityDetail);
                    locationItem.setValueText(cityDetail);

                    // Event 417 carries the new text to subscribers; the handler below applies the
                    // same kind of text to the row.
                    PermissionEventBus.post(new EventMessage(417, cityDetail));
                }
                break;
        }
    }


    @Override
    protected boolean isBindEventBusHere() {
        // Opts this activity in to event bus delivery through onEventComming.
        return true;
    }

    @Override
    protected void onEventComming(EventMessage event) {
        // Event 418 carries a WeatherInfo in obj and event 417 carries a String. The casts rely on
        // posters keeping those types, and other codes are ignored.
        if(event.what == 418){
            WeatherInfo weatherInfo = (WeatherInfo) event.obj;
            LocationStore.getInstance().buildWeatherArgs(weatherInfo);
        } else if (event.what == 417) {
            String cityDetail = (String) event.obj;
            locationItem.setValueText(cityDetail);
        }
    }
}
