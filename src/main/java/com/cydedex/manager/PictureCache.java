/*
 * Writes image files for an id into one cache directory: the original plus two scaled-down JPEG
 * copies, each named from the id and a suffix chosen by a size code. cacheLocalImage loads a local
 * file and, when it already sits in that directory, moves it into place as the original. It then
 * calls saveThumbnails, which writes whichever sizes are missing. A file that already exists is
 * never rewritten.
 */
package com.cydedex.manager;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.cydedex.data.PictureItem;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ImageUrlHelper;

import java.io.File;
import java.util.HashMap;

public class PictureCache {
	
	private static final HashMap<String, PictureItem> memoryCache = new HashMap<String, PictureItem>();
	
	private static String getImageDir(){
		return FileCacheHelper.getDirPath("/camviewer/image/");
	}
	
	/**
	 * Code 0 gives _small, 1 _middle, 2 _big and 3 _orig, and any other value gives _small; for
	 * example, id "p7" with 2 gives "p7_big".
	 */
	private static String buildImageName(String id, int width){
		StringBuilder sb = new StringBuilder(id);
		if(width == 0){
			sb.append("_small");
		} else if (width == 2) {
			sb.append("_big");
		} else if(width == 3){
			sb.append("_orig");
		} else if (width == 1) {
			sb.append("_middle");
		} else {
			sb.append("_small");
		}
		return sb.toString();
	}
	
	public static boolean cacheLocalImage(final String id, final String localPath) {
		File file = new File(localPath);
		// Returns false at once for an empty id or a missing file. Otherwise it returns true
		// before the image has loaded, since the work happens in the success callback.
		if (TextUtils.isEmpty(id) || !file.exists()) {
			return false;
		}
		ImageLoader.loadImage(ImageUrlHelper.toFileUrl(localPath), new SimpleImageLoadingListener() {
			
			@Override
			public void onSuccess(Bitmap bitmap) {
				// Only a file already inside the cache directory is renamed to the _orig name, so
				// saveThumbnails finds it and does not write the original again; files elsewhere
				// stay where they are.
				if (getImageDir().equals(FileCacheHelper.getParentPath(localPath))) {
					File imagefile = new File(getImageDir(),
							buildImageName(id, 3));
					file.renameTo(imagefile);
				}
				PictureCache.saveThumbnails(id, bitmap);
			}
		});
		return true;
	}
	
	public static boolean saveThumbnails(String id, Bitmap bmp){
		if(TextUtils.isEmpty(id) || bmp == null){
			return false;
		}
        String dir = getImageDir();
        String nameOrig = buildImageName(id, 3);
        String pathOrig = dir + nameOrig;
        File origFile = new File(pathOrig);
        // Each size is written only when its file is absent, so a new image under the same id
        // keeps the old files.
        if(!origFile.exists()){
        	TextUtil.saveBitmap(pathOrig, bmp, Bitmap.CompressFormat.JPEG);
        }    
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        float ratio = ((float)width)/height;
        
        String nameSmall = buildImageName(id, 0);
		String pathSmall = dir + nameSmall;
		File smallFile = new File(pathSmall);
		if (!smallFile.exists()) {
			// Fits the image within 320 by 180. A landscape image wider than 320 is scaled to
			// width 320; otherwise an image taller than 180 is scaled to height 180, and smaller
			// images keep their size. Example: 1280x640 has ratio 2.0 and gives 320x160, while
			// 600x1200 has ratio 0.5 and gives 90x180.
			int tWidth = 320;
			int tHeight = 180;
			if (height < width) {
				if (tWidth < width) {
					tWidth = 320;
					tHeight = (int) (tWidth / ratio);
				} else {
					tWidth = width;
					tHeight = height;
				}
			} else {
				if (tHeight < height) {
					tHeight = 180;
					tWidth = (int) (tHeight * ratio);
				} else {
					tWidth = width;
					tHeight = height;
				}
			}
			Bitmap temp = TextUtil.scaleBitmap(bmp, tWidth, tHeight);
			TextUtil.saveBitmap(pathSmall, temp, Bitmap.CompressFormat.JPEG);
		}
		
        String nameBig = buildImageName(id, 2);
		String pathBig = dir + nameBig;
		File bigFile = new File(pathBig);
		if (!bigFile.exists()) {
			// Same rules with a 640 by 360 bound, so 1280x640 gives 640x320 and 600x1200 gives
			// 180x360.
			int tWidth = 640;
			int tHeight = 360;
			if (height < width) {
				if (tWidth < width) {
					tWidth = 640;
					tHeight = (int) (tWidth / ratio);
				} else {
					tWidth = width;
					tHeight = height;
				}
			} else {
				if (tHeight < height) {
					tHeight = 360;
					tWidth = (int) (tHeight * ratio);
				} else {
					tWidth = width;
					tHeight = height;
				}
			}
			Bitmap temp = TextUtil.scaleBitmap(bmp, tWidth, tHeight);
			TextUtil.saveBitmap(pathBig, temp, Bitmap.CompressFormat.JPEG);
		}
		return true;
	}

}
