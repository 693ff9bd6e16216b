/*
 * Gathers static Android helpers that reach resources through the application context from
 * CydedexApp: resource and package lookups, screen and system-bar queries, toasts,
 * foreground-service start-up and dp conversion. Two pieces of process-wide state are shared. One
 * is a single Toast, kept in ToastState with its original position and reused by every show method
 * through obtainToast. The other is one NotificationChannel made on the first foreground start.
 * startServiceCompat and startForegroundCompat pair up on Android O and later, where a service
 * launched with startForegroundService must call startForeground soon after it starts.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.CydedexApp;
import com.cydedex.R;

import java.lang.reflect.Method;

public class ResourceHelper
{
    /**
     * Pairs the shared Toast with the gravity and offsets it had when created. showCenteredToast
     * changes the gravity on that same Toast, so applyPosition restores the original position on
     * each reuse; without it, a short or long toast shown after a centered one would also be
     * centered.
     */
    static final class ToastState
    {
        public final Toast toast;
        public final int gravity;
        public final int xOffset;
        public final int yOffset;

        public ToastState(Toast toast)
        {
            this.toast = toast;
            gravity = toast.getGravity();
            xOffset = toast.getXOffset();
            yOffset = toast.getYOffset();
        }

        public void applyPosition()
        {
            toast.setGravity(gravity, xOffset, yOffset);
        }
    }

    /**
     * Null until the first toast is shown; it is read and written without locking.
     */
    private static ToastState toastHolder = null;

    /**
     * 获取当前应用的包信息
     *
     * @return PackageInfo 包信息对象，获取失败时返回空的PackageInfo
     */
    public static PackageInfo getPackageInfo()
    {
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = CydedexApp.getAppContext().getPackageManager().getPackageInfo(ResourceHelper.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace(System.err);
        }
        // A missing package yields an empty PackageInfo instead of null, whose fields hold Java
        // defaults such as a null versionName.
        if (packageInfo == null)
        {
            packageInfo = new PackageInfo();
        }
        return packageInfo;
    }

    public static boolean isPortrait()
    {
        return getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * A large or extra-large screen layout counts as a tablet.
     */
    public static boolean isTablet()
    {
        int size = getAppResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Context getAppContext()
    {
        return CydedexApp.getAppContext();
    }

    public static Resources getAppResources()
    {
        return getAppContext().getResources();
    }

    public static String getString(int resId)
    {
        return getAppResources().getString(resId);
    }

    public static String getStringFormat(int resId, Object... formatArgs)
    {
        return getAppResources().getString(resId, formatArgs);
    }

    public static int getColor(int id)
    {
        return getAppResources().getColor(id);
    }

    public static boolean getBoolean(int id)
    {
        return getAppResources().getBoolean(id);
    }

    public static String getPackageName()
    {
        return getAppContext().getPackageName();
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in this package; the
     * show*Res methods skip such an id.
     */
    public static int getResourceId(String name, String defType)
    {
        Resources resources = ResourceHelper.getAppResources();
        String packageName = ResourceHelper.getPackageName();
        return resources.getIdentifier(name, defType, packageName);
    }

    public static int getStringResId(String name)
    {
        return getResourceId(name, "string");
    }

    public static int getDrawableResId(String name)
    {
        return getResourceId(name, "drawable");
    }

    public static int getNavigationBarHeight()
    {
        Resources resources = ResourceHelper.getAppResources();
        // If the platform lacks this dimen, the id is 0 and getDimensionPixelOffset throws
        // Resources.NotFoundException; the offset form truncates to whole pixels.
        // getStatusBarHeight behaves the same way.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelOffset(resourceId);
    }

    public static int getStatusBarHeight()
    {
        Resources resources = ResourceHelper.getAppResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelOffset(resourceId);
    }

    public static boolean hasNavigationBar()
    {
        boolean ret = false;
        // A missing bool (id 0) leaves the answer false unless the property below sets it.
        int id = getAppResources().getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0)
        {
            ret = getBoolean(id);
        }
        // 系统属性 qemu.hw.mainkeys 可覆盖资源配置
        try
        {
            // Reflection failures keep the resource-based answer, and get is static, so the
            // receiver given to invoke is ignored. "1" reports hardware keys and so no on-screen
            // bar, "0" forces a bar, and any other value changes nothing.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(c, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride))
            {
                ret = false;
            }
            else if ("0".equals(navBarOverride))
            {
                ret = true;
            }
        }
        catch (Exception e)
        {
        }
        return ret;
    }

    public static void showShortToastRes(int resId)
    {
        // Ids of 0 or below are skipped, including the 0 that getStringResId returns for an
        // unknown name; each *Res method uses the same guard.
        if (resId > 0)
        {
            showShortToast(getString(resId));
        }
    }

    public static void showShortToast(CharSequence message)
    {
        if (!TextUtils.isEmpty(message))
            obtainToast(message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToastRes(int resId)
    {
        if (resId > 0)
        {
            showLongToast(getString(resId));
        }
    }

    public static void showLongToast(CharSequence message)
    {
        if (!TextUtils.isEmpty(message))
            obtainToast(message, Toast.LENGTH_LONG).show();
    }

    public static void showCenteredToastRes(int resId)
    {
        if (resId > 0)
        {
            showCenteredToast(getString(resId));
        }
    }

    public static void showCenteredToast(CharSequence message)
    {
        if (!TextUtils.isEmpty(message))
        {
            Toast toast = obtainToast(message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }
    }

    @SuppressLint("ShowToast")
    private static Toast obtainToast(CharSequence message, int displayTime)
    {
        // The first call builds the Toast from the application context and records its default
        // position; later calls rewrite text and duration on that instance and reset its position.
        // Toast.makeText needs a thread with a Looper.
        if (toastHolder == null)
        {
            Toast toast = Toast.makeText(getAppContext(), message, displayTime);
            toastHolder = new ToastState(toast);
        }
        else
        {
            toastHolder.toast.setText(message);
            toastHolder.toast.setDuration(displayTime);
            toastHolder.applyPosition();
        }
        return toastHolder.toast;
    }

    public static void setEditTextReadOnly(EditText editText, boolean readOnly)
    {
        if (null != editText)
        {
            // Passing false turns all three flags back on, so a view can be toggled both ways; a
            // null view is ignored.
            editText.setCursorVisible(!readOnly);
            editText.setFocusable(!readOnly);
            editText.setFocusableInTouchMode(!readOnly);
        }
    }

    /**
     * Created once per process and never replaced, so later createChannel calls with another id or
     * name change nothing.
     */
    private static NotificationChannel notificationChannel = null;

    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(Context context, String channelID, String channelName, int importance)
    {
        if (notificationChannel == null)
        {
            notificationChannel = new NotificationChannel(channelID, channelName, importance);
            notificationChannel.setShowBadge(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static void startForegroundCompat(Service context)
    {
        // Below Android O nothing happens and the service is not put in the foreground; on O and
        // later the channel is created first because the notification must refer to an existing
        // channel.
        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.O)
        {
            // This string is both the channel id given to createChannel and the builder's channel
            // id, so the two stay equal; the visible channel name is "notification".
            String channelName = "cydedexService";
            createChannel(context, channelName, "notification", NotificationManager.IMPORTANCE_LOW);
            Notification notification = new NotificationCompat.Builder(context, channelName)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(context.getResources().getString(R.string.txt_service_notification,
                                                                     context.getResources().getString(R.string.app_name)))
                    .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.ic_logo)
                    .setAutoCancel(true).setSound(null).build();
            // 10000 is the notification id; startForeground does not accept 0.
            context.startForeground(10000, notification);
        }
    }

    public static void startServiceCompat(Context context, Intent intent)
    {
        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(intent);
        }
        else
        {
            context.startService(intent);
        }
    }

    public static int dpToPx(Context context, float dp)
    {
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values: density 1.5
        // and 5 dp give 7.5 + 0.5 = 8.0, so 8.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * 按下输入法完成键后隐藏键盘
     */
    public static class EditorDoneListener implements TextView.OnEditorActionListener
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Only the done action is consumed by returning true; other actions return false so
            // the view's default handling runs. The keyboard is hidden only when the input method
            // manager exists and reports itself active.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                InputMethodManager imeManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imeManager != null && imeManager.isActive())
                {
                    imeManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                return true;
            }
            return false;
        }
    }
}
