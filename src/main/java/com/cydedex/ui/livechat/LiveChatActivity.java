/*
 * Runs a live customer-service chat screen: it fetches the service info, caches it to a file, then
 * either shows a fresh clickable welcome message or loads the stored conversation's history into a
 * ChatListAdapter. Before a conversation exists (isChating false), text and images go out through
 * submitText or submitImage, keyed by the last entry of info.typetemp; the response supplies the
 * conversation token, which is kept in the token field, in info and in UserPrefs under
 * "conversation_token". After that, sendText and uploadImage reuse that token. New messages arrive
 * by polling: a bound TimerService calls timerListener, which asks for messages after lastMsgId.
 * The token, lastMsgId, messageCount, isChating, info and adapter fields are shared by all these
 * paths, and listeners are attached only once the service info has arrived.
 */
package com.cydedex.ui.livechat;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.HttpCallbacks.ModelListWithIntCallback;
import com.cydedex.api.HttpCallbacks.ModelListWithStringCallback;
import com.cydedex.api.HttpCallbacks.ModelCallback;
import com.cydedex.api.ServiceApi;
import com.cydedex.bean.service.GetInfoBean;
import com.cydedex.bean.service.MessageBean;
import com.cydedex.bean.service.SendMsgBean;
import com.cydedex.bean.service.StartBean;
import com.cydedex.bean.service.FaqItem;
import com.cydedex.data.base.JsonItem;
import com.cydedex.result.ErrorCodes;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.manager.AccountManager2;
import com.cydedex.support.prefs.UserPrefs;
import com.cydedex.support.util.TextUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ImageCompressor;
import com.cydedex.support.util.TimerScheduler.TimerListener;
import com.cydedex.support.util.ResourceHelper;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.support.widget.pulltorefresh.XListView;
import com.cydedex.ui.service.TimerService;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Holds the whole chat state in fields; every network callback reads or writes them, and the views
 * are first touched after initViews in initViewsAndEvents.
 */
public class LiveChatActivity extends BaseActivity implements View.OnClickListener {
    private TextView sendButton;
    private View cameraButton;

    public static String supportIdKey = "support_id";
    private ChatListAdapter adapter;
    /**
     * Running count of messages; it also serves as the page argument on pull-to-refresh. It grows
     * by the total each history response reports, by 1 per sent text or uploaded image, by 2 when
     * a conversation starts, and by the new messages each poll finds.
     */
    public int messageCount = 0;
    /**
     * Set while a history request is pending, so loadData drops any call made before the response
     * returns.
     */
    private boolean isLoading = false;
    private ActionListSheet actionSheet = null;
    /**
     * Chooses the send path: false means the next text or image starts a conversation through
     * submitText or submitImage; true means it goes to the existing token via sendText or
     * uploadImage.
     */
    public boolean isChating = false;
    /**
     * Becomes true once a welcome message (type 10) is shown; on a page-0 history load it shifts
     * the page and messageCount up by one.
     */
    public boolean isShowTalk = false;
    public boolean showConversationOver = false;
    /**
     * Polling cursor passed to fetchMessages; "0" until a history load, send or poll supplies a
     * real id.
     */
    public String lastMsgId = "0";
    /**
     * Marks the first history request so its response records lastMsgId and starts the polling
     * timer exactly once.
     */
    private boolean isLoadFirst = false;
    /**
     * Loading dialog for the send or upload in flight; while it is showing, isDialogIdle is false
     * and new sends are ignored.
     */
    private Dialog submitting = null;
    private XListView listView;
    private EditText inputEdit;
    public GetInfoBean info;
    // the photo path
    private String photo = null;
    /*
     * the conversation token
     */
    public String token;

    /**
     * Set when the timer service connects and cleared in unbindTimerService, so it is null between
     * bindService and onServiceConnected.
     */
    public TimerService.TimerBinder timerBinder;

