/*
 * Shows the unregistered face groups from the FaceSearchResult passed in the "data" extra as a
 * three-column grid of square cells, each showing up to three of the group's face images. Tapping
 * a cell opens FaceSelectActivity with the same result and that cell's position. A menu action
 * with id 3 works only when the recognition count is non-zero: after confirmation it collects the
 * face ids of every group and sends them to FaceApi.deleteFace, then posts event 409 and closes on
 * success. The screen also closes when event 408 arrives on the event bus, which
 * FaceDectectTagActivity posts after a person is registered.
 */
package com.cydedex.facedetect.register;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.FaceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.FaceSearchResult;
import com.cydedex.data.FaceSearchResult.FaceSearchData.UnregisteredFace;

import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.result.ErrorCodes;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.ImageUrlHelper;

import java.util.List;

import org.json.JSONArray;

public class FaceDectectAddActivity extends BaseActivity {
    private Dialog progressDialog;

    private RecyclerView recyclerView;
    private FaceAdapter adapter;
    /**
     * Set once in initViews from the intent extra; the adapter, the click forwarding and
     * deleteAllFaces all read it and assume both it and its getData() are present.
     */
    private FaceSearchResult faceData;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.activity_facedetect_add);
        setTitle(R.string.txt_face_recognition_register);
        // The extra must hold a FaceSearchResult, or this cast throws.
        faceData = (FaceSearchResult) getIntent().getSerializableExtra("data");

        recyclerView = (RecyclerView) findViewById(R.id.mRc_Face);
        // Three columns, matching the screen-width-divided-by-three cell size applied in
        // onBindViewHolder.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter keeps this same list, so the grid and deleteAllFaces work on the same
        // groups.
        adapter = new FaceAdapter(faceData.getData().getNoregfacemember());

        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(FaceDectectAddActivity.this, FaceSelectActivity.class);
                // The whole result goes along with the position so the next screen can index the
                // same unregistered list.
                intent.putExtra("data", faceData);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Removing id 3 before adding it keeps repeated calls from stacking duplicate items.
        menu.removeItem(3);
        menu.add(0, 3, 0, getString(R.string.txt_face_recognition_clear)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a recognition count of 0, the clear item falls through to the superclass and no
        // dialog is shown.
        if (faceData.getData().getRecognitionnum() != 0 && item.getItemId() == 3){
            DialogUtils.showResConfirm(this, R.string.dlg_face_recognition_clear, R.string.cancel, R.string.txt_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button deletes; the other button just closes the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        deleteAllFaces();
                    }
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void deleteAllFaces(){
        // The non-cancelable loading dialog stays up until the callback dismisses it, on success
        // or failure.
        progressDialog = DialogUtils.showLoadingDialog(this);
        progressDialog.setCancelable(false);

        JSONArray idsJsonArray = new JSONArray();

        // Flattens the ids of every group into one array; for example, groups with ids [a, b] and
        // [c] send ["a","b","c"] as a JSON string.
        for (UnregisteredFace data : faceData.getData().getNoregfacemember()){
            for (String id : data.getFace_id()){
                idsJsonArray.put(id);
            }
        }

        FaceApi.deleteFace(idsJsonArray.toString(), new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int statusCode) {
                progressDialog.dismiss();
                if (ErrorCodes.isSuccessCode(statusCode)){
                    showToast(getString(R.string.tip_operation_success));
                    PermissionEventBus.post(new EventMessage(409));
                    finish();
                }else{
                    // On failure the screen stays open with the data unchanged, so the user can
                    // try again.
                    showToast(ErrorCodes.getErrorMessage(statusCode));
                }
            }
        });

    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage eventMessage) {
        super.onEventComming(eventMessage);

        // Event 408 means a group was registered in FaceDectectTagActivity, so this list is
        // closed.
        if (eventMessage.what == 408){
            finish();
        }
    }

    public interface OnItemClickListener{
        public void onItemClick(int position);
    }

    /**
     * Maps each unregistered group to one grid cell; the group's face URL count picks one of three
     * holder layouts.
     */
    class FaceAdapter extends RecyclerView.Adapter {

        private List<UnregisteredFace> faces;

        private OnItemClickListener listener;

        public FaceAdapter(List<UnregisteredFace> faces){
            this.faces = faces;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the URL count capped at 3; for example, 1 URL gives 1, 2 give 2,
            // and 5 give 3.
            int count = faces.get(position).getFace_url().size();
            return count < 3 ? count : 3;
        }

        @Override
        public int getItemCount() {
            return faces.size();
        }

        public void setOnItemClickListener(OnItemClickListener listener){
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Type 1 uses the type0 layout, type 2 the type1 layout, and every other value the
            // type2 layout with three images.
            return  viewType == 1 ? new OnePhotoHolder(View.inflate(FaceDectectAddActivity.this, R.layout.item_face_dectecd_type0, null))
                    : viewType == 2 ? new TwoPhotoHolder(View.inflate(FaceDectectAddActivity.this, R.layout.item_face_dectecd_type1, null))
                    : new ThreePhotoHolder(View.inflate(FaceDectectAddActivity.this, R.layout.item_face_dectecd_type2, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            // The click listener is attached on every bind, so a reused view reports the position
            // it now shows; setOnItemClickListener must be called before any click.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(position);
                }
            });

            int type = getItemViewType(position);
            // Integer division of the screen width gives each square cell's side; for example,
            // 1080 px gives 360 px.
            int w = DisplayUtils.getScreenWidth(FaceDectectAddActivity.this)/3;

            if (type == 1){
                OnePhotoHolder holder = (OnePhotoHolder) viewHolder;
                ViewGroup.LayoutParams lp = holder.rootLayout.getLayoutParams();
                lp.width = w;
                lp.height = w;
                holder.rootLayout.setLayoutParams(lp);
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(faces.get(position).getFace_url().get(0)), holder.faceImage0);
            }else if (type == 2){
                TwoPhotoHolder holder = (TwoPhotoHolder) viewHolder;
                ViewGroup.LayoutParams lp = holder.rootLayout.getLayoutParams();
                lp.width = w;
                lp.height = w;
                holder.rootLayout.setLayoutParams(lp);
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(faces.get(position).getFace_url().get(0)), holder.faceImage0);
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(faces.get(position).getFace_url().get(1)), holder.faceImage1);
            }else {
                ThreePhotoHolder holder = (ThreePhotoHolder) viewHolder;
                ViewGroup.LayoutParams lp = holder.rootLayout.getLayoutParams();
                lp.width = w;
                lp.height = w;
                holder.rootLayout.setLayoutParams(lp);
                // Only the first three URLs are shown even when a group has more.
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(faces.get(position).getFace_url().get(0)), holder.faceImage0);
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(faces.get(position).getFace_url().get(1)), holder.faceImage1);
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(faces.get(position).getFace_url().get(2)), holder.faceImage2);
            }
        }
    }

    /**
     * Each holder looks up the root layout and image views by id, so its layout must contain those
     * ids.
     */
    class OnePhotoHolder extends RecyclerView.ViewHolder{

        private SimpleDraweeView faceImage0;

        private RelativeLayout rootLayout;

        public OnePhotoHolder(View view){
            super(view);
            rootLayout = (RelativeLayout) view.findViewById(R.id.root);
            faceImage0 = (SimpleDraweeView) view.findViewById(R.id.mIv0);
        }

    }

    class TwoPhotoHolder extends RecyclerView.ViewHolder{

        private SimpleDraweeView faceImage0;
        private SimpleDraweeView faceImage1;

        private RelativeLayout rootLayout;

        public TwoPhotoHolder(View view){
            super(view);
            rootLayout = (RelativeLayout) view.findViewById(R.id.root);
            faceImage0 = (SimpleDraweeView) view.findViewById(R.id.mIv0);
            faceImage1 = (SimpleDraweeView) view.findViewById(R.id.mIv1);
        }

    }

    class ThreePhotoHolder extends RecyclerView.ViewHolder{

        private SimpleDraweeView faceImage0;
        private SimpleDraweeView faceImage1;
        private SimpleDraweeView faceImage2;

        private RelativeLayout rootLayout;

        public ThreePhotoHolder(View view){
            super(view);
            rootLayout = (RelativeLayout) view.findViewById(R.id.root);
            faceImage0 = (SimpleDraweeView) view.findViewById(R.id.mIv0);
            faceImage1 = (SimpleDraweeView) view.findViewById(R.id.mIv1);
            faceImage2 = (SimpleDraweeView) view.findViewById(R.id.mIv2);
        }

    }

}
