/*
 * Base fragment that acts as a self-contained page. It inflates its root view once and reuses it
 * across view recreation, sets up a toolbar with status-bar immersion, wraps the content in a
 * SwipeBackLayout, and tracks its own lifecycle state for isStateActive. Navigation goes through
 * the host's FragmentNavigator. Results travel either to a parent fragment's onActivityResult when
 * goBack runs, or to the activity through setResult. Subclass state is stored in the arguments by
 * onSaveState and handed back through onRestoreState; onFreshStart runs when nothing was saved.
 */
package com.cydedex.library.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.R;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.permission.PermissionRequest;
import com.cydedex.library.swipeback.SwipeBackLayout;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class SwipeBackFragment extends Fragment {
    /**
     * Key in the platform bundle for the hidden flag; onCreate reads it back to re-apply hide or
     * show.
     */
    private static final String SWIPEBACKFRAGMENT_STATE_SAVE_IS_HIDDEN = "SWIPEBACKFRAGMENT_STATE_SAVE_IS_HIDDEN";
    /**
     * 用于切换Fragment的回调，需要实现FragmentNavigator接口的Activity容器
     */
    protected FragmentNavigator callback;
    /**
     * 如果设置了这个值（且设置了parentFragment），返回时结果会回传给parentFragment，否则直接设置给Activity
     */
    private int requestCode = -1;
    /**
     * 在设置了requestCode和parentFragment时才生效。代表了返回的结果值，回到调用它的Fragment时会传入这个结果值。
     */
    private int resultCode = 0;
    /**
     * Intent delivered to the parent fragment in goBack. It is set only by setResultWithIntent,
     * and only when both a request code and a parent are present.
     */
    private Intent resultIntent;

    /**
     * Fragment所在的父容器
     */
    protected Activity activity = null;
    /**
     * Fragment that receives onActivityResult in goBack; when null, results go to the activity
     * instead.
     */
    private Fragment parentFragment;
    /**
     * True from onAttach(Activity) until onDetach; it is one half of the isStateActive check.
     */
    private boolean attached = false;
    /**
     * Subclass state bundle. saveInstanceBundle fills it through onSaveState and copies it into
     * the arguments, and restoreInstanceBundle reads it back from there.
     */
    protected Bundle savedState;
    private boolean animationDisabled = false;
    private Animation noAnimation;
    private View contentView = null;
    private View loadingView = null;
    private View emptyView = null;
    /**
     * Set in onCreate; applyImmersionBar does nothing while it is still null.
     */
    private Fragment selfFragment;
    private SwipeBackLayout swipeBackLayout;
    /**
     * Values for lifecycleState. The callbacks below move between them, and isStateActive treats
     * DETACHED and DESTROYED as inactive.
     */
    private static final int FRAGMENT_DETACHED = 0;
    private static final int FRAGMENT_CREATED = 1;
    private static final int FRAGMENT_STARTED = 2;
    private static final int FRAGMENT_RESUMED = 3;
    private static final int FRAGMENT_DESTROYED = 4;
    public int lifecycleState = FRAGMENT_DETACHED;

    /**
     * fragment中使用的toolbar
     */
    protected Toolbar toolbar;

    /**
     * 提供沉浸式状态栏支持
     */
    protected ImmersionBar immersionBar;
    /**
     * fragment的根布局
     */
    protected View rootView;

    //-------------------------------------------------------------------
    //    ~~~~~~~ fragment 生命周期相关回调方法
    //-------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        Log.e("base", "Fragment  ------  " + this.getClass().getSimpleName());
        super.onAttach(context);

        // When the host does not implement FragmentNavigator, callback stays null and every
        // navigation call throws NullPointerException.
        if (context instanceof FragmentNavigator) {
            callback = (FragmentNavigator) context;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This overload is the one that records the activity and the attached flag; the Context
        // overload only stores the navigator.
        this.activity = activity;

        attached = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers only when the subclass opts in. onDestroy unregisters under the same check, so
        // needsEventBus must return the same value both times.
        if (needsEventBus()) {
            EventBus.getDefault().register(this);
        }
        selfFragment = this;
        lifecycleState = FRAGMENT_CREATED;

        //保存fragment的隐藏或者显示状态
        if (savedInstanceState != null){
            boolean isHidden = savedInstanceState.getBoolean(SWIPEBACKFRAGMENT_STATE_SAVE_IS_HIDDEN);
            // On a restore, a transaction on the fragment manager re-applies the saved hidden or
            // shown state.
            FragmentTransaction tx = getFragmentManager().beginTransaction();
            if (isHidden){
                tx.hide(this);
            }else {
                tx.show(this);
            }
            tx.commit();
        }

        noAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.no_anim);
        // The swipe layout must exist before onCreateView, which wraps the root view in it.
        initSwipeBack();
    }

    private void initSwipeBack(){
        // With swipe-back off, swipeBackLayout stays null. Later uses either check
        // isSwipeBackEnabled or test for null.
        if (isSwipeBackEnabled()){
            swipeBackLayout = new SwipeBackLayout(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            swipeBackLayout.setLayoutParams(params);
            swipeBackLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built and the toolbar set up only when rootView is null. After
        // onDestroyView the same view tree is handed out again, and rootView is cleared only in
        // onDestroy.
        if (rootView == null){
            rootView = createContentView(inflater,container);
            initToolbar();
        }

        View result = rootView;
        if (isSwipeBackEnabled()){
            // Each call re-wraps the root view in the single SwipeBackLayout created in onCreate.
            result = wrapWithSwipeBack(rootView);
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, including when the root view was reused.
        initViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resets the state to CREATED; onStart and onResume then advance it.
        lifecycleState = FRAGMENT_CREATED;

        // With swipe-back on, getView returns the SwipeBackLayout, so applyWindowBackground paints
        // its first child instead.
        View view = getView();
        applyWindowBackground(view);
        if (view != null) {
            //防止点击事件穿透
            view.setClickable(true);
        }

        // With no back stack entries, a gesture currently enabled on the layout is switched off.
        if (isSwipeBackEnabled() && getActivityFragmentManager().getBackStackEntryCount() == 0){
            if (swipeBackLayout.getEnableValue()){
                setSwipeGestureEnabled(false);
            }
        }
        // initData runs before the restore. On a restored fragment, onRestoreState therefore sees
        // data already initialised, and onFreshStart receives the platform bundle, which may be
        // null.
        initData(savedInstanceState);
        //如果arguments中没有保存的状态，就回调onFreshStart来给开发者初始化状态
        if (!restoreInstanceBundle()) {
            onFreshStart(savedInstanceState);
        }
    }

    private void applyWindowBackground(View view){
        // Fills in the theme's window background only where none is set: on the view itself, or on
        // the first child when the view is the swipe wrapper.
        if (view != null && !(view instanceof SwipeBackLayout) && (view.getBackground() == null)){
            view.setBackgroundResource(getWindowBackgroundRes());
        }else if (view instanceof SwipeBackLayout){
            View child = ((SwipeBackLayout) view).getChildAt(0);
            if (child != null && child.getBackground() == null){
                child.setBackgroundResource(getWindowBackgroundRes());
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // When animationDisabled is true every transition uses R.anim.no_anim. When false, the
        // default animation is used.
        if (animationDisabled){
            return noAnimation;
        }else{
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
        callback = null;
        try {
            // Clears the support library's private child FragmentManager field through reflection.
            // If that field is absent or inaccessible, detaching fails with a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this,null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected int getWindowBackgroundRes(){
        // Reads the current theme's windowBackground attribute; 0 comes back when it is not a
        // resource reference.
        TypedArray array = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int res = array.getResourceId(0,0);
        array.recycle();
        return res;
    }

    /**
     * fragment支持侧滑退出
     * @return
     */
    public boolean isSwipeBackEnabled(){
        // Subclasses return false here to get the bare root view without a SwipeBackLayout.
        return true;
    }

    /**
     * 是否可以滑动
     * @param enabled
     */
    public void setSwipeGestureEnabled(boolean enabled) {
        if (swipeBackLayout != null) {
            swipeBackLayout.setEnableGesture(enabled);
        }
    }

    /**
     * 是否关闭fragment的动画（为true时使用无动画）
     * @param disabled
     */
    public void setAnimationDisabled(boolean disabled){
        animationDisabled = disabled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the hidden flag in the platform bundle, and separately stashes the subclass state
        // in the arguments.
        outState.putBoolean(SWIPEBACKFRAGMENT_STATE_SAVE_IS_HIDDEN,isHidden());
        saveInstanceBundle();
    }

    private void saveInstanceBundle()
    {
        // A new bundle is made only while a view exists. Otherwise the previous savedState, if
        // any, is written again, so state saved earlier survives calls made after the view is
        // gone.
        if (getView() != null) {
            savedState = new Bundle();
            onSaveState(savedState);
        }

        if (savedState != null) {
            // Without arguments nothing is stored, so restoreInstanceBundle reports no state and
            // onFreshStart runs.
            Bundle args = getArguments();
            if (args != null) {
                args.putBundle("key_bundle_instance", savedState);
            }
        }
    }

    private boolean restoreInstanceBundle()
    {
        // Returns true only when the arguments hold a bundle under the shared key, in which case
        // onRestoreState receives it.
        boolean restored = false;
        Bundle args = getArguments();
        if (args != null)
        {
            savedState = args.getBundle("key_bundle_instance");
            if (savedState != null) {
                restored = true;
                onRestoreState(savedState);
            }
        }
        return restored;
    }

    @Override
    public void onStart() {
        super.onStart();

        lifecycleState = FRAGMENT_STARTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleState = FRAGMENT_RESUMED;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause drops back to STARTED and onStop to CREATED, mirroring the forward moves.
        lifecycleState = FRAGMENT_STARTED;
    }

    @Override
    public void onStop() {
        super.onStop();
        lifecycleState = FRAGMENT_CREATED;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // DESTROYED as soon as the view goes, so isStateActive is false until onActivityCreated
        // runs again for a new view.
        lifecycleState = FRAGMENT_DESTROYED;
    }

    public void onDestroy() {
        super.onDestroy();

        lifecycleState = FRAGMENT_DESTROYED;

        // Uses the same needsEventBus check as onCreate; the immersion bar created in
        // applyImmersionBar is released next.
        if (needsEventBus()){
            EventBus.getDefault().unregister(this);
        }

        if (immersionBar != null){
            immersionBar.destroy();
        }

        activity = null;
        // Clearing rootView ends the view reuse that onCreateView relies on.
        rootView = null;
        super.onDestroyView();

        // Saves state into the arguments once more at destroy, so a fragment rebuilt with the same
        // arguments can restore it.
        saveInstanceBundle();
    }

    protected View wrapWithSwipeBack(View contentView){
        // The content view goes inside the swipe layout, and the swipe layout is what the fragment
        // displays.
        swipeBackLayout.attachToFragment(this,contentView);
        return swipeBackLayout;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the hide transition is forwarded to the swipe layout; showing again does nothing
        // here.
        if (hidden && swipeBackLayout != null){
            swipeBackLayout.hiddenFragment();
        }
    }

    /**
     * 创建View
     * @param inflater
     * @param parent
     * @return
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup parent);

    /**
     * 初始化控件
     */
    protected abstract void initViews();

    /**
     * 初始化fragment数据
     * @param savedInstanceState
     */
    protected abstract void initData(Bundle savedInstanceState);

    /**
     * 判断当前fragment的attached和lifecycleState 状态，避免
     * IllegalStateException: Fragment not attached to Activity，
     * @return
     */
    public boolean isStateActive()
    {
        // Example: after onDestroyView the state is DESTROYED, so this returns false even while
        // still attached.
        return attached && lifecycleState != FRAGMENT_DETACHED && lifecycleState != FRAGMENT_DESTROYED;
    }

    /**
     * 直接获取fragment所在的activity中的support包中的FragmentManager
     * @return
     */
    protected FragmentManager getActivityFragmentManager() {
        // getActivity is null while detached, so this throws then.
        return getActivity().getSupportFragmentManager();
    }

    protected void showToast(String msg) {
        // Uses the activity field, which is null before attach and after onDestroy.
        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    //----------------------------------------------------------------------
    //    ~~~~~~       EventBus事件相关
    //----------------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBus(EventMessage event)
    {
        // Receives events only when registered through needsEventBus; null events are dropped.
        if (event != null)
        {
            onEventBusMessage(event);
        }
    }

    protected boolean needsEventBus()
    {
        // Default is no registration; override to return true and implement onEventBusMessage.
        return false;
    }

    /**
     * Override to receive Event Bus messages.
     * @param event
     */
    protected void onEventBusMessage(EventMessage event) {
    }


    /**
     * Posts an event to the default EventBus.
     * @param a_Event
     */
    public void postEvent(EventMessage a_Event)
    {
        EventBus.getDefault().post(a_Event);
    }
    //----------------------------------------------------------------------
    //    ~~~~~~       EventBus 事件结束
    //----------------------------------------------------------------------

    /**
     * 在UI线程中执行
     * @see Activity#runOnUiThread(Runnable)
     */
    public void runOnUiThread(Runnable a_Runnable)
    {
        // Delegates to the host activity, so the fragment must be attached.
        getActivity().runOnUiThread(a_Runnable);
    }

    /**
     * 获取colors.xml color资源颜色值
     * @param a_Res
     * @return
     */
    public int getColorValue(int a_Res)
    {
        return getResources().getColor(a_Res);
    }

    public float getDimensionValue(int a_Res)
    {
        return getResources().getDimension(a_Res);
    }

    //-------------------------------------------------------------------------------
    //    ~~~~~~      fragment传参，从arguments中获取各种类型的参数
    //-------------------------------------------------------------------------------

    /**
     * 从argument中获取一个String参数
     * @param key	参数key
     * @return		参数值
     */
    protected String getStringArg(String key) {
        // Each argument getter returns the given default, or null, when there are no arguments or
        // the key is absent.
        String value = null;
        Bundle args = getArguments();
        if (args != null) {
            value = args.getString(key, null);
        }
        return value;
    }

    protected boolean getBooleanArg(String key, boolean defValue) {
        boolean value = defValue;
        Bundle args = getArguments();
        if (args != null) {
            value = args.getBoolean(key, defValue);
        }
        return value;
    }

    protected int getIntArg(String key, int defValue) {
        int value = defValue;
        Bundle args = getArguments();
        if (args != null) {
            value = args.getInt(key, value);
        }
        return value;
    }

    protected long getLongArg(String key, long defValue) {
        long value = defValue;
        Bundle args = getArguments();
        if (args != null) {
            value = args.getLong(key, value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Serializable> T getSerializableArg(String key) {
        T t = null;
        Bundle args = getArguments();
        // The unchecked cast is not checked here, so a stored value of another type fails with
        // ClassCastException where the result is used.
        if (args != null && args.containsKey(key)) {
            t = (T) args.getSerializable(key);
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Parcelable> T getParcelableArg(String key) {
        T t = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey(key)) {
            t = (T) args.getParcelable(key);
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    public <T extends Parcelable> ArrayList<T> getParcelableListArg(String key) {
        ArrayList<T> t = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey(key)) {
            t = args.getParcelableArrayList(key);
        }
        return t;
    }
    //-------------------------------------------------------------------------------
    //            ~~~~~~      fragment传参结束
    //-------------------------------------------------------------------------------

    //-------------------------------------------------------------------------------
    //            ~~~~~~      toolbar自定义配置
    //-------------------------------------------------------------------------------

    /**
     * 初始化toolbar，因为fragment需要独立在activity之外作为一个完整页面，
     * 因此不能像activity那样初始化toolbar。
     */
    protected void initToolbar(){
        // Runs from onCreateView once the root view exists. It needs a common_toolbar view inside
        // that root and an AppCompatActivity host.
        if (rootView != null){
            //拿到toolbar实例
            toolbar = (Toolbar)findView(R.id.common_toolbar);
            //初始化toolbar
            if (toolbar != null && activity instanceof AppCompatActivity){
                ((AppCompatActivity)activity).setSupportActionBar(toolbar);

                // The toolbar has just become the activity's support action bar. The up arrow is
                // shown unless a subclass turns it off, as CustomToolbarFragment does.
                if (isToolbarEnabled()){
                    ((AppCompatActivity)activity).getSupportActionBar().setHomeButtonEnabled(true);
                    ((AppCompatActivity)activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                //toolbar沉浸
                applyImmersionBar(toolbar);

                // The navigation icon defers to the activity's onBackPressed, not to goBack.
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
            }
        }
    }

    /**
     * 将给定的view沉浸到状态栏（需要保证view带padding属性）
     * @param statusView
     */
    protected void applyImmersionBar(View statusView){

        // Immersion waits until onCreate has set selfFragment. The bar is kept in a field so
        // onDestroy can destroy it.
        if (isImmersionEnabled() && selfFragment != null){
            immersionBar = ImmersionBar.with(selfFragment);

            //设置状态栏
            immersionBar.titleBar(statusView);

            // When the shared white-theme flag is set, dark status-bar text is requested.
            if (BaseActivity.IS_USE_WHITE_THEME){
                immersionBar.statusBarDarkFont(true,0.2f);
            }

            immersionBar.init();
        }
    }

    /**
     * 将给定的view沉浸到状态栏
     */
    protected void applyImmersionBarWithPadding(View statusContainer,int paddingToAdd){

        if (isImmersionEnabled() && selfFragment != null){
            immersionBar = ImmersionBar.with(selfFragment);

            //设置状态栏
            immersionBar.titleBar(statusContainer);
            // Same as applyImmersionBar, plus the extra padding passed to titleBarPadding.
            immersionBar.titleBarPadding(paddingToAdd);

            if (BaseActivity.IS_USE_WHITE_THEME){
                immersionBar.statusBarDarkFont(true,0.2f);
            }

            immersionBar.init();
        }
    }

    /**
     * 是否支持自动沉浸。
     * @return
     */
    protected boolean isImmersionEnabled(){
        return true;
    }

    /**
     * 是否显示toolbar的返回按钮，默认为true。
     * @return
     */
    protected boolean isToolbarEnabled(){
        return true;
    }

    /**
     * 返回上一个fragment；回退栈中不超过一个fragment时直接关闭当前activity
     */
    protected void goBack(){
        // The parent receives the stored request code, result code and intent before the pop.
        // Without a parent, setResultWithIntent has already sent the result to the activity.
        if (parentFragment != null) {
            parentFragment.onActivityResult(requestCode,resultCode,resultIntent);
        }

        FragmentManager manager = getActivityFragmentManager();

        // With zero or one back stack entry the activity is finished. Example: a count of 3 pops
        // one entry, leaving 2.
        if (manager.getBackStackEntryCount() <= 1){
            finishActivitySafely();
        }else {
            manager.popBackStack();
        }
    }

    /**
     * 关闭当前activity
     */
    protected void finishActivitySafely(){
        if (getActivity() != null)
        {
            getActivity().finish();
        }
    }

    //-------------------------------------------------------------------------------
    //            ~~~~~~      toolbar自定义配置结束
    //-------------------------------------------------------------------------------


    //-------------------------------------------------------------------------------
    //   ~~~~~~~~    fragment状态恢复的相关回调，开发者可通过重写该方法增加状态恢复逻辑。
    //-------------------------------------------------------------------------------

    /**
     * 在新建一个FRAGMENT时被通知
     * @param savedInstanceState 自己的状态保存包，可能是空的
     */
    protected void onFreshStart(Bundle savedInstanceState){
    }

    /**
     * 在从历史中取回一个之前被销毁了的Fragment，要从状态包中恢复数据和业务状态时被通知
     * 约束：这个方法和onSaveState是成对实现的，onSaveState中产生的Bundle数据和业务状态就是给这个方法专用的，其他地方不用。
     * @param savedInstanceState 自己的专用数据包，不可能是空的，只可能是从onSaveState中保存的包
     */
    protected void onRestoreState(Bundle savedInstanceState){
    }

    /**
     * 在将要进入历史状态时，保存自己的状态
     * 约束：这个方法和onRestoreState是成对实现的，onSaveState中产生的Bundle数据和业务状态就是给这个方法专用的，其他地方不用。
     * @param outState 自己的状态保存包
     */
    protected void onSaveState(Bundle outState){
    }

    public final <T extends View> T findView(int id){
        // Returns null before the root view exists or after onDestroy. The cast is unchecked, so
        // the wrong T fails at the caller.
        return (rootView == null) ? null : (T)rootView.findViewById(id);
    }

    /**
     * 该方法由开发者重写，fragment内部不被使用。
     * @return
     */
    public boolean onBackPressed(){
        return false;
    }

    /**
     * 切换显示状态
     * @param hide
     */
    public void showOrHideFragment(Fragment toHide, boolean hide){
        // Needs a FragmentNavigator host; callback is null otherwise, and after onDetach.
        callback.showOrHideFragment(toHide,hide);
    }

    public void finishActivity(){
        Activity activity = getActivity();
        if (activity != null){
            activity.finish();
        }
    }

    /**
     * 打开另外一个Fragment，等当前添加的Fragment被弹出堆栈后，调用{@link Fragment#onActivityResult}方法。
     * @param fragment
     * @param requestCode
     */
    public void startFragmentForResult(Fragment fragment, int requestCode){
        callback.startFragmentForResult(this, fragment,requestCode);
    }

    public void startFragment(Fragment fragment){
        callback.startFragment(this,fragment);
    }

    public void startFragmentClass(Class<? extends Fragment> fragmeentClass){
        callback.startFragmentClass(this,fragmeentClass);
    }

    public void startFragmentClassWithArgs(Class<? extends Fragment> fragmentClass,Bundle args){
        callback.startFragmentClassWithArgs(this,fragmentClass,args);
    }

    public void startFragmentClassForResult(Class<? extends Fragment> fragmentClass,int requestCode){
        callback.startFragmentClassForResult(this,fragmentClass,requestCode);
    }

    public void startFragmentClassForResultWithArgs(Class<? extends Fragment> fragmentClass,Bundle args,int requestCode){
        callback.startFragmentClassForResultWithArgs(this,fragmentClass,args,requestCode);
    }

    /**
     * 设置该Fragment被销毁后activity向上一个activity的回传值。
     * @param resultCode
     * @see Activity#setResult(int).
     */
    public final void setResultCode(int resultCode){
        setResultWithIntent(resultCode,null);
    }

    public final void setResultWithIntent(int resultCode,Intent resultData){
        synchronized (this){
            // Example: with requestCode left at -1, the code goes straight to the activity. With
            // request code 5 and a parent set, the values wait in fields until goBack hands them
            // to the parent.
            if (requestCode == -1 || parentFragment == null){
                Activity activity = getActivity();
                if (activity != null){
                    activity.setResult(resultCode,resultData);
                }
            }else {
                this.resultCode = resultCode;
                this.resultIntent = resultData;
            }
        }
    }

    /**
     * 用于fragment中设置toolbar
     * @param visibility
     */
    public void setActionBarVisible(int visibility)
    {
        // The cast throws if the host is not an AppCompatActivity; a missing action bar makes this
        // a no-op.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity.getSupportActionBar() != null)
        {
            // Any value other than VISIBLE, including INVISIBLE, hides the bar.
            if (visibility == View.VISIBLE)
            {
                activity.getSupportActionBar().show();
            }
            else
            {
                activity.getSupportActionBar().hide();
            }
        }
    }

    /**
     * 获取toolbar实例。
     * @return
     */
    public Toolbar getToolbar(){
        return toolbar;
    }

    public void setTitleRes(int resId){
        ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (bar != null){
            bar.setTitle(resId);
        }
    }

    public void setTitleText(CharSequence text){
        ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (bar != null){
            // The text is parsed as HTML and reduced to plain text, so markup is stripped. text
            // must not be null.
            bar.setTitle(Html.fromHtml(text.toString()).toString());
        }
    }

    /**
     * Pair with setRequestCode; both must be set for results to reach the parent instead of the
     * activity.
     */
    public void setParentFragmentForResult(Fragment parentFragment){
        this.parentFragment = parentFragment;
    }

    public void setRequestCode(int requestCode){
        this.requestCode = requestCode;
    }

    public void hideToolbar()
    {
        if (toolbar != null)
        {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * 重写startActivityForResult，启动前先交给prepareIntent处理Intent
     * @param intent
     * @param a_RequestCode
     */
    @Override
    public void startActivityForResult(Intent intent, int a_RequestCode)
    {
        // prepareIntent is empty, so the intent is passed on unchanged.
        prepareIntent(intent);
        super.startActivityForResult(intent, a_RequestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int a_RequestCode, Bundle a_Options)
    {
        prepareIntent(intent);
        super.startActivityForResult(intent, a_RequestCode, a_Options);
    }

    private void prepareIntent(Intent intent){
    }


    //----------------------------------------------------------------------
    //            ~~~~~ loading view 相关配置
    //----------------------------------------------------------------------
    /**
     * 初始化加载中的相关布局
     * @param contentView
     */
    protected void initLoadingViews(View contentView){
        // The loading and empty views are searched among contentView's siblings. The content view
        // must already sit in a ViewGroup that holds ll_loading and tv_empty.
        this.contentView = contentView;
        loadingView = ((ViewGroup)this.contentView.getParent()).findViewById(R.id.ll_loading);
        emptyView = ((ViewGroup)this.contentView.getParent()).findViewById(R.id.tv_empty);
    }

    /**
     * 已经拿到了刷新结果并处理后，设置是否为空
     */
    protected void showEmptyState(boolean isEmpty){
        // All three views must have been found by initLoadingViews. Exactly one of them ends up
        // visible.
        if (isEmpty){
            contentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }else {
            contentView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }

    protected void showContent(){
        contentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    protected void showLoading(){
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    //----------------------------------------------------------------------
    //            ~~~~~ loading view 结束
    //----------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any single refusal counts as denied. An empty grantResults array, as with a cancelled
        // request, also reports denied.
        List<String> deniedPermissions = new ArrayList<>();
        // permissions and grantResults are read by the same index. Example: grants of GRANTED then
        // DENIED put the second permission in the denied list and report denial for the request
        // code.
        for (int i = 0;i < grantResults.length;i++){
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                deniedPermissions.add(permissions[i]);
            }
        }
        if (deniedPermissions.size() > 0 || grantResults.length == 0){
            PermissionRequest.notifyDenied(requestCode);
        }else {
            PermissionRequest.notifyGranted(requestCode);
        }
    }
}
