/*
 * Binds a list of ModeInfo scene modes to RecyclerView tiles. Each tile is a fifth of the screen
 * wide and shows a length-limited name, a type-based icon and a selected state. When no list is
 * given, modes come from a JSON array cached in UserPrefs, or from two built-in modes of types 0
 * and 1. The month and day, read once in the constructor, switch icons and backgrounds to seasonal
 * variants inside a fixed window. Tapping a type -1 tile opens the mode list screen; tapping an
 * unselected tile sends its type to AccountManager2 and moves the selection flag to it.
 */
package com.cydedex.ui.homedevice;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.scene.SceneModeListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/***
 * 模式adapter界面
 */
public class SceneModeAdapter extends RecyclerView.Adapter<SceneModeAdapter.SceneModeViewHolder> {

    private Context context;
    /**
     * Backing list, used as given when the caller passes one: updateModes clears and refills this
     * same object, so the caller's list changes too.
     */
    private List<ModeInfo> modes;
    /**
     * Zero-based Calendar month (0 is the first month), captured once here, so an adapter kept
     * alive across days keeps the date it was built with.
     */
    private int month;
    private int day;

    /**
     * While false, taps on any tile are ignored; drawing is unaffected.
     */
    public boolean clickEnabled = true;

    public SceneModeAdapter(Context context, List<ModeInfo> modes) {
        this.modes = modes;
        this.context = context;
        // Only null triggers the cache or defaults; a non-null list, even an empty one, is shown
        // as is.
        if(this.modes == null) {
            this.modes = new ArrayList<>();
            loadDefaultModes();
        }

        Calendar d = Calendar.getInstance();
        month = d.get(Calendar.MONTH);
        day = d.get(Calendar.DAY_OF_MONTH);
        Logger.log("month:" + month + "   day:" + day);
    }

    /**
     * A null argument is ignored and leaves the current modes; otherwise the contents are replaced
     * and all rows rebound.
     */
    public void updateModes(List<ModeInfo> modes) {
        if(modes != null) {
            this.modes.clear();
            this.modes.addAll(modes);
            notifyDataSetChanged();
        }
    }

    private void loadDefaultModes() {
        // 读本地缓存记录的模式状态
        String jsonStr = UserPrefs.getString("key_scene_mode_list",null);
        Logger.log("damm","---jsonStr:"+jsonStr);
        // A null or empty cache gives the two built-in modes. Malformed JSON keeps the entries
        // parsed before the error and adds no defaults, so the list can end up empty.
        if(!TextUtils.isEmpty(jsonStr)){
            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                for(int i=0;i<jsonArray.length();i++){
                    ModeInfo info = new ModeInfo();
                    info.fromJsonObj(jsonArray.getJSONObject(i));
                    modes.add(info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            modes.add(new ModeInfo(0, context.getResources().getString(R.string.scene_mode_away)));
            modes.add(new ModeInfo(1, context.getResources().getString(R.string.scene_mode_home)));
        }
    }

    @Override
    public SceneModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SceneModeViewHolder holder, int position) {
        bindModeItem(holder, position);
    }

    /***
     * 功能描述:创建模式的ViewHolder
     */
    public SceneModeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent view; bindModeItem sets the tile width on the container
        // itself.
        View view = View.inflate(context, R.layout.item_home_scene_mode2, null);
        SceneModeViewHolder holder = new SceneModeViewHolder(view);
        return holder;
    }

    private boolean isAscii(char c) {
        // Integer division by 0x80 (128) is 0 exactly for char codes 0 to 127; e.g. 'A' (65) gives
        // 0, while a CJK character gives a larger quotient.
        return c / 0x80 == 0;
    }

    /**
     * Keeps the longest prefix whose weight is at most 8, counting ASCII chars as 1 and any other
     * char as 2. For "Home mode" (9 ASCII chars) the weight passes 8 at index 8, giving "Home
     * mod". Four 2-weight chars fill exactly 8, and a fifth is cut. Names within the limit are
     * returned unchanged; a null name throws on toCharArray.
     */
    private String truncateName(String name) {
        char[] str = name.toCharArray();
        int maxByteCount = 8;
        int sumByte = 0;
        String newName = name;
        for (int i = 0; i < str.length; i++) {
            sumByte++;
            if (!isAscii(str[i])) sumByte++;
            if (sumByte > maxByteCount) {
                newName = name.substring(0, i);
                break;
            }
        }
        return newName;
    }


