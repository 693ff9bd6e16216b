/*
 * Runs a bottom-sheet editor in which the user types text, picks a palette color, its alpha and a
 * font, and sees the result in a draggable preview box. The edit field's watcher copies text into
 * the preview. The grid adapters and the alpha slider write the shared fields selectedColorIndex,
 * selectedColor and selectedFontIndex and restyle the preview. On done, onClick reads those fields
 * back, renders the text into a PNG in the app cache and passes its path and the box centre to the
 * listener. The title radio group picks which of four panels shows below the preview.
 */
package com.cydedex.ui.media.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.SeekBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The fragment is its own listener for both events: onClick serves the close and done buttons, and
 * onCheckedChanged serves the title radio group.
 */
public class TextEditDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private EditText textEdit;
    private ImageView closeButton;
    private ImageView doneButton;
    private DragView dragView;

    //底部栏布局
    private LinearLayout editLayout;
    private LinearLayout fontLayout;
    private LinearLayout colorLayout;
    private LinearLayout strokeLayout;
    private GridView colorGrid;
    private GridView strokeGrid;
    private GridView fontGrid;
    /**
     * Holds -1 while no swatch has been picked; the alpha slider ignores changes while it is -1.
     */
    private int selectedColorIndex = -1;
    /**
     * The color used for the saved bitmap; it starts as 0xFFFFFFFF and is overwritten by swatch
     * taps and by the alpha slider.
     */
    private int selectedColor = 0xFFFFFFFF; //用于最终适用的颜色
    /**
     * Packed ARGB ints shared by both color grids; the nine entries set each grid's item count and
     * must line up with the nine cases in applyColorBackground.
     */
    private int colors[] = {-95691, -3281, -16732131, -16663309, -10202971, -64652, -39567, -14342875, -6579301};

    private RadioGroup titleRadioGroup;
    private TextMoveScaleRotateLayout moveScaleRotateLayout;
    private BottomSheetBehavior bottomSheetBehavior;
    private InputMethodManager inputMethodManager;
    private OnTextAddedListener listener;
    private SeekBarView colorSeekBar;
    private SeekBarView strokeSeekBar;

    private static String initialText;

    public static interface OnTextAddedListener {

        /**
         * Receives the cache path of the saved PNG and the centre of the text box in its parent's
         * coordinates.
         */
        void onTextAdded(String path, int w, int h);
    }

    /**
     * 事件的监听者
     * @param listener
     */
    public void setListener(OnTextAddedListener listener) {
        this.listener = listener;
    }

    public TextEditDialogFragment() {
    }

    public static TextEditDialogFragment newInstance(String text) {
        TextEditDialogFragment fragment = new TextEditDialogFragment();
        // Stores the text in a static field rather than in the fragment's arguments, so every
        // instance sees the last value passed in.
        initialText = text;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_add_text, container, false);

        textEdit = (EditText) contentView.findViewById(R.id.etText);
        // textWatcher is a field initializer, so it is already assigned here even though it is
        // declared further down the class.
        textEdit.addTextChangedListener(textWatcher);
        // focus and open soft keyboard edit text
        textEdit.setFocusable(true);
        textEdit.setFocusableInTouchMode(true);
        // Focus puts typing into the field; the keyboard itself is toggled in by onCheckedChanged
        // when the edit tab is checked below.
        textEdit.requestFocus();
        //输入法弹出时调整布局大小
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        closeButton = (ImageView) contentView.findViewById(R.id.iv_close);
        doneButton = (ImageView) contentView.findViewById(R.id.iv_done);

        //各个布局
        editLayout = (LinearLayout) contentView.findViewById(R.id.ll_edit);
        fontLayout = (LinearLayout) contentView.findViewById(R.id.ll_font);
        colorLayout = (LinearLayout) contentView.findViewById(R.id.ll_color);
        strokeLayout = (LinearLayout) contentView.findViewById(R.id.ll_stroker);

        // GridView
        colorGrid = (GridView) contentView.findViewById(R.id.gv_color);
        // Both grids show the same palette, and a swatch tap in either one sets the fill color
        // through the shared selection fields.
        colorGrid.setAdapter(new ColorListAdapter(getContext(),0));
        strokeGrid = (GridView) contentView.findViewById(R.id.gv_stroker);
        strokeGrid.setAdapter(new ColorListAdapter(getContext(),1));
        fontGrid = (GridView) contentView.findViewById(R.id.gv_font);
        fontGrid.setAdapter(new FontListAdapter(getContext()));

        //拖动布局
        dragView = (DragView) contentView.findViewById(R.id.dragview);

        int screenWidth = DisplayUtils.getScreenWidth(getContext());
        // The vertical extent is a fixed 260 dp converted to pixels, not the screen height.
        int screenHeight = DisplayUtils.dpToPx(getContext(), 260);
        // Centres a box 300 pixels wide and 250 high on those extents: with a width of 1080 and
        // 780 pixels for 260 dp, x runs 390 to 690 and y runs 265 to 515.
        dragView.addTextLayout(R.layout.my_self_view, screenWidth/2-150, screenHeight/2-125, screenWidth/2+150, screenHeight/2+125,false,false,"  ");
        moveScaleRotateLayout = (TextMoveScaleRotateLayout)contentView.findViewById(R.id.tmsrl);

        //设置颜色
        colorSeekBar = (SeekBarView) contentView.findViewById(R.id.sb_color);
        strokeSeekBar = (SeekBarView) contentView.findViewById(R.id.sb_stroker);
        // The alpha slider spans 0 to 0xff, exactly one byte.
        colorSeekBar.setMaxValue(0xff);
        strokeSeekBar.setMaxValue(200);
        colorSeekBar.setOnValueChangedListener(new SeekBarView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                // With no swatch chosen there is no base RGB, so moving the slider changes
                // nothing.
                if (selectedColorIndex != -1) {
                    // Keeps the swatch's RGB and replaces its top byte with the slider value; for
                    // example, value 0x80 on an RGB of 0x112233 gives 0x80112233.
                    int color = value<<24|(colors[selectedColorIndex]&0x00ffffff);
                    Logger.debug("", "sb_color value:"+value+"  color:"+Integer.toHexString(color));
                    dragView.getmTextView().setTextColor(color);
                    selectedColor = color;
                }
            }
        });
        strokeSeekBar.setOnValueChangedListener(new SeekBarView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                Logger.debug("", "sb_stroke value:"+value);
            }
        });

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        titleRadioGroup = (RadioGroup) contentView.findViewById(R.id.rg_title);
        titleRadioGroup.setOnCheckedChangeListener(this);
        // The listener is already set, so this check fires onCheckedChanged, which shows the edit
        // panel and toggles the keyboard when the sheet opens.
        titleRadioGroup.check(R.id.rb_edit);//默认显示编辑效果

        closeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which happens after onCreate.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        // Back presses and outside taps do not close the sheet; only the close and done buttons
        // call dismiss.
        setCancelable(false);

    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each case shows exactly one of the four panels and hides the others; an unknown id
        // leaves every panel as it was.
        switch (checkedId) {
            case R.id.rb_edit:
                Logger.debug("--rb_edit--");

                editLayout.setVisibility(View.VISIBLE);
                fontLayout.setVisibility(View.GONE);
                colorLayout.setVisibility(View.GONE);
                strokeLayout.setVisibility(View.GONE);
                // toggleSoftInput flips the keyboard state, so checking the edit tab shows the
                // keyboard when it is hidden and hides it when it is shown.
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//重复点击会产生开关效果的
                break;
            case R.id.rb_font:
                editLayout.setVisibility(View.GONE);
                fontLayout.setVisibility(View.VISIBLE);
                colorLayout.setVisibility(View.GONE);
                strokeLayout.setVisibility(View.GONE);
                // The font, color and stroke tabs hide the keyboard so it does not cover their
                // panel.
                inputMethodManager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
               break;
            case R.id.rb_color:
                editLayout.setVisibility(View.GONE);
                fontLayout.setVisibility(View.GONE);
                colorLayout.setVisibility(View.VISIBLE);
                strokeLayout.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
               break;
            case R.id.rb_stroke:
                editLayout.setVisibility(View.GONE);
                fontLayout.setVisibility(View.GONE);
                colorLayout.setVisibility(View.GONE);
                strokeLayout.setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
               break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.iv_done:
                // Empty or whitespace-only input skips the whole branch, so nothing is saved and
                // the sheet stays open.
                String enteredText = textEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(enteredText)) {
                    //canvas直接绘画出来
                    float textSize = dragView.getmTextView().getTextSize();
                    // selectedFontIndex stays -1 until a font is tapped, and loadTypeface returns
                    // null for that value.
                    Typeface typeface = loadTypeface(selectedFontIndex);
                    Bitmap textBitmap = createTextBitmap(enteredText,textSize,this.selectedColor,typeface);

                    //app cache目录
                    String tempPath = getContext().getCacheDir()+File.separator+generateFileName()+".png";

                    Logger.debug("--getCacheDir:"+getContext().getCacheDir());
                    // Any failure while writing is printed inside saveBitmap, and the path is
                    // still reported to the listener afterwards.
                    saveBitmap(textBitmap,tempPath);

                    // Only the first move layout is read, and its left and top are relative to its
                    // parent.
                    MoveLayout moveLayout = dragView.getmMoveLayoutList().get(0);
                    int w =0;
                    int h =0;
                    // w and h stay 0 if index 0 holds null.
                    if (moveLayout!=null){
                        // Gives the centre x; for example, left 390 and width 300 give w = 540,
                        // and h comes from top and height the same way.
                        w=moveLayout.getLeft()+moveLayout.getWidth()/2;
                        h=moveLayout.getTop()+moveLayout.getHeight()/2;//左右顶底是相对于父容器的
                    }

                    Logger.debug("VideoEditActivity", "textsize:"+textSize+"  color:"+"0x"+Integer.toHexString(selectedColor)+" w:"+w+" h:"+h);
                    if(listener!=null&&!TextUtils.isEmpty(tempPath)){
                        listener.onTextAdded(tempPath,w,h);
                    }
                    // Dismisses only after a save, through the overriding dismiss that hides the
                    // keyboard first.
                    dismiss();
                }
                break;
        }
    }

    private String generateFileName(){
        /**
         * 生成以当前时间和毫秒时间戳为名称的文件名
         *
         * @return 文件名
         */
        StringBuilder sb = new StringBuilder();
        Calendar calendar = new GregorianCalendar();
        // Produces a 14-digit local timestamp followed by the epoch milliseconds, so two names
        // made in the same second still differ in the millisecond part.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        sb.append(dateFormat.format(calendar.getTime())).append(System.currentTimeMillis());
        return sb.toString();
    }

    private void saveBitmap(Bitmap bitmap, String tempPath){
        try
        {
            File file = new File(tempPath);
            FileOutputStream   out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect, and the alpha channel
            // is kept.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            final View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the sheet container fills the dialog
            // window.
            params.height = -1;
        }
        View contentView = getView();
        // Posted so it runs after layout, when the content has a measured height and its parent
        // carries CoordinatorLayout params.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                View view = (View) contentView.getParent();
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) (view).getLayoutParams();
                CoordinatorLayout.Behavior behavior = params.getBehavior();
                bottomSheetBehavior = (BottomSheetBehavior) behavior;
                // A peek height equal to the whole content height shows the full sheet even in the
                // collapsed state.
                bottomSheetBehavior.setPeekHeight(contentView.getMeasuredHeight());
                // Makes the sheet container behind the content transparent.
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        });
    }


    /**
     * Renders the text with a StaticLayout whose width is the string measured as a single line,
     * then draws it into an ARGB_8888 bitmap sized to the layout plus padding, using a line
     * spacing multiplier of 1.3.
     */
    private Bitmap createTextBitmap(String text, float textSize, int textColor, Typeface typeface) {

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(textColor);
        //消除锯齿
        textPaint.setAntiAlias(true);

        float scale = ResourceHelper.getAppResources().getDisplayMetrics().scaledDensity;
        // Draws at 1.5 times the given pixel size, so a 40-pixel preview gives 60-pixel text in
        // the bitmap.
        textPaint.setTextSize(1.5f*textSize);

        textPaint.setTypeface(typeface);
        //计算text文本的长度
        int textLength = (int)textPaint.measureText(text);
        //创建StaticLayout，宽度为文本长度
        StaticLayout staticLayout = new StaticLayout(text, textPaint, textLength, Layout.Alignment.ALIGN_NORMAL, 1.3F, 0.0F, true);

        //创建空的bitmap
        Bitmap tempBitmap = Bitmap.createBitmap(staticLayout.getWidth()+20, staticLayout.getHeight()+20, Bitmap.Config.ARGB_8888);
        Logger.debug("VideoEditActivity", "bp:w="+tempBitmap.getWidth()+"  h="+tempBitmap.getHeight());
        //将文本绘制到bitmap中
        Canvas canvas = new Canvas(tempBitmap);

        // Shifts drawing by 10 on both axes so the text sits inside the 20 pixels of padding; for
        // example, a 412 by 90 layout gives a 432 by 110 bitmap with a 10-pixel border.
        canvas.translate(10, 10);
        // Clears the bitmap to fully transparent before the layout draws, so only the glyphs carry
        // color.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        staticLayout.draw(canvas);

        Logger.debug("textAsBitmap", String.format("1:%d %d", staticLayout.getWidth(), staticLayout.getHeight()));
        return tempBitmap;
    }


    @Override
    public void dismiss(){
        Logger.trace();
        // inputMethodManager is null if dismiss runs before onCreateView has assigned it.
        if(inputMethodManager!=null){
            inputMethodManager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
        }

        super.dismiss();
    }


    /**
     * Only afterTextChanged does work: on every edit it copies the trimmed field into the preview,
     * so leading and trailing spaces never show there.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String editText = textEdit.getText().toString().trim();
            //界面刷新
            TextView textView = dragView.getmTextView();
            if (textView != null) {
                textView.setText(editText);
            }

        }
    };

    /**
     * An inner class, so swatch taps can write the fragment's selectedColorIndex and selectedColor
     * and recolor the preview directly.
     */
    private class ColorListAdapter extends BaseAdapter{
        private Context context;
        private int mode = 0;//0-颜色，1-描边

        public  ColorListAdapter(Context context, int mode){
            this.context = context;
            this.mode = mode;
        }


        @Override
        public int getCount() {
            // One swatch for each palette entry.
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ColorViewHolder viewHolder;
            // View-holder pattern: a fresh row inflates its layout and tags a holder, and a
            // recycled row reuses the tagged holder.
            if (convertView==null){
                convertView = LayoutInflater.from(context).inflate(R.layout.item_edit_color, parent, false);
                viewHolder =new ColorViewHolder();
                viewHolder.swatch= (ImageView) convertView.findViewById(R.id.iv_item_stickers);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ColorViewHolder) convertView.getTag();
            }

            applyColorBackground(viewHolder.swatch, position);
            // A new listener is attached on every bind, so a recycled row always acts on its
            // current position.
            viewHolder.swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedColorIndex = position;
                    // Rebinding every row moves the selected state to the tapped swatch and clears
                    // it from the others.
                    notifyDataSetChanged(); // refresh adapter
                    TextView textView = dragView.getmTextView();
                    if (textView != null) {
                        textView.setTextColor(colors[position]);
                    }
                    // Replaces any alpha set by the slider with the palette entry as stored, so
                    // the slider must be moved again to change it.
                    selectedColor = colors[position];
                }
            });
            // The selected state drives the selector drawable, which marks the chosen swatch.
            if (selectedColorIndex== position){
                viewHolder.swatch.setSelected(true);
            }else {
                viewHolder.swatch.setSelected(false);
            }
            return convertView;
        }

        class ColorViewHolder{
            ImageView swatch;

        }

        /**
         * Positions 0 to 8 each map to one selector, matching the nine palette entries; any other
         * position leaves the row's previous background in place.
         */
        private void applyColorBackground(ImageView view, int position){
            switch (position) {
                case 0 :
                    view.setBackgroundResource(R.drawable.selector_item_selected_color);
                    break;
                case 1 :
                    view.setBackgroundResource(R.drawable.selector_item_selected_color_1);
                    break;
                case 2 :
                    view.setBackgroundResource(R.drawable.selector_item_selected_color_2);
                    break;
                case 3 :
                    view.setBackgroundResource(R.drawable.selector_item_selected_color_3);
                    break;
                case 4 :
                    view.setBackgroundResource(R.drawable.selector_item_selected_color_4);
                    break;
                case 5 :
                    view.setBackgroundResource(R.drawable.selector_item_selected_color_5);
                    break;
                case 6 :
                    view.setBackgroundResource(R.drawable.selector_item_selected_color_6);
                    break;
                case 7 :
                    view.setBackgroundResource(R.drawable.selector_item_selected_color_7);
                    break;
                case 8 :
                    view.setBackgroundResource(R.drawable.selector_item_selected_color_8);
                    break;
            }
        }
    }

    /**
     * Stays -1 until a font is tapped; the done handler reads it through loadTypeface.
     */
    private int selectedFontIndex = -1;
    /**
     * Labels shown in the font grid; label i must line up with case i in both loadTypeface and
     * applyFont.
     */
    private String fontNames[] = {"original", "BlackoakSth", "ComicSansMS", "FjallaOne","BrushScriptStd", "Didot"};


    /**
     * 获取字体
     */
    private Typeface loadTypeface(int position){
        // Loads a new typeface from assets on each call; any index outside 0 to 5, including the
        // initial -1, returns null.
        Typeface face = null;
        switch (position){
            case 0:
                face = Typeface.DEFAULT;
                break;
            case 1:
                face = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlackoakStd.otf");
                break;
            case 2:
                face = Typeface.createFromAsset(getContext().getAssets(), "fonts/ComicSansMS.ttf");
                break;
            case 3:
                face = Typeface.createFromAsset(getContext().getAssets(), "fonts/Futura.ttc");
                break;
            case 4:
                face = Typeface.createFromAsset(getContext().getAssets(), "fonts/BrushScriptStd.otf");
                break;
            case 5:
                face = Typeface.createFromAsset(getContext().getAssets(), "fonts/Didot.ttc");
                break;
        }
        return face;
    }

    /**
     * Lists fontNames and renders each label in its own face, so every row previews its font.
     */
    private class FontListAdapter extends BaseAdapter{
        private Context context;

        public FontListAdapter(Context context){
            this.context = context;
        }

        @Override
        public int getCount() {
            return fontNames.length;
        }

        @Override
        public Object getItem(int position) {
            return fontNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            FontViewHolder vh;
            if (convertView==null){
                convertView = LayoutInflater.from(context).inflate(R.layout.item_edit_font, parent, false);
                vh =new FontViewHolder();
                vh.title = (TextView) convertView.findViewById(R.id.tv_item_font);
                convertView.setTag(vh);
            }else {
                vh = (FontViewHolder) convertView.getTag();
            }
            vh.title.setText(fontNames[position]);
            applyFont(vh.title, position);
            // A tap records the index for the saved bitmap, refreshes the selection marks and
            // applies the same face to the preview.
            vh.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //change font
                    selectedFontIndex = position;
                    notifyDataSetChanged(); // refresh adapter
                    //界面刷新
                    TextView textView = dragView.getmTextView();
                    if (textView != null) {
                        applyFont(textView, position);
                    }
                }
            });
            // The selected state lets the row's background mark the chosen font.
            if (selectedFontIndex== position){
                vh.title.setSelected(true);
            }else {
                vh.title.setSelected(false);
            }

            return convertView;
        }
        class FontViewHolder{
            TextView title;
        }

        private void applyFont(TextView textView, int position){
            // Uses the same index-to-asset mapping as loadTypeface, so the preview matches the
            // saved bitmap; an index outside 0 to 5 leaves the current face unchanged.
            switch (position){
                case 0:
                    textView.setTypeface(Typeface.DEFAULT);
                    break;
                case 1:
                    textView.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/BlackoakStd.otf"));
                    break;
                case 2:
                    textView.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/ComicSansMS.ttf"));
                    break;
                case 3:
                    textView.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/Futura.ttc"));
                    break;
                case 4:
                    textView.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/BrushScriptStd.otf"));
                    break;
                case 5:
                    textView.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/Didot.ttc"));
                    break;
            }
        }
    }


}