    /**
     * Created without an explicit Looper while the activity is being built, so it runs
     * handleMessage on the main thread; this brings the compressed image path from processImage's
     * worker thread back before the upload starts.
     */
    final Handler sendTextMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // image message
            if (msg.what == 1000) {
                // obj holds the result of ImageCompressor.compressImage, posted by processImage
                // under the same what value.
                String path = (String) msg.obj;
                // Uploads with whatever token is current; TextMessageCallback keeps the local path
                // so the new row can show the picked image.
                ServiceApi.uploadImage(token, path, new TextMessageCallback(path));
            }
        }
    };

    /**
     * result of uploading an image message
     */
    class TextMessageCallback implements ModelCallback<JsonItem> {

        /**
         * Local file path of the uploaded image, passed to MessageBean.createFromItem together
         * with the server response.
         */
        final String path;

        public TextMessageCallback(String path) {
            this.path = path;
        }

        @Override
        public void onResult(int err, JsonItem item) {
            // The dialog is dismissed before the result is checked, so failures also re-enable
            // sending.
            dismissProgressDialog();
            // success
            if (ErrorCodes.isSuccessCode(err) && item != null) {
                //message count plus 1
                messageCount++;
                // create the message
                MessageBean mb = MessageBean.createFromItem(item, path);
                // set the last message id
                lastMsgId = mb.id;
                // The new row is appended at the end, after any history, and the list jumps down
                // to it.
                adapter.addMessage(mb);
                adapter.notifyDataSetChanged();
                listView.setSelection(listView.getBottom());
            } else {
                // failed
                ResourceHelper.showShortToastRes(R.string.errcode_100100107);
            }
            // Called on success and on failure; bindTimerService does nothing if the service is
            // already bound, so this only makes sure polling runs.
            bindTimerService();
        }
    }

    /**
     * True when no dialog exists or the previous one has been dismissed; send and image flows
     * start only in this state.
     */
    private boolean isDialogIdle() {
        return submitting == null || !submitting.isShowing();
    }

    /**
     * Nulls the field after dismissing so isDialogIdle turns true again and a second call does
     * nothing.
     */
    private void dismissProgressDialog() {
        // remove the dialog
        if (submitting != null) {
            submitting.dismiss();
            submitting = null;
        }
    }

    /**
     * create a message
     */
    private MessageBean createMessage(int type, int position, boolean clickable, long timestamp) {
        // Builds a welcome or closing message from the service info with the given selected
        // position and clickability, then keeps the server record's timestamp so the row stays
        // where it was in time.
        MessageBean message = MessageBean.createFromItem(info, type, position, clickable);
        message.timestamp = timestamp;
        return message;
    }

    /**
     * Freezes the option list on the row just before the adapter's last position: only the option
     * at position is marked clicked and no option stays clickable. For a typetemp with keys 0, 1,
     * 2 and position 2, the copies become clicked false, false, true, all with allClickable false.
     * Options are looked up by loop index i, so the map's keys are expected to run from 0 to
     * size-1.
     */
    private void setNextTypeTempItemClickable(int position) {
        int lastPosition = adapter.getLastPosition();
        // A last position of 0 means there is no earlier row to freeze.
        if (0 == lastPosition) {
            return;
        }

        MessageBean messageBean = (MessageBean) adapter.getItem(lastPosition - 1);
        messageBean.typeTempClickable = false;

        // Fresh FaqItem copies go into a new map, so the original FaqItem objects are left
        // unchanged.
        TreeMap<Integer, FaqItem> map = new TreeMap<>();
        for (int i = 0; i < messageBean.typetemp.size(); i++) {
            FaqItem typeTempItem = messageBean.typetemp.get(i);
            FaqItem newItem = new FaqItem();
            newItem.clicked = i == position;
            newItem.key = typeTempItem.key;
            newItem.value = typeTempItem.value;
            newItem.allClickable = false;
            map.put(i, newItem);
        }
        messageBean.typetemp = map;

        // Writes the changed bean back at the same index and redraws the list.
        adapter.updateItem(lastPosition - 1, messageBean);
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads one page of history for the stored token. Older pages are put above the existing rows;
     * the first response creates the adapter instead. The token is re-read from UserPrefs on each
     * call, so it follows any token saved by a send.
     */
    private void loadData(int page, int count) {
        if (isLoading) {
            return;
        }
        isLoading = true;
        token = UserPrefs.getString("conversation_token", null);
        // Page 0 of a conversation that is not over uses the token from the service info, saves
        // it, and marks the load as the first one and the chat as running.
        if (page == 0 && info.status != GetInfoBean.STATUS_ISOVER) {
            isLoadFirst = true;
            isChating = true;
            token = info.token;
            UserPrefs.putString("conversation_token", token);
            // When the welcome row is already shown, the request asks for the next page and counts
            // one more message.
            if (isShowTalk) {
                page++;
                messageCount++;
            }
        }
        // Every response clears isLoading first and adds total to messageCount, even when err is
        // not a success code.
        ServiceApi.fetchHistory(token, page, count, new ModelListWithIntCallback<MessageBean>() {
            @Override
            public void onResult(int err, List<MessageBean> list, int total) {
                isLoading = false;
                if (ErrorCodes.isSuccessCode(err)) {
                    if (isLoadFirst) {
                        isLoadFirst = false;
                        if (!TextUtil.isListEmpty(list)) {
                            // The last item of the page is taken as the newest id and becomes the
                            // polling cursor before the timer starts.
                            lastMsgId = list.get(list.size() - 1).id;
                        }
                        bindTimerService();
                    }
                    if (adapter != null) {
                        List<MessageBean> tempList = new ArrayList<>();
                        for (MessageBean temp : list) {
                            // Type 12 records are never shown.
                            if (temp.type == 12) {
                                continue;
                            }
                            // welcome type
                            if (temp.type == 10) {
                                // An empty content marks a welcome row still waiting for a choice
                                // (position -1, clickable). Otherwise the trimmed content is the
                                // chosen option's index: content " 2 " gives position 2, not
                                // clickable. Content that is not a number makes Integer.parseInt
                                // throw NumberFormatException.
                                if (TextUtils.isEmpty(temp.content.trim())) {
                                    // 如果服务器返回空为可点击的欢迎语
                                    temp = createMessage(10, -1, true, temp.timestamp);
                                } else {
                                    //服务器返回不为空 表示欢迎语已点击
                                    temp = createMessage(10, Integer.parseInt(temp.content.trim()), false, temp.timestamp);
                                }
                                // The server record carries only the choice, so the shown text
                                // always comes from info.welcome.
                                temp.content = info.welcome;
                                isShowTalk = true;
                            }
                            // close conversation
                            if (temp.type == 11) {
                                if (TextUtils.isEmpty(temp.content.trim())) {
                                    // On later pages, an unanswered closing row (type 11) is shown
                                    // as clickable only while chatting and the service status is
                                    // over; otherwise it is skipped.
                                    if (isChating && info.status == GetInfoBean.STATUS_ISOVER) {
                                        // 如果可点击
                                        temp = createMessage(11, -1, true, temp.timestamp);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    temp = createMessage(11, Integer.parseInt(temp.content.trim()), false, temp.timestamp);
                                }
                                temp.content = info.conclusion;
                            }
                            // Type 13 is always treated as an answered closing row: its content is
                            // parsed as the chosen position and its text is info.conclusion.
                            if (temp.type == 13) {
                                temp = createMessage(13, Integer.parseInt(temp.content.trim()), false, temp.timestamp);
                                temp.content = info.conclusion;
                            }

                            // duplicate check
                            if (!tempList.contains(temp)) {
                                tempList.add(tempList.size(), temp);
                            }
                        }

                        // Index 0 puts the older page above what is already listed, matching
                        // pull-to-refresh at the top.
                        adapter.addMessages(0, tempList);
                        adapter.notifyDataSetChanged();
                    } else {
                        // set the adapter
                        adapter = new ChatListAdapter(LiveChatActivity.this, new ArrayList<MessageBean>());
                        List<MessageBean> templist = new ArrayList<>();
                        for (MessageBean temp : list) {
                            if (temp.type == 12) {
                                continue;
                            }
                            // welcome
                            if (temp.type == 10) {
                                if (TextUtils.isEmpty(temp.content.trim())) {
                                    // 如果服务器返回空为可点击的欢迎语
                                    temp = createMessage(10, -1, true, temp.timestamp);
                                } else {
                                    // 服务器返回不为空 表示欢迎语已点击
                                    // set the message attribute
                                    temp = createMessage(10, Integer.parseInt(temp.content.trim()), false, temp.timestamp);
                                }
                                temp.content = info.welcome;
                                isShowTalk = true;
                            }
                            // over
                            if (temp.type == 11) {
                                // Unlike the later-page branch, an unanswered closing row on the
                                // first page is always shown as clickable.
                                if (TextUtils.isEmpty(temp.content.trim())) {
                                    // 如果可点击
                                    temp = createMessage(11, -1, true, temp.timestamp);
                                } else {
                                    temp = createMessage(11, Integer.parseInt(temp.content.trim()), false, temp.timestamp);
                                }
                                temp.content = info.conclusion;
                            }
                            if (temp.type == 13) {
                                temp = createMessage(13, Integer.parseInt(temp.content.trim()), false, temp.timestamp);
                                temp.content = info.conclusion;
                            }
                            // duplicate check
                            if (!templist.contains(temp)) {
                                templist.add(templist.size(), temp);
                            }
                        }

                        adapter.addMessages(0, templist);
                        listView.setAdapter(adapter);
                        // When nothing has been counted yet, this response starts polling and
                        // shows the newest rows.
                        if (messageCount == 0) {
                            bindTimerService();
                            // set listView display position
                            listView.setSelection(listView.getBottom());
                        }
                    }
                    listView.stopRefresh();
                    // messageCount is checked before total is added at the end of this callback.
                    // When it is non-zero, transcript mode is turned off so the list does not jump
                    // down, the post moves it to the top row after layout, and then always-scroll
                    // is turned back on for new rows.
                    if (messageCount != 0) {
                        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelection(0);
                                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            }
                        });
                    }
                }
                // Runs whatever err is; total comes straight from the history response.
                messageCount += total;
            }
        });
    }

    /**
     * Local placeholder shown after the first message. Its uid is empty, unlike the user's own
     * messages, which carry AccountManager2.getUserId().
     */
    private void showWaitingMessage(long timestamp) {
        MessageBean messageBean = new MessageBean();
        messageBean.type = 1;
        messageBean.timestamp = timestamp;
        messageBean.content = info.wait;
        // Text type 1 matches the user's own text rows built in onClick, so the placeholder uses
        // the same text layout.
        messageBean.contentTextType = 1;
        messageBean.uid = "";
        adapter.addMessage(messageBean);
        adapter.notifyDataSetChanged();
        listView.setSelection(listView.getBottom());
    }

    /**
     * Adds the waiting placeholder after a text-started conversation, built from the StartBean
     * with info.wait as its text.
     */
    private void addStartMessage(StartBean startBean) {
        MessageBean messageBean = MessageBean.createFromItem(startBean, info.wait);
        messageBean.type = 1;
        // An empty uid marks the row as not sent by this user, whose rows carry
        // AccountManager2.getUserId().
        messageBean.uid = "";

        adapter.addMessage(messageBean);
        adapter.notifyDataSetChanged();
        listView.setSelection(listView.getBottom());
    }

    /**
     * Compresses the image on a new thread so the main thread is not blocked, then posts the
     * result under what 1000, the code sendTextMsgHandler looks for.
     */
    private void processImage(final String photoPath) {
        // encode the image off the main thread, then hand it to the handler for upload
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Message.obtain takes a message from the shared pool instead of allocating one.
                Message message = Message.obtain();
                message.what = 1000;
                message.obj = ImageCompressor.compressImage(photoPath);
                sendTextMsgHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Entry point after the views exist: its callback decides between a fresh conversation and
     * loading history, and only then attaches the input listeners.
     */
    private void loadServiceInfo() {
        // fetch the service info
        ServiceApi.fetchServiceInfo(new ModelCallback<GetInfoBean>() {
            @Override
            public void onResult(int err, GetInfoBean data) {
                // info is assigned before err is checked, so a failed call can leave it null;
                // cacheServiceInfo then skips the write.
                info = data;
                // cache the data
                cacheServiceInfo();
                // A status of over means the previous conversation is finished: the screen starts
                // with just a clickable welcome row and no history request, and the next send
                // begins a new conversation.
                if (ErrorCodes.isSuccessCode(err) && data.status == GetInfoBean.STATUS_ISOVER) {
                    UserPrefs.putString("conversation_token", data.token);
                    MessageBean mb = MessageBean.createFromItem(data, 10, -1, true);
                    mb.content = info.welcome;
                    // The adapter is created here with the welcome row as its only item.
                    adapter = new ChatListAdapter(LiveChatActivity.this, new ArrayList<MessageBean>());
                    // set adapter
                    adapter.addMessage(mb);
                    listView.setAdapter(adapter);
                    isShowTalk = true;
                    token = info.token;
                    UserPrefs.putString("conversation_token", token);
                    // set listeners
                    setListeners();
                } else if (data != null) {
                    UserPrefs.putString("conversation_token", data.token);
                    // set listeners
                    setListeners();
                    // load history
                    loadData(0, 10);
                }
            }
        });
    }

    /**
     * Writes info to the cache directory with Java serialization on a background thread; any
     * exception, including one raised when the object is not Serializable, is printed and
     * otherwise ignored.
     */
    private void cacheServiceInfo() {
        if (info != null) {
            // save the mServiceInfo to file for later access
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The file name is fixed, so each call overwrites the previous cached
                        // copy.
                        String path = getCacheDir().getPath() + "/mServiceInfo.serializable";
                        FileOutputStream os = new FileOutputStream(path);
                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(os);
                        objectOutputStream.writeObject(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Looks up the views and sets up the list so pulling down loads older history; load-more at
     * the bottom stays off because new messages come from polling.
     */
    private void initViews() {
        listView = (XListView) findViewById(R.id.livechat_listview);
        // Hides the list header's last-time view.
        listView.getLlLasttimeView().setVisibility(View.GONE);
        inputEdit = (EditText) findViewById(R.id.et_input);
        sendButton = (TextView) findViewById(R.id.tv_send);
        cameraButton = findViewById(R.id.iv_icon_camera);
        //refresh enabled
        listView.setPullRefreshEnable(true);
        //load more disabled
        listView.setPullLoadEnable(false);
    }

    /**
     * set the listener
     */
    public void setListeners() {
        // set the listener
        sendButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        // Keeps the send button enabled only while the input holds at least one character.
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(inputEdit.getText().toString())) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        // Pull-to-refresh uses messageCount as the page argument; with messageCount 10 the request
        // is loadData(10, 10).
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                loadData(messageCount, 10);
            }

            @Override
            public void onLoadMore() {
            }
        });

        // Tapping any row hides the soft keyboard, using the tapped row's window token.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager service = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                service.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    /**
     * Stops a new poll from starting while the previous fetchMessages call has not answered, even
     * when the timer fires again.
     */
    private boolean isRequesting = false;
    /**
     * Called by TimerService on each tick: asks for messages after lastMsgId and, on a non-empty
     * successful result, moves the cursor, rebuilds welcome and closing rows the same way as
     * loadData, and passes the batch to adapter.setMessages.
     */
    public TimerListener timerListener = new TimerListener() {
        @Override
        public void onTimer(int Interval) {
            if (!isRequesting) {
                isRequesting = true;
                ServiceApi.fetchMessages(token, lastMsgId, new ModelListWithStringCallback<MessageBean>() {

                    @Override
                    public void onResult(int err, List<MessageBean> list, String newLastMsgId) {
                        // success and not empty
                        if (ErrorCodes.isSuccessCode(err) && !TextUtil.isListEmpty(list)) {
                            // The cursor comes from the response's own value, not from the last
                            // item in the list.
                            lastMsgId = newLastMsgId;
                            List<MessageBean> tempList = new ArrayList<>();
                            int temCount = 0;
                            MessageBean temp;
                            for (MessageBean ms : list) {
                                temp = ms;
                                // 10 welcome
                                if (temp.type == 10) {
                                    if (TextUtils.isEmpty(temp.content.trim())) {
                                        // 如果可点击
                                        temp.typeTempClickable = true;
                                        temp = createMessage(10, -1, true, temp.timestamp);
                                    } else {
                                        // not clickable
                                        temp.typeTempClickable = false;
                                        temp = createMessage(10, Integer.parseInt(temp.content.trim()), false, temp.timestamp);
                                    }
                                    // The welcome text always comes from info.welcome, whatever
                                    // content the server sent.
                                    temp.content = info.welcome;
                                }
                                // close
                                if (temp.type == 11) {
                                    if (TextUtils.isEmpty(temp.content.trim())) {
                                        // 如果可点击
                                        temp.gradetempClickable = true;
                                        temp = createMessage(11, -1, true, temp.timestamp);
                                    } else {
                                        temp = createMessage(11, Integer.parseInt(temp.content.trim()), false, temp.timestamp);
                                        temp.gradetempClickable = false;
                                    }
                                    temp.content = info.conclusion;
                                }
                                // compare with the last message
                                if (tempList.size() > 0 && temp.id.equals(tempList.get(tempList.size() - 1).id)) {
                                    temCount++;
                                    continue;
                                }
                                // add message
                                tempList.add(tempList.size(), temp);
                            }
                            // count
                            messageCount += list.size() - temCount;
                            adapter.setMessages(tempList);
                            listView.setSelection(listView.getBottom());
                        }
                        // Reset after every response, including failures and empty lists, so the
                        // next tick can poll again.
                        isRequesting = false;
                    }
                });
            }
        }
    };

    /**
     * Polling starts only when the connection is made, not when bindService returns; the binder is
     * kept so unbindTimerService can release it.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // start the timer
            timerBinder = (TimerService.TimerBinder) service;
            //register the callback
            timerBinder.registerCallback(timerListener, 1000L, 2000L);
        }
    };

    /**
     * Set to true as soon as bindService is called, before the service connects; this makes the
     * many bindTimerService calls bind only once.
     */
    boolean serviceBound = false;

    /**
     * Releases the timer before unbinding so no more ticks reach timerListener; timerBinder may
     * still be null if the service never connected.
     */
    public void unbindTimerService() {
        if (serviceBound) {
            // stop the timer first
            if (timerBinder != null) {
                timerBinder.release();
                timerBinder = null;
            }
            // unbind the service
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Safe to call repeatedly: only the first call while unbound creates a binding, with
     * BIND_AUTO_CREATE starting TimerService if needed.
     */
    public void bindTimerService() {
        if (!serviceBound) {
            Intent intent = new Intent(LiveChatActivity.this, TimerService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Order matters: the content view must exist before initViews looks up views, and the views
     * must exist before loadServiceInfo's callback sets the adapter and listeners.
     */
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.title_live_chat);
        setContentView(R.layout.activity_live_chat);
        initViews();
        loadServiceInfo();
    }

    /**
     * Works out which photo to send from the result: request 3 with the stored flag only rebinds
     * the timer; request 1 takes the saved camera path; request 2 takes the first path from the
     * picker's "result" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This local shadows the photo field and is what gets sent.
        String photo = null;
        if (requestCode == 3 && UserPrefs.getBoolean("start_imagebrowseractivity", false)) {
            bindTimerService();
        }
        //camera
        else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                photo = this.photo;
            }
            // The camera path is cleared whatever the result, so a cancelled capture sends
            // nothing.
            this.photo = null;
        }
        // photo picker
        else if (requestCode == 2 && resultCode == RESULT_OK) {
            List<String> list = (List<String>) data
                    .getSerializableExtra("result");
            if (!TextUtil.isListEmpty(list)) {
                photo = list.get(0);
            }
        }

        // No photo, a cancel, or request 3 ends here without sending.
        if (photo == null) {
            return;
        }
        // show the progress dialog
        if (isDialogIdle()) {
            // If a dialog is still showing, the photo is dropped without feedback.
            submitting = DialogUtils.showLoadingDialog(LiveChatActivity.this);
            // if already launched
            if (isChating) {
                // update token
                token = UserPrefs.getString("conversation_token", null);
                // process the image
                processImage(photo);
            } else {
                // get the next item key
                final TreeMap<Integer, FaqItem> gradetemp = info.typetemp;
                // The last entry of info.typetemp supplies the key that starts a conversation; an
                // empty map makes lastKey throw NoSuchElementException.
                final int nextPosition = gradetemp.lastKey();
                final String key = String.valueOf(gradetemp.get(nextPosition).key);
                final String imagePath = photo;
                // submit Image
                ServiceApi.submitImage(key, photo, new ModelCallback<JsonItem>() {

                    @Override
                    public void onResult(int err, JsonItem json) {
                        // On an error the dialog is closed and nothing else happens; the chat
                        // stays not started.
                        dismissProgressDialog();
                        // success
                        if (ErrorCodes.isSuccessCode(err)) {
                            // position
                            setNextTypeTempItemClickable(nextPosition);
                            // start the conversation
                            isChating = true;
                            // we have two messages
                            messageCount = messageCount + 2;
                            if (json != null) {
                                // set the token
                                token = json.getString("token");
                                // replace with the new one
                                UserPrefs.putString("conversation_token", token);

                                if (info != null)
                                    info.token = token;

                                // create message
                                MessageBean mb = MessageBean.createFromItem(json, imagePath);
                                // last message id
                                lastMsgId = mb.id;
                                adapter.addMessage(mb);
                                adapter.notifyDataSetChanged();
                                listView.setSelection(listView.getBottom());
                                // show a temp message
                                showWaitingMessage(mb.timestamp);
                            } else {
                                // failed
                                ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                            }
                            // bindTimerService
                            bindTimerService();
                        }
                    }
                });
            }
        }
    }

    /**
     * Closes the action sheet if one exists; otherwise it stops polling before the activity
     * finishes.
     */
    @Override
    public void onBackPressed() {
        if (actionSheet != null) {
            actionSheet.dismiss();
        } else {
            unbindTimerService();
            finish();
        }
    }

    /**
     * Handles the send and camera buttons, which get their listeners in setListeners, only after
     * info has loaded.
     */
    @Override
    public void onClick(View v) {
        // send
        if (v.getId() == R.id.tv_send) {
            // network check
            if (!TextUtil.isNetworkAvailable(this)) {
                ResourceHelper.showShortToastRes(R.string.tip_network_unavailable);
                return;
            }
            final String msg = inputEdit.getText().toString();
            // empty check
            if (!TextUtils.isEmpty(msg) && isDialogIdle()) {
                submitting = DialogUtils.showLoadingDialog(LiveChatActivity.this);
                // if chat started
                if (isChating) {
                    // update the token
                    token = UserPrefs.getString("conversation_token", null);
                    // On success the new row is appended, messageCount grows by one and the
                    // polling cursor moves to the returned msgid.
                    ServiceApi.sendText(token, msg, new ModelCallback<SendMsgBean>() {
                        @Override
                        public void onResult(int err, SendMsgBean data) {
                            // dismiss the dialog
                            dismissProgressDialog();
                            // success
                            if (ErrorCodes.isSuccessCode(err) && data != null) {
                                messageCount++;
                                MessageBean mb = MessageBean.createFromItem(data, msg);
                                mb.contentTextType = 1;
                                mb.type = 1;
                                lastMsgId = data.msgid;
                                // The adapter may not exist yet if the history response has not
                                // arrived.
                                if (adapter == null) {
                                    adapter = new ChatListAdapter(LiveChatActivity.this, new ArrayList<MessageBean>());
                                }
                                adapter.addMessage(mb);
                                adapter.notifyDataSetChanged();
                                listView.setSelection(listView.getBottom());
                            } else {
                                // failed
                                ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                            }
                        }
                    });
                } else {
                    // get the next item key
                    final TreeMap<Integer, FaqItem> gradetemp = info.typetemp;
                    // last position
                    final int nextPosition = gradetemp.lastKey();
                    // key
                    final String key = String.valueOf(gradetemp.get(nextPosition).key);
                    //submit text
                    ServiceApi.submitText(key, msg, new ModelCallback<StartBean>() {
                        // Starts the conversation: the option list is frozen, the returned token
                        // becomes current, the user's message and a waiting placeholder are added,
                        // and polling is bound. On an error only the dialog closes.
                        @Override
                        public void onResult(int err, StartBean data) {
                            // dismiss the dialog
                            dismissProgressDialog();
                            if (ErrorCodes.isSuccessCode(err)) {
                                setNextTypeTempItemClickable(nextPosition);
                                // start the chat
                                isChating = true;
                                // we have two messages
                                messageCount = messageCount + 2;

                                if (data != null) {
                                    lastMsgId = data.msgid;
                                    // last token
                                    token = data.token;
                                    UserPrefs.putString("conversation_token", token);

                                    if (info != null)
                                        info.token = token;

                                    // set the token
                                    UserPrefs.putString("conversation_token", data.token);
                                    // build
                                    MessageBean mb = MessageBean.createFromItem(data, msg);
                                    mb.contentTextType = 1;
                                    mb.type = 1;
                                    // Marks the row as the user's own, unlike the placeholder
                                    // added by addStartMessage.
                                    mb.uid = AccountManager2.getUserId();
                                    mb.typeTempClickable = false;
                                    // set adapter
                                    if (adapter == null) {
                                        adapter = new ChatListAdapter(LiveChatActivity.this, new ArrayList<MessageBean>());
                                    }
                                    adapter.addMessage(mb);
                                    adapter.notifyDataSetChanged();
                                    listView.setSelection(listView.getBottom());
                                    addStartMessage(data);
                                } else {
                                    ResourceHelper.showShortToastRes(R.string.errcode_100100107);
                                }
                                // bind timer Service
                                bindTimerService();
                            }
                        }
                    });
                }
                // The input is cleared as soon as the request is sent, before its result arrives.
                inputEdit.setText("");
                inputEdit.setHint("");
            }
        }
        // Opens the photo picker for a single photo with a camera option; the chosen path comes
        // back through onActivityResult with request code 2.
        if (v.getId() == R.id.iv_icon_camera) {
            // network check
            if (!TextUtil.isNetworkAvailable(this)) {
                ResourceHelper.showShortToastRes(R.string.tip_network_unavailable);
                return;
            }
            //jump to the selection
            PhotoPickerIntent intent = new PhotoPickerIntent(this);
            intent.setPhotoCount(1);
            intent.setShowCamera(true);
            startActivityForResult(intent, 2);

            String[] strings = {getString(R.string.take_a_picture),
                    getString(R.string.choose_from_photos)};
        }
    }

    @Override
    protected void onDestroy() {
        // Removes pending handler messages so a compressed image posted before destroy is not
        // uploaded afterwards.
        super.onDestroy();
        if (sendTextMsgHandler != null) {
            sendTextMsgHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including up navigation, stops polling before the default handling.
        unbindTimerService();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen clears the stored unread-message flag.
        UserPrefs.putBoolean("has_unread_message", false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (info != null) {
            if (info.status != GetInfoBean.STATUS_ISOVER) {
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