    /**
     *  功能描述:绑定ModeHolder设置数据
     */
    public void bindModeItem(final SceneModeViewHolder holder, int position) {
        ViewGroup.LayoutParams layoutParams = holder.container.getLayoutParams();
        // The width is fixed at one fifth of the screen width, whatever the parent's size.
        layoutParams.width = DisplayUtils.getScreenWidth(context)/5;
        holder.container.setLayoutParams(layoutParams);
        // Uses the holder's current adapter position, the same one the click listener compares
        // against.
        final ModeInfo mode = modes.get(holder.getAdapterPosition());
        holder.nameView.setText(truncateName(mode.mode_name));
        //  更换模式图片
        setModeIcon(holder.iconView, mode);

        /**
         *  圣诞节模式更改
         */
        if((month + 1 == 12 && day >= 22) || (month + 1 == 1 && day <= 15)){

            // Seasonal window above: month 12 from day 22, or month 1 up to day 15, after shifting
            // the zero-based month; e.g. month 11, day 23 becomes 12 and 23, which is inside. Here
            // even custom types get a seasonal icon, and the tile background is swapped.
            if(mode.mode_type == 0){
                holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_away_chrismes);
            }else if(mode.mode_type == 1){
                holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_home_chrismes);
            }else {
                holder.iconView.setImageResource(R.drawable.icon_home_scene_mode_custom_chrismes);
            }
            holder.iconContainer.setBackgroundResource(R.drawable.bg_selector_mode_chirismes);
        }
        // Sets the selected state on both the icon and its container so selector drawables mark
        // the current mode. It is set both ways because holders are reused for other rows.
        if (mode.isSelect) {
            holder.iconView.setSelected(true);
            holder.iconContainer.setSelected(true);
        } else {
            holder.iconView.setSelected(false);
            holder.iconContainer.setSelected(false);
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickEnabled) {
                    // Type -1 opens StandardActivity with SceneModeListFragment passed as a class
                    // in extra_fragment.
                    if ((mode.mode_type == -1)) {
                        //  新添加模式
                        Intent intent=new Intent(context,StandardActivity.class);
                        intent.putExtra("extra_fragment", SceneModeListFragment.class);
                        context.startActivity(intent);
                    } else {
                        //  切换模式
                        if (!mode.isSelect) {
                            AccountManager2.setSceneMode(mode.mode_type,-1,null);
                            for (int i = 0; i < modes.size(); i++) {
                                ModeInfo mode = modes.get(i);
                                mode.isSelect = i == holder.getAdapterPosition();
                                modes.set(i, mode);
                            }
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    private void setModeIcon(ImageView imageView, ModeInfo mode) {
        // Types 0 and 1 have plain and seasonal icons. Every other type, including -1, gets the
        // custom icon, which bindModeItem replaces inside the seasonal window.
        switch (mode.mode_type) {
            case 0:
                if((month + 1 == 12 && day >= 22) || (month + 1 == 1 && day <= 15)){
                    imageView.setImageResource(R.drawable.icon_home_scene_mode_away_chrismes);
                }else {
                    imageView.setImageResource(R.drawable.icon_home_scene_mode_away);
                }
                break;
            case 1:
                if((month + 1 == 12 && day >= 22) || (month + 1 == 1 && day <= 15)){
                    imageView.setImageResource(R.drawable.icon_home_scene_mode_home_chrismes);
                }else{
                    imageView.setImageResource(R.drawable.icon_home_scene_mode_home);
                }
                break;
            default:
                imageView.setImageResource(R.drawable.icon_home_scene_mode_custom);
                break;
        }
    }


    @Override
    public int getItemCount() {
        // The list is never null after construction, so this reduces to its size.
        return (modes != null && modes.size() > 0) ? modes.size() : 0;
    }

    /**
     * Looks up the four views once per inflated tile. container takes the clicks and the width;
     * iconContainer takes the selected state and the seasonal background.
     */
    class SceneModeViewHolder extends RecyclerView.ViewHolder{

        TextView nameView;
        ImageView iconView;
        View container;
        LinearLayout iconContainer;

        public SceneModeViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_mode_name);
            iconView = (ImageView) itemView.findViewById(R.id.iv_mode_icon);
            container = itemView.findViewById(R.id.ll_mode);
            iconContainer = (LinearLayout)itemView.findViewById(R.id.ll_iv_mode);
        }
    }
}
