/*
 * Lets the user crop an image file and returns the result through the event bus instead of a
 * result code. newInstance stores the source path in the arguments, onCreate reads it back, and
 * initViews decodes it into the crop view. The right toolbar action saves the crop as a PNG, posts
 * event 24 with its path and goes back; the left action goes back without posting.
 */
package com.cydedex.ui.settings.userinfos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.CustomToolbarFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.PermissionEventBus;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.widget.cropper.CropImageView;

public class ImageCropFragment extends CustomToolbarFragment
{
    private CropImageView cropView;
    private String imagePath;

    /**
     * Keeping the path in the arguments lets it survive when the framework re-creates the
     * fragment.
     */
    public static ImageCropFragment newInstance(String imagePath)
    {
        ImageCropFragment fragment = new ImageCropFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_IMAGE_URL, imagePath);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A public no-argument constructor lets the framework re-create the fragment, and the
     * arguments then supply the path.
     */
    public ImageCropFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        imagePath = getStringArg(EXTRA_IMAGE_URL);
    }

    @Override
    protected void initViews()
    {
        cropView = (CropImageView) findView(R.id.civ_1);

        // BitmapFactory.decodeFile returns null when the file cannot be decoded.
        Bitmap bmp = BitmapFactory.decodeFile(imagePath);
        cropView.setImageBitmap(bmp);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        setTitleRes(R.string.image_crop_title);
    }

    private String saveCroppedImage()
    {
        Bitmap croppedBmp = cropView.getCroppedImage();
        // FileCacheHelper builds the output path from the source path with a "png" extension.
        String path = FileCacheHelper.getImagePathWithExt(imagePath, "png");
        FileCacheHelper.saveBitmap(croppedBmp, path);
        return path;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent)
    {
        return inflater.inflate(R.layout.fragment_image_copper, null);
    }
    @Override
    protected void onLeftClick()
    {
        goBack();
    }

    @Override
    protected void onRightClick()
    {
        // event 24 carries the path of the cropped image
        EventMessage ev = new EventMessage();
        ev.what = 24;
        // The file is written before the event is posted, so the receiver's exists and length
        // checks see it.
        ev.obj = saveCroppedImage();
        PermissionEventBus.post(ev);

        goBack();
    }

    private static final String EXTRA_IMAGE_URL = "extra_image_url";
}
