/*
 * Shows a full-height bottom sheet where the user picks background music, either from a list
 * fetched from the server or from the system media picker, and hands the chosen file path to
 * OnMusicSelectedListener. onCreateView builds the views, requests the server list and creates one
 * MediaPlayer that all rows share for previews; onDestroyView stops and releases that player.
 * Tapping a row selects it, redraws the list so only that row shows its use button, and streams a
 * preview. The use button reuses a cached mp3 or downloads it, and the download callback then
 * reports the path. The local tab and the choose button both launch a picker with request code
 * 100, and onActivityResult turns its result into a file path.
 */
package com.cydedex.ui.media.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.MusicApi;
import com.cydedex.data.MusicItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.result.FileDownloader;
import com.cydedex.support.util.FileCacheHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Summary: 添加MV音乐所用的一个BottomSheet</p>
 * <p/>
 * <p>Detailed Description: 音乐列表可以上下滚动</p>
 */
public class AddMusicDialog extends BottomSheetDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Written by newInstance into a static field, so all instances share it and the most recent
     * newInstance call decides its value.
     */
    private static String tag;

    /**
     * Assigned only inside the Runnable that onStart posts, so it stays null until the first
     * layout pass after the sheet starts.
     */
    private BottomSheetBehavior behavior;

    /**
     * Receives the final file path. Each call site checks it for null. On the use-button and
     * download paths, the sheet is dismissed only when a listener is set.
     */
    private OnMusicSelectedListener listener;

    private ImageView closeButton;

    private ImageView doneButton;

    private RadioGroup titleGroup;

    private ListView musicList;

    private LinearLayout cmLayout;

    private LinearLayout localLayout;

    private Button chooseButton;

    private MusicAdapter adapter;

    private List<MusicItem> musicItems = new ArrayList<MusicItem>();

    /**
     * Cache directory set in onCreateView. Track files are named by plain string concatenation
     * with the item name, and isInsideDir rejects any result that resolves outside this directory.
     */
    private String downloadDir;

    /**
     * A value of -1 means no row is selected. Row taps set it, and getView compares it with each
     * position so that only one row shows its use button.
     */
    private int selectedPosition = -1;

    /**
     * A single preview player shared by every row. It is reset before each new source and released
     * in onDestroyView.
     */
    private MediaPlayer mediaPlayer;

    public interface OnMusicSelectedListener {

        void onMusicSelected(String path);
    }

    public void setOnMusicSelectedListener(OnMusicSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The returned fragment carries no arguments. The tag goes only into the static field.
     */
    public static AddMusicDialog newInstance(String tag) {
        AddMusicDialog dialog = new AddMusicDialog();
        AddMusicDialog.tag = tag;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_music, container, false);

        cmLayout = (LinearLayout) view.findViewById(R.id.ll_cm);
        localLayout = (LinearLayout) view.findViewById(R.id.ll_local);

        closeButton = (ImageView) view.findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);

        doneButton = (ImageView) view.findViewById(R.id.iv_done);
        doneButton.setOnClickListener(this);

        titleGroup = (RadioGroup) view.findViewById(R.id.rg_title);
        titleGroup.setOnCheckedChangeListener(this);
        // The listener is attached before this call, so a change of selection here runs
        // onCheckedChanged, which shows cmLayout and hides localLayout.
        titleGroup.check(R.id.rb_cm);

        musicList = (ListView) view.findViewById(R.id.lv);
        adapter = new MusicAdapter();
        musicList.setAdapter(adapter);

        chooseButton = (Button) view.findViewById(R.id.bt_choose_music);
        chooseButton.setOnClickListener(this);

        //music cache dir
        downloadDir = FileCacheHelper.getDirPath("/funlux/photo/");

        //获取服务器上的音乐列表
        MusicApi.getMusicList("music", new MusicApi.MusicListListener() {
            @Override
            public void onResult(int ret, List<MusicItem> musicItems) {
                // The received list replaces the adapter's list by reference. Its parameter name
                // shadows the outer musicItems field, and ret is not consulted before the list is
                // shown.
                adapter.setMusicItems(musicItems);
                adapter.notifyDataSetChanged();
            }
        });

        mediaPlayer = new MediaPlayer();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, and onCreate comes before dialog
        // creation in the fragment lifecycle.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        // Back presses and outside touches no longer dismiss the sheet. It closes only through the
        // close or done buttons or after a selection.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

            // Makes the bottom sheet container fill its parent's full height instead of wrapping
            // its content.
            bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        final View contentView = getView();
        // Posted so it runs after layout, when the content view has a parent and a measured
        // height. Setting the peek height to that full height makes the collapsed state show all
        // of the content.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                final View parent = (View) contentView.getParent();
                final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) (parent).getLayoutParams();
                // The BottomSheetBehavior is attached to the parent's CoordinatorLayout params,
                // not to the content view itself.
                behavior = (BottomSheetBehavior) params.getBehavior();

                behavior.setPeekHeight( contentView.getMeasuredHeight() );
                parent.setBackgroundColor(Color.TRANSPARENT);

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log("-----onDestroyView----");

        // The player is created in onCreateView, so once the view is destroyed it is stopped and
        // released here.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            // Done only dismisses the sheet. It does not report the selected row.
            case R.id.iv_done:
                dismiss();
                break;
            case R.id.bt_choose_music:
                // Opens the same picker as the local tab: ACTION_PICK on the external audio
                // collection, with audio and video MIME types. Request code 100 routes the result
                // to onActivityResult.
                String[] mimeTypes = {"audio/*", "video/*"};
                Intent chooseIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                chooseIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                startActivityForResult(chooseIntent, 100);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_CANCELED is filtered out. Any other result code goes on to read the returned
        // data.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 100:
                if (data == null || data.getData() == null) {
                    return;
                } else {
                    Uri uri = data.getData();
                    Logger.log(" audio path:" + uri.getPath());
                    String[] fileNames = {MediaStore.Audio.AudioColumns.DATA};
                    // Asks the provider for the DATA column, which holds the file-system path of
                    // the picked media item.
                    Cursor cursor = getContext().getContentResolver().query(uri, fileNames, null, null, null);
                    if (cursor != null) {
                        // If the cursor is empty, or the provider does not expose the DATA column,
                        // the cursor is closed and the method returns.
                        if (!cursor.moveToFirst() || cursor.getColumnIndex(fileNames[0]) < 0) {
                            cursor.close();
                            return;
                        }
                        int columnIndex = cursor.getColumnIndex(fileNames[0]);
                        String path = cursor.getString(columnIndex);
                        Logger.log("filePath:" + path);
                        cursor.close();

                        if (listener != null) {
                            listener.onMusicSelected(path);
                        }
                        // The sheet is dismissed only when the query returned a row with the data
                        // column. Otherwise nothing happens and the sheet stays open.
                        dismiss();
                    }
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        switch (checkedId) {
            case R.id.rb_cm:
                cmLayout.setVisibility(View.VISIBLE);
                localLayout.setVisibility(View.GONE);
                break;
            // Choosing the local tab does not swap the layouts. It only opens the picker, so
            // whatever layout was visible stays visible.
            case R.id.rb_loc:
                String[] mimeTypes = {"audio/*", "video/*"};
                Intent chooseIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                chooseIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                startActivityForResult(chooseIntent, 100);
                break;
        }
    }

    /**
     * Binds server music items to rows. Its click handlers reach the outer fragment's
     * selectedPosition, mediaPlayer, listener and downloadDir.
     */
    private class MusicAdapter extends BaseAdapter {

        private List<MusicItem> musicItems = new ArrayList<MusicItem>();

        public void setMusicItems(List<MusicItem> musicItems) {
            this.musicItems = musicItems;
        }

        @Override
        public int getCount() {
            return musicItems.size();
        }

        @Override
        public Object getItem(int position) {
            return musicItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // ViewHolder pattern: a new row is inflated and its child views are cached in the tag,
            // and a recycled row reuses the cached views.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_video_edit_music, null);
                holder = new ViewHolder();
                holder.container = (LinearLayout) convertView.findViewById(R.id.ll);
                holder.coverView = (SimpleDraweeView) convertView.findViewById(R.id.iv_pic);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_music_name);
                holder.useView = (TextView) convertView.findViewById(R.id.tv_use);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(musicItems.get(position).name);
            holder.timeView.setText(TimeUtil.formatMinutesHm(musicItems.get(position).time_duration));
            ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(musicItems.get(position).photo), holder.coverView);
            Logger.log(" photo url:" + musicItems.get(position).photo + "  mp3:" + musicItems.get(position).music);

            // Handlers are set again on every bind, so a recycled row always captures the position
            // it is currently showing.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log("------ll onclick------");
                    selectedPosition = position;
                    // Redrawing the list moves the visible use button to the newly tapped row.
                    MusicAdapter.this.notifyDataSetChanged();
                    if (mediaPlayer != null) {
                        try {
                            // reset returns the player to its idle state, which setDataSource
                            // requires, and drops any preview already playing.
                            mediaPlayer.reset();
                            // The track URL is built with the same helper that builds the cover
                            // URL, from the item's music field.
                            String url = ImageUrlHelper.getImageUrl(musicItems.get(position).music);
                            Logger.log("url:" + url);
                            mediaPlayer.setDataSource(url);
                            // Preparation runs asynchronously, and playback starts in the prepared
                            // listener instead of here.
                            mediaPlayer.prepareAsync();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    Logger.log("---mplayer.start---");
                                    mediaPlayer.start();
                                }
                            });
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    Logger.log("---mplayer.stop---");
                                    mediaPlayer.stop();
                                }
                            });
                        } catch (IOException e) {
                            // An IOException from setDataSource is only printed. The row stays
                            // selected and nothing plays.
                            e.printStackTrace();
                        }
                    }
                }
            });

            holder.useView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log("------ll onclick------");
                    // For example, a downloadDir of /c/music/ and a name of Song give
                    // /c/music/Song.mp3. A name such as ../x resolves outside the directory and is
                    // refused on the next line.
                    String path = downloadDir + musicItems.get(position).name + ".mp3";
                    File file = new File(path);
                    if (!isInsideDir(file, downloadDir)) {
                        return;
                    }
                    // A file left by an earlier download is reused without fetching it again.
                    if (file.exists()) {
                        if (listener != null) {
                            listener.onMusicSelected(file.getAbsolutePath());
                            dismiss();
                        }
                    } else {
                        ResourceHelper.showCenteredToast(getText(R.string.ve_download_music));
                        // The outcome arrives in downloadListener.onComplete, which reports the
                        // path or shows a failure toast.
                        FileDownloader.download(ImageUrlHelper.getImageUrl(musicItems.get(position).music), path, downloadListener);
                    }
                }
            });

            // Visibility is set on every bind so that a recycled row never keeps the use button
            // from a previous position.
            if (selectedPosition == position) {
                holder.useView.setVisibility(View.VISIBLE);
            } else {
                holder.useView.setVisibility(View.GONE);
            }
            return convertView;
        }


        class ViewHolder {
            public LinearLayout container;
            public SimpleDraweeView coverView;
            public TextView nameView;
            public TextView useView;
            public TextView timeView;
            public ProgressBar progressBar;
        }
    }


    /**
     * Canonical paths resolve ".." segments and symlinks before the prefix test. A separator is
     * appended to the base, so /c/music does not match /c/musicx/a.mp3. An IOException while
     * resolving a path yields false.
     */
    private boolean isInsideDir(File file, String dir) {
        try {
            String base = new File(dir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One callback shared by every download started from the use buttons.
     */
    private FileDownloader.ProgressCallback downloadListener = new FileDownloader.ProgressCallback() {
        @Override
        public void onProgress(long totalSize, long loadSize) {
            Logger.log(" totalSize:" + totalSize + "   loadSize:" + loadSize);
        }

        @Override
        public void onComplete(int result, File file) {
            Logger.log(" result:" + result + "   file:" + file.getAbsolutePath());
            // On success, the downloaded file's path is reported and the sheet is dismissed, but
            // only when a listener is set. Otherwise a toast names the file that failed.
            if (ErrorCodes.isSuccessCode(result)) {
                if (listener != null) {
                    listener.onMusicSelected(file.getAbsolutePath());
                    dismiss();
                }
            } else {
                ResourceHelper.showCenteredToast("Download music " + file.getName() + " fail\n");
            }

        }
    };

    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Any drag is pushed back to the collapsed state, which with the full peek height
            // keeps the sheet fixed in place.
            if(newState == BottomSheetBehavior.STATE_DRAGGING){
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };

}
