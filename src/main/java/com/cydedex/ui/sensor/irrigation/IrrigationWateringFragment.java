/*
 * Lists the enabled holes of one irrigation accessory and lets the user start watering for a
 * chosen number of minutes or stop it, animating each row through the states named above
 * updateHoleView. Holes come from HoleManager.loadHoles. queryWateringStatus then sends operation
 * 3 through a DeviceAccSetEngine, and accessSetCallback parses the JSON reply and starts one
 * CountDownTimer per running hole. Starting a hole runs showTimeDialog, then requestWateringTime,
 * then a handler message with status 2, which sends engine operation 1; stopping sends operation 2
 * directly. The holes list, the holeViewHolders and timers maps keyed by hole_id, and
 * adapter.clickedPosition are shared by all these paths.
 */
package com.cydedex.ui.sensor.irrigation;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.api.HttpCallbacks;
import com.cydedex.data.Irrigation.HoleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.SwipeBackFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.manager.DeviceManager;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.util.ImageUrlHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TimeUtil;
import com.cydedex.ui.thermostat.TimePickerDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IrrigationWateringFragment extends SwipeBackFragment
{
    private View rootView;
    private RecyclerView recyclerView;
    private HoleAdapter adapter;
    private DeviceItem device;
    private AccessItem access;
    private ArrayList<HoleItem> fetchedHoles;
    /**
     * Holds only the fetched holes whose enabled flag is 1. Every "position" in this class is an
     * index into this list, not into fetchedHoles.
     */
    private ArrayList<HoleItem> holes = new ArrayList<>();
    private TimePickerDialog timeDialog;
    /**
     * One countdown per hole_id. cancelTimers and resetHoleStatus cancel entries but never remove
     * them.
     */
    private SparseArray<CountDownTimer> timers = new SparseArray<>();
    private CountDownTimer countDownTimer;
    /**
     * Maps hole_id to the row currently bound for it. Missing entries mean the row is not bound,
     * and view updates are then skipped.
     */
    private SparseArray<HoleViewHolder> holeViewHolders = new SparseArray<>();
    private Animation pressAnimation;
    private Animation slideAnimation;
    private AnimationSet animationSet;

    public static IrrigationWateringFragment newInstance(DeviceItem device, AccessItem access)
    {
        IrrigationWateringFragment fragment = new IrrigationWateringFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("device_item", device);
        arg.putSerializable("extra_access_item", access);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        device = (DeviceItem) getSerializableArg("device_item");
        access = (AccessItem) getSerializableArg("extra_access_item");
        // The engine is built here, before initData runs loadHoles, because the status query after
        // loading sends through it.
        engine = new DeviceAccSetEngine(device.physical_id);
        engine.setCallback(accessSetCallback);
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        rootView = inflater.inflate(R.layout.fragment_irrigation_watering, container, false);
        return rootView;
    }

    @Override
    protected boolean needsEventBus()
    {
        return true;
    }

    @Override
    protected void initViews()
    {
        recyclerView = (RecyclerView) findView(R.id.mRc_hole);
        recyclerView.setItemViewCacheSize(holes.size());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new HoleAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        initAnimations();
        loadHoles();
    }


    /**
     * Builds the three fill-after animations that play when a row enters the running state. The
     * image shrinks to 70% around its top-left corner. The info block shrinks to 90% while
     * shifting left by 10% of its own width and up by 10% of the parent's height. The action view
     * moves up by 12% of the parent's height. All three last 400 ms and hold their end pose until
     * state 0 clears them.
     */
    public void initAnimations()
    {
        pressAnimation = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f);
        pressAnimation.setDuration(400);
        pressAnimation.setRepeatCount(0);
        pressAnimation.setFillAfter(true);

        slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.12f);
        slideAnimation.setDuration(400);
        slideAnimation.setRepeatCount(0);
        slideAnimation.setFillAfter(true);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f);
        scaleAnimation.setDuration(400);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setFillAfter(true);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.1f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.1f);
        translateAnimation.setDuration(400);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setFillAfter(true);

        // With false, each child animation keeps its own default interpolator instead of sharing
        // the set's.
        animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);
    }

    public void loadHoles()
    {
        // Shows the loading view over the list until the holes arrive.
        initLoadingViews(recyclerView);
        showLoading();
        HoleManager.loadHoles(device.physical_id, access.physical_id, new HoleManager.HoleListener() {
            @Override
            public void onHolesCached(ArrayList<HoleItem> cachedHoleList)
            {
            }

            @Override
            public void onHolesLoaded(ArrayList<HoleItem> holeList)
            {
                showContent();
                // A null list means the load failed: a toast is shown and the current holes stay
                // as they were.
                if (holeList == null)
                {
                    ResourceHelper.showShortToastRes(R.string.tip_operation_failed);
                } else
                {
                    fetchedHoles = holeList;
                    holes.clear();
                    for (HoleItem item : fetchedHoles)
                    {
                        if (item.enabled == 1)
                            holes.add(item);
                    }
                    adapter.notifyDataSetChanged();
                    // The list must be rebuilt before the status query, because the reply is
                    // matched against holes by hole_id.
                    queryWateringStatus();
                }
            }
        });
    }

    /**
     * Cancels every countdown so that no tick or finish touches rows afterwards. Entries stay in
     * the map and are replaced on the next start.
     */
    public void cancelTimers()
    {
        if (timers != null)
        {
            int count = timers.size();
            for (int i = 0; i < count; i++)
            {
                CountDownTimer timer = timers.get(timers.keyAt(i));
                if (timer != null)
                    timer.cancel();
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        cancelTimers();
    }

    private class HoleAdapter extends RecyclerView.Adapter<HoleViewHolder>
    {
        /**
         * Index of the row whose action was tapped last. The replies to operations 1 and 2 use it
         * to find their hole, so the reply is applied to whichever row was tapped most recently.
         */
        public int clickedPosition = 0;

        @Override
        public void onBindViewHolder(HoleViewHolder holder, int position)
        {
            bindHole(holder, position);
        }

        @Override
        public HoleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return inflateViewHolder(parent, viewType);
        }

        public HoleViewHolder inflateViewHolder(ViewGroup parent, int position)
        {
            return new HoleViewHolder(View.inflate(getContext(), R.layout.item_irrigation_water_hole, null));
        }

        public void bindHole(final HoleViewHolder holder, final int position)
        {
            final HoleItem hole = holes.get(position);
            holder.nameText.setText(hole.getHoleName());
            // next_water_time is in seconds and is scaled to milliseconds for formatting. A value
            // of 0 or a missing schedule shows the "no schedule" text.
            if (hole.next_water_schedule != null && hole.next_water_schedule.next_water_time != 0)
                holder.timeInfoText.setText(getResources().getString(R.string.txt_schedule_next) + " " + TimeUtil.formatTimeLocal("dd/MM hh:mm a", hole.next_water_schedule.next_water_time * 1000L));
            else
                holder.timeInfoText.setText(getResources().getString(R.string.txt_schedule_no));
            if (!TextUtils.isEmpty(hole.image_url))
            {
                ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(hole.image_url), holder.imageView);
            }

            // A tap on a hole that isWatering() reports as running sends operation 2 and shows the
            // pending state at once. Otherwise it opens the duration dialog.
            holder.actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    clickedPosition = position;
                    if (hole.isWatering())
                    {
                        engine.sendWateringOperation(2, access.physical_id, hole.hole_id, 0);
                        hole.watering = 2;
                        updateHoleView(position, hole);
                    } else
                    {
                        showTimeDialog(position);
                    }
                }
            });
            // Re-registered on every bind, so updateHoleView and the timers reach the row view
            // currently showing this hole. A recycled view is first unmapped from its old hole.
            int oldIndex = holeViewHolders.indexOfValue(holder);
            if (oldIndex >= 0)
                holeViewHolders.removeAt(oldIndex);
            holeViewHolders.put(hole.hole_id, holder);
            // Applies the hole's current watering state to the freshly bound row, so recycled
            // views show the right controls.
            updateHoleView(position, hole);
        }

        @Override
        public int getItemCount()
        {
            return holes.size();
        }
    }

    private class HoleViewHolder extends RecyclerView.ViewHolder
    {
        private android.widget.TextView nameText;
        private android.widget.TextView timeInfoText;
        private com.facebook.drawee.view.SimpleDraweeView imageView;
        private android.widget.ProgressBar progressBar;
        private View actionView;
        private android.widget.TextView actionStatusText;
        private android.widget.ProgressBar actionProgress;
        private android.widget.ImageView actionImage;
        private LinearLayout infoLayout;

        public HoleViewHolder(View view)
        {
            super(view);
            nameText = (TextView) view.findViewById(R.id.tv_hole_name);
            timeInfoText = (TextView) view.findViewById(R.id.tv_hole_time_info);
            imageView = (SimpleDraweeView) view.findViewById(R.id.iv_hole_image);
            progressBar = (ProgressBar) view.findViewById(R.id.pb_hole_progressbar);
            actionView = view.findViewById(R.id.item_hole_action);
            actionStatusText = (TextView) view.findViewById(R.id.item_hole_action_status);
            actionProgress = (ProgressBar) view.findViewById(R.id.item_hole_action_progress);
            actionImage = (ImageView) view.findViewById(R.id.item_hole_action_image);
            infoLayout = (LinearLayout) view.findViewById(R.id.mLL_info);
        }

        /**
         * Formats a duration given in seconds as mm:ss, or as hh:mm:ss from one hour up. For
         * example, 125 gives "02:05" and 3725 gives "01:02:05".
         */
        private String formatDuration(int seconds)
        {
            String text = "";
            if (seconds >= 60 * 60)
            {
                int hour = seconds / 3600;
                int min = (seconds - hour * 3600) / 60;
                String hourStr = String.format("%02d", hour);
                String minStr = String.format("%02d", min);
                String secStr = String.format("%02d", seconds - hour * 3600 - min * 60);
                text = hourStr + ":" + minStr + ":" + secStr;
            } else
            {
                int min = seconds / 60;
                int sec = seconds % 60;
                String minStr = String.format("%02d", min);
                String secStr = String.format("%02d", sec);
                text = minStr + ":" + secStr;
            }
            return text;
        }
    }

    /**
     * Returns a hole to idle. State 0 in updateHoleView hides the progress bar and clears the
     * animations, then the countdown is cancelled and the schedule text is restored.
     */
    private void resetHoleStatus(int position)
    {
        final HoleItem hole = holes.get(position);
        final HoleViewHolder holder = holeViewHolders.get(hole.hole_id);
        hole.watering = 0;
        updateHoleView(position, hole);
        // Cancels the countdown keyed by this hole's id; the entry stays in the map.
        countDownTimer = timers.get(hole.hole_id);
        if (countDownTimer != null)
            countDownTimer.cancel();
        // Without a bound row, the state and timer are still reset; only the text update is
        // skipped.
        if (holder == null)
            return;
        if (hole.next_water_schedule != null && hole.next_water_schedule.next_water_time != 0)
            holder.timeInfoText.setText(getResources().getString(R.string.txt_schedule_next) + " " + TimeUtil.formatTimeLocal("dd/MM hh:mm a", hole.next_water_schedule.next_water_time * 1000L));
        else
            holder.timeInfoText.setText(getResources().getString(R.string.txt_schedule_no));
    }

    private void startWatering(int hole_id)
    {
        // The row for hole_id may not be bound yet, because holeViewHolders is filled only in
        // bindHole; the countdown then updates whichever row shows the hole.
        final HoleViewHolder holder = holeViewHolders.get(hole_id);
        for (int i = 0; i < holes.size(); i++)
        {
            if (holes.get(i).hole_id == hole_id)
            {
                final HoleItem hole = holes.get(i);
                // Timers are keyed by hole_id, so each hole holds at most one countdown. The old
                // one is cancelled before the new one takes its key.
                countDownTimer = timers.get(hole.hole_id);
                if (countDownTimer != null)
                    countDownTimer.cancel();
                hole.watering = 1;
                updateHoleView(i, hole);
                // Counts down only the time left. For example, water_time 600 with currentProgress
                // 120 gives 480000 ms.
                int currentDuration = (hole.water_time - hole.currentProgress) * 1000;
                final int position = i;
                // Holes whose from value is 100 or more get one source label, and all others get
                // the other.
                final String txt_notify_schedule = (hole.from >= 100) ? getString(R.string.txt_notify_schedule_camera) : getString(R.string.txt_repeater_light_mode_manual);
                countDownTimer = new CountDownTimer(currentDuration, 1000)
                {

                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        // Looks the row up on every tick, so the countdown keeps drawing after the
                        // row is recycled or rebound.
                        HoleViewHolder current = holeViewHolders.get(hole.hole_id);
                        if (current == null)
                            return;
                        int max = hole.water_time * 1000;
                        // Progress is measured against the full water_time, so a resumed run
                        // starts part-way. For example, max 600000 with 480000 ms left gives 20.
                        current.progressBar.setProgress((int) ((max - millisUntilFinished) * 100 / max));
                        String nowPos = current.formatDuration((int) ((max - millisUntilFinished) / 1000));
                        // Produces text such as "02:00 / 10:00 (label)", with the elapsed part
                        // coloured.
                        String totalDuration = dash + current.formatDuration(hole.water_time) + " (" + txt_notify_schedule + ")";
                        String samePart = "<font color='#f04f43'>" + nowPos + "</font>";
                        String timeInfo = samePart + totalDuration;
                        current.timeInfoText.setText(Html.fromHtml(timeInfo));
                    }

                    @Override
                    public void onFinish()
                    {
                        // Shows the finished state, then posts status 0 two seconds later, which
                        // resets the hole through resetHoleStatus.
                        hole.watering = 3;
                        updateHoleView(position, hole);
                        Message message = handler.obtainMessage(SYS_UPDATE_HOLE);
                        message.arg1 = position;
                        message.arg2 = 0;
                        handler.sendMessageDelayed(message, 2000);
                    }
                }.start();
                timers.put(hole.hole_id, countDownTimer);
            }
        }
    }

    // watering: 0 idle, 1 running, 2 request pending, 3 finished
    private void updateHoleView(int position, HoleItem hole)
    {
        HoleViewHolder holder = holeViewHolders.get(hole.hole_id);
        if (holder == null)
            return;
        switch (hole.watering)
        {
            case 0:
                holder.actionView.setSelected(false);
                holder.actionStatusText.setVisibility(View.VISIBLE);
                holder.actionProgress.setVisibility(View.INVISIBLE);
                holder.actionImage.setVisibility(View.INVISIBLE);
                holder.timeInfoText.setVisibility(View.VISIBLE);
                holder.actionStatusText.setText(R.string.txt_water_status_run);
                // Only the first idle update after a run clears progress, including the hole's
                // stored currentProgress at this position.
                if (holder.progressBar.getVisibility() == View.VISIBLE)
                {
                    holes.get(position).currentProgress = 0;
                    holder.progressBar.setProgress(0);
                    holder.progressBar.setVisibility(View.GONE);
                }
                // The animations use fill-after, so they must be cleared explicitly to return the
                // views to their resting pose.
                if (holder.imageView.getAnimation() != null)
                    holder.imageView.clearAnimation();
                if (holder.infoLayout.getAnimation() != null)
                    holder.infoLayout.clearAnimation();
                if (holder.actionView.getAnimation() != null)
                    holder.actionView.clearAnimation();
                break;
            case 1:
                holder.actionView.setSelected(true);
                holder.actionStatusText.setVisibility(View.VISIBLE);
                holder.actionProgress.setVisibility(View.INVISIBLE);
                holder.actionImage.setVisibility(View.INVISIBLE);
                holder.timeInfoText.setVisibility(View.VISIBLE);
                holder.actionStatusText.setText(R.string.txt_water_status_stop);
                // Animations play only on the first switch into running, while the bar is still
                // hidden. The bar appears after 600 ms, once the 400 ms animations have ended, and
                // later updates in state 1 do not replay them.
                if (holder.progressBar.getVisibility() != View.VISIBLE)
                {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }
                    }, 600);
                    holder.imageView.startAnimation(pressAnimation);
                    holder.infoLayout.startAnimation(animationSet);
                    holder.actionView.startAnimation(slideAnimation);
                }
                break;

            case 2:
                holder.actionStatusText.setVisibility(View.INVISIBLE);
                holder.actionProgress.setVisibility(View.VISIBLE);
                holder.actionImage.setVisibility(View.INVISIBLE);
                holder.timeInfoText.setVisibility(View.INVISIBLE);
                // Hiding the bar here means the following running state replays the entry
                // animations.
                holder.progressBar.setVisibility(View.GONE);
                break;

            case 3:
                holder.actionStatusText.setVisibility(View.INVISIBLE);
                holder.actionProgress.setVisibility(View.INVISIBLE);
                holder.actionImage.setVisibility(View.VISIBLE);
                holder.timeInfoText.setVisibility(View.INVISIBLE);
                // Shows the finished image and a full bar, which stays until the delayed reset to
                // state 0.
                holder.progressBar.setProgress(100);
                break;
        }
    }

    private void showTimeDialog(final int position)
    {
        // Reloads the device from DeviceManager so that the limit below uses the accessory's
        // current max_run_time.
        device = DeviceManager.getInstance().getDevice(device.physical_id);
        // The limit is in minutes: 240 unless a passive device matches this accessory, whose
        // max_run_time is divided by 60. For example, 3600 gives 60.
        int max = 240;
        if (device.passive_device != null)
        {
            for (int i = 0; i < device.passive_device.size(); i++)
            {
                AccessItem acc = device.passive_device.get(i);
                if (access.physical_id.equals(acc.physical_id))
                {
                    max = acc.max_run_time / 60;
                }
            }
        }
        timeDialog = new TimePickerDialog(getContext(), max);
        timeDialog.setTitle(getString(R.string.txt_water_time_dlg_title, holes.get(position).getHoleName()));
        timeDialog.setTimeListener(new TimePickerDialog.OnTimeSelectListener() {
            @Override
            public void onTimeSelected(int duration)
            {
                requestWateringTime(position, duration);
                timeDialog = null;
            }
        });
        // default_time is kept in seconds and the dialog works in minutes, so 900 preselects 15.
        timeDialog.setInterval(holes.get(position).default_time / 60);
        timeDialog.show();
    }

    /**
     * Sends the chosen duration through DeviceApi, then, whatever result value arrives, marks the
     * hole pending and posts status 2. The handler turns that message into engine operation 1 with
     * the stored default_time.
     */
    private void requestWateringTime(final int position, final int duration)
    {
        Logger.debug("position = " + position + " -- time = " + duration);
        DeviceApi.addIrrigationHole(device.physical_id, access.physical_id, holes.get(position).hole_id, duration, null, new HttpCallbacks.ResultCallback() {
            @Override
            public void onResult(int result)
            {
                // The handler is null once onDestroy has run, so a late reply does not touch the
                // list or the views.
                if (handler == null)
                    return;
                HoleItem hole = holes.get(position);
                // Stores minutes as seconds; for example, 15 becomes 900, which operation 1 then
                // sends.
                hole.default_time = duration * 60;
                hole.watering = 2;
                updateHoleView(position, hole);
                Message message = handler.obtainMessage(SYS_UPDATE_HOLE);
                message.arg1 = position;
                message.arg2 = 2;
                handler.sendMessage(message);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The engine is destroyed and the handler is cleared, so queued SYS_UPDATE_HOLE messages
        // are dropped and late replies stop at the null check.
        if (engine != null)
        {
            engine.destroy();
            engine = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected void onEventBusMessage(EventMessage event)
    {
        super.onEventBusMessage(event);

        switch (event.what)
        {
            // Event 402 carries an updated HoleItem; only its image and name are copied into the
            // matching hole, and the list is redrawn.
            case 402:
                HoleItem holeItem = (HoleItem) event.obj;
                for (HoleItem hole : holes)
                {
                    if (holeItem.hole_id == hole.hole_id)
                    {
                        hole.image_url = holeItem.image_url;
                        hole.name = holeItem.name;
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }

                break;

            // Event 403 rebuilds everything. The timers are cancelled and pending updates dropped
            // before the maps and list are cleared, so nothing touches stale positions, and then
            // the holes are reloaded.
            case 403:
                cancelTimers();
                handler.removeMessages(SYS_UPDATE_HOLE);
                holeViewHolders.clear();
                holes.clear();
                adapter.notifyDataSetChanged();
                loadHoles();
                break;
        }
    }

    private static final int SYS_UPDATE_HOLE = 1;
    /**
     * Handles SYS_UPDATE_HOLE messages, where arg1 is a position in holes and arg2 is the new
     * watering state. Status 2 sends operation 1 with the hole's default_time; status 0 resets the
     * hole; any other status is only stored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case SYS_UPDATE_HOLE:
                    int position = msg.arg1;
                    int status = msg.arg2;
                    HoleItem item = holes.get(position);
                    item.watering = status;
                    if (status == 2)
                    {
                        engine.sendWateringOperation(1, access.physical_id, item.hole_id, item.default_time);
                    } else if (status == 0)
                    {
                        resetHoleStatus(position);
                    }
                    break;
            }
        }
    };

    private DeviceAccSetEngine.OperateCallback accessSetCallback = new DeviceAccSetEngine.OperateCallback() {
        @Override
        public void onOperateResult(int _type, boolean success, String content)
        {
            Logger.debug("code = " + _type + " -- ok = " + success + " -- content = " + content);
            try
            {
                // Every reply is first checked for a desc of "watering failed", which returns all
                // holes to idle. Replies that are not JSON or lack desc fall through to the checks
                // below.
                JSONObject jsonObj = new JSONObject(content);
                String desc = jsonObj.getString("desc");
                if (desc.contentEquals("watering failed"))
                {
                    for (int i = 0; i < holes.size(); i++)
                    {
                        HoleItem hole = holes.get(i);
                        hole.watering = 0;
                        updateHoleView(i, hole);
                    }
                    ResourceHelper.showShortToastRes(R.string.request_failed);
                    return;
                }
            } catch (Exception exc)
            {
            }
            // Only type 29 is handled. op_type 1 answers the send made from the handler, 2 answers
            // the stop sent on tap, and 3 answers queryWateringStatus.
            if (_type == 29)
            {
                try
                {
                    JSONObject obj = new JSONObject(content);
                    int operationType = obj.getInt("op_type");
                    int position;
                    switch (operationType)
                    {
                        case 1:
                            position = adapter.clickedPosition;
                            if (success)
                            {
                                HoleItem item = holes.get(position);
                                // When a successful reply arrives while the hole is still pending,
                                // the status is queried again, and that reply's run_time starts
                                // the countdown.
                                if (item.watering == 2)
                                {
                                    queryWateringStatus();
                                }
                            } else
                            {
                                ResourceHelper.showShortToastRes(R.string.operate_failed);
                                Message message = handler.obtainMessage(SYS_UPDATE_HOLE);
                                message.arg1 = position;
                                message.arg2 = 0;
                                // A failed send posts status 0, so the hole is reset to idle
                                // through resetHoleStatus.
                                handler.sendMessage(message);
                            }
                            break;
                        case 2:
                            position = adapter.clickedPosition;
                            if (success)
                            {
                                resetHoleStatus(position);
                            } else
                            {
                                ResourceHelper.showShortToastRes(R.string.operate_failed);
                                HoleItem item = holes.get(position);
                                // A failed stop puts the row back into the running state; the
                                // countdown was never cancelled.
                                item.watering = 1;
                                updateHoleView(position, item);
                            }
                            break;

                        case 3:
                            // result_tasks holds the task array as a JSON string, so it is parsed
                            // a second time.
                            String data = obj.getString("result_tasks");
                            JSONArray jsonArray = new JSONArray(data);
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                JSONObject task = (JSONObject) jsonArray.get(i);
                                int hole_id = task.getInt("hole_id");
                                for (HoleItem item : holes)
                                {
                                    if (item.hole_id != hole_id)
                                        continue;
                                    // Holes that are missing from result_tasks keep their current
                                    // state. Only a task with run_time starts a countdown,
                                    // resuming from run_time seconds.
                                    item.watering = task.getInt("watering");
                                    if (task.has("from"))
                                        item.from = task.getInt("from");
                                    if (task.has("water_time"))
                                        item.water_time = task.getInt("water_time");
                                    if (task.has("run_time"))
                                    {
                                        item.run_time = task.getInt("run_time");
                                        item.currentProgress = item.run_time;
                                        startWatering(item.hole_id);
                                    }
                                    break;
                                }
                            }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Separates the elapsed time from the total in the running-row text.
     */
    private static final String dash = " / ";
    private DeviceAccSetEngine engine;

    private void queryWateringStatus()
    {
        // With no enabled holes, no query is sent.
        if (holes.size() > 0)
        {
            engine.sendWateringOperation(3, access.physical_id, 0, 0);
        }
    }
}
