/*
 * Builds and shows the app's dialogs: plain alerts and confirmations, loading spinners, download
 * progress, device share and upgrade prompts, a text input prompt, and single-choice pickers for
 * thermostat, vent and curtain settings. The many alert overloads fill in defaults and turn string
 * resource ids into text, and all of them end in buildAlertDialog, which adds only the parts that
 * have text and then restyles the buttons. The device pickers turn a PushAlarmItem into rows and a
 * checked index, pass them through showChoiceDialog, and map the tapped row back to values for a
 * callback. Each method returns the dialog it built; buildAlertDialog skips showing it when the
 * activity is finishing, and the others always show it before returning.
 */
package com.cydedex.support.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.manager.ContactCache;
import com.cydedex.result.HostConfig;
import com.cydedex.support.widget.HProgressDlg;

/**
 * Holds only static methods and stores nothing between calls, so each call builds a new dialog.
 */
public class DialogUtils {

	/**
	 * A single-button alert built from resource ids, cancelable by back or outside touch, with no
	 * listener. It reaches showResDialog as (0, nMessage, 0, nOk, true, null), so both the title
	 * and the negative button are left out.
	 */
	public static Dialog showResAlert(Context ctx, int nMessage, int nOk) {
		return showResAlertCancelable(ctx, nMessage, nOk, true);
	}
	
	public static Dialog showResAlertWithListener(Context ctx, int nMessage, int nOk, DialogInterface.OnClickListener listener) {
		return showResAlertFull(ctx, nMessage, nOk, true, listener);
	}
	
	public static Dialog showResAlertCancelable(Context ctx, int nMessage, int nOk, boolean bCancelable) {
		return showResAlertFull(ctx, nMessage, nOk, bCancelable, null);
	}
	
	/**
	 * Passing 0 as the cancel id drops the negative button, because showResDialog looks up only
	 * ids greater than 0 and buildAlertDialog skips parts with no text.
	 */
	public static Dialog showResAlertFull(Context ctx, int nMessage, int nOk, boolean bCancelable, DialogInterface.OnClickListener listener) {
		return showResConfirmCancelable(ctx, nMessage, 0, nOk, bCancelable, listener);
	}
	
	public static Dialog showResConfirm(Context ctx, int nMessage, int nCancel, int nOk, DialogInterface.OnClickListener listener) {
		return showResDialog(ctx, 0, nMessage, nCancel, nOk, true, listener);
	}
	
	public static Dialog showResConfirmCancelable(Context ctx, int nMessage, int nCancel, int nOk, boolean bCancelable, DialogInterface.OnClickListener listener) {
		return showResDialog(ctx, 0, nMessage, nCancel, nOk, bCancelable, listener);
	}
	
	/**
	 * Any id of 0 or less becomes null, and buildAlertDialog then leaves that part out. For
	 * example, nTitle 0 gives an untitled dialog and nCancel 0 gives a one-button dialog.
	 */
	public static Dialog showResDialog(Context ctx, int nTitle, int nMessage, int nCancel, int nOk, boolean bCancelable, DialogInterface.OnClickListener listener) {
		return buildAlertDialog(
				ctx
				, nTitle > 0 ? ResourceHelper.getString(nTitle) : null
				, nMessage > 0 ? ResourceHelper.getString(nMessage) : null
				, nCancel > 0 ? ResourceHelper.getString(nCancel) : null
				, nOk > 0 ? ResourceHelper.getString(nOk) : null
				, bCancelable
				, listener
				);
	}
	
	public static Dialog showMessageDialog(Context ctx, String sMessage, int nOk) {
		return showMessageDialogCancelable(ctx, sMessage, nOk, true);
	}
	
	public static Dialog showMessageDialogCancelable(Context ctx, String sMessage, int nOk, boolean bCancelable) {
		return showMessageDialogWithListener(ctx, sMessage, nOk, bCancelable, null);
	}
	
	public static Dialog showMessageDialogWithListener(Context ctx, String sMessage, int nOk, boolean bCancelable, DialogInterface.OnClickListener listener) {
		// A cancel id of 0 means only the OK button is added.
		return showMessageButtons(ctx, sMessage, 0, nOk, bCancelable, listener);
	}

	public static Dialog showMessageTwoButtons(Context ctx, String sMessage, int nCancel, int nOk, DialogInterface.OnClickListener listener) {
		return showMessageButtons(ctx, sMessage, nCancel, nOk, true, listener);
	}
	
	public static Dialog showTitledTwoButtons(Context ctx, String sTitle, String sMessage, int nCancel, int nOk, DialogInterface.OnClickListener listener) {
		return showTitledButtons(ctx, sTitle, sMessage, nCancel, nOk, true, listener);
	}
	
	/**
	 * The message is passed as a string while the button labels stay resource ids; passing a null
	 * title leaves the title out.
	 */
	public static Dialog showMessageButtons(Context ctx, String sMessage, int nCancel, int nOk, boolean bCancelable, DialogInterface.OnClickListener listener) {
		return showTitledButtons(ctx, null, sMessage, nCancel, nOk, bCancelable, listener);
	}
	
	public static Dialog showTitledButtons(Context ctx, String sTitle, String sMessage, int nCancel, int nOk, boolean bCancelable, DialogInterface.OnClickListener listener) {
		return buildAlertDialog(
				ctx, sTitle, sMessage
				, nCancel > 0 ? ResourceHelper.getString(nCancel) : null
				, nOk > 0 ? ResourceHelper.getString(nOk) : null
				, bCancelable
				, listener
				);
	}
	
	public static Dialog showTitledMessage(Context ctx, String sMessage, String sOk) {
		return showTitledMessageCancelable(ctx, sMessage, sOk, true);
	}
	
	public static Dialog showTitledMessageCancelable(Context ctx, String sMessage, String sOk, boolean bCancelable) {
		return showTitledMessageWithListener(ctx, sMessage, sOk, bCancelable, null);
	}
	
	/**
	 * sMessage becomes the dialog message, with no title and a null cancel label, so the result
	 * has one button labelled sOk.
	 */
	public static Dialog showTitledMessageWithListener(Context ctx, String sMessage, String sOk, boolean bCancelable, DialogInterface.OnClickListener listener) {
		return showMessageWithButtons(ctx, sMessage, null, sOk, bCancelable, listener);
	}

	public static Dialog showMessageWithTwoButtons(Context ctx, String sMessage, String sCancel, String sOk, DialogInterface.OnClickListener listener) {
		return showMessageWithButtons(ctx, sMessage, sCancel, sOk, true, listener);
	}
	
	public static Dialog showMessageWithButtons(Context ctx, String sMessage, String sCancel, String sOk, boolean bCancelable, DialogInterface.OnClickListener listener) {
		return buildAlertDialog(ctx, null, sMessage, sCancel, sOk, bCancelable, listener);
	}
	
	/**
	 * ctx must be an Activity because it is cast for the isFinishing check; any other Context
	 * throws ClassCastException. The title, the message and each button are added only when their
	 * text is non-empty, so null and empty text both leave that part out.
	 */
	public static Dialog buildAlertDialog(Context ctx, String sTitle, String sMessage, String sCancel, String sOk, boolean bCancelable, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		if (!TextUtils.isEmpty(sTitle)) builder.setTitle(sTitle);
		if (!TextUtils.isEmpty(sMessage)) builder.setMessage(sMessage);
		if (!TextUtils.isEmpty(sCancel)) {
			// Both buttons share one listener. It receives the button's which value
			// (BUTTON_NEGATIVE or BUTTON_POSITIVE), so it can tell the buttons apart, and it runs
			// before the dialog is dismissed.
			builder.setNegativeButton(sCancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (listener != null) listener.onClick(arg0, arg1);
					arg0.dismiss();
				}
			});
		}
		if (!TextUtils.isEmpty(sOk)) {
			builder.setPositiveButton(sOk, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (listener != null) listener.onClick(arg0, arg1);
					arg0.dismiss();
				}
			});
		}
		
		builder.setCancelable(bCancelable);
		AlertDialog dialog = builder.create();
		// A finishing activity should not show new windows, so in that case the dialog is created
		// but not shown, and it is still returned to the caller.
		if (! ((Activity)ctx).isFinishing() ) {
			dialog.show();
		}
		// The buttons are looked up after show, once the dialog has created its button views. The
		// null checks cover buttons that were never added or not yet created. This method never
		// adds a neutral button, so that branch styles nothing here.
		Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (btnOk != null) {
			btnOk.setTextColor(ResourceHelper.getColor(R.color.text_color_accent));
			btnOk.getPaint().setFakeBoldText(true);
		}
		Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (btnCancel != null) {
			btnCancel.setTextColor(ResourceHelper.getColor(R.color.text_color_gray));
			btnCancel.getPaint().setFakeBoldText(true);
		}
		Button btnNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		if (btnNeutral != null) {
			btnNeutral.setTextColor(ResourceHelper.getColor(R.color.text_color_gray));
			btnNeutral.getPaint().setFakeBoldText(true);
		}
		return dialog;
	}
	
	/**
	 * A cancelable spinner with no text; the message view is hidden.
	 */
	public static Dialog showLoadingDialog(Context ctx) {
		return showLoadingDialogText(ctx, true, null);
	}
	
	public static Dialog showLoadingDialogCancelable(Context ctx, boolean bCancelable) {
		return showLoadingDialogText(ctx, bCancelable, null);
	}

	public static Dialog showLoadingDialogRes(Context ctx, int textId) {
		// A textId of 0 or less gives a spinner without text.
		return showLoadingDialogText(ctx, true, textId > 0 ? ResourceHelper.getString(textId) : null);
	}
	
	public static Dialog showLoadingDialogResCancelable(Context ctx, boolean bCancelable, int textId) {
		return showLoadingDialogText(ctx, bCancelable, textId > 0 ? ResourceHelper.getString(textId) : null);
	}
	
	public static Dialog showLoadingDialogText(Context ctx, boolean bCancelable, String message) {
		// The layout is inflated with no parent, so the root's layout params from XML are not
		// applied; setContentView below supplies WRAP_CONTENT for both sides instead.
		View layoutdialog = LayoutInflater.from(ctx).inflate(R.layout.layout_dialog_loading, null);
		final TextView tvMessage = (TextView) layoutdialog.findViewById(R.id.tv_message);
        // Using GONE instead of INVISIBLE removes the message view from the layout, so the dialog
        // shrinks to just the spinner.
        if (TextUtils.isEmpty(message)) {
        	tvMessage.setVisibility(View.GONE);
        } else {
        	tvMessage.setVisibility(View.VISIBLE);
        	tvMessage.setText(message);
        }
		Dialog loadingdialog = new Dialog(ctx, R.style.loadingDialogStyle);
		loadingdialog.setContentView(layoutdialog, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		loadingdialog.setCancelable(bCancelable);
		// Unlike buildAlertDialog, this shows the dialog without checking whether the activity is
		// finishing.
		loadingdialog.show();
		return loadingdialog;
	}
	
	/**
	 * Shows a horizontal bar on a 0 to 100 scale, so callers set progress as a percentage; for
	 * example, 37 fills 37 percent of the bar. bCancelable controls only closing by an outside
	 * touch, because setCancelable always receives true.
	 */
	public static ProgressDialog showDownloadProgressDialog(Context ctx, boolean bCancelable, View.OnClickListener callback) {
    	ProgressDialog progress = new ProgressDialog(ctx);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(bCancelable);
		progress.setTitle(ResourceHelper.getString(R.string.txt_download_downloading));
		progress.setMax(100);
		// Neither button listener does anything itself; a press still closes the dialog, as
		// AlertDialog buttons do by default.
		progress.setButton(Dialog.BUTTON_POSITIVE, ResourceHelper.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        
	        @Override
	        public void onClick(DialogInterface arg0, int arg1) {
	        }
		});
		progress.setButton(Dialog.BUTTON_NEGATIVE, ResourceHelper.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        
	        @Override
	        public void onClick(DialogInterface arg0, int arg1) {
	        }
		});
		progress.show();
		return progress;
	}
	
	/**
	 * The title first shows the sender's email and the device name, cut to 20 and 15 characters,
	 * and is replaced once ContactCache reports the owner. If ContactCache has no instance, the
	 * email title stays.
	 */
	public static Dialog showShareInviteDialog(Context ctx, final DeviceItem devItem, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View title = LayoutInflater.from(ctx).inflate(R.layout.dlg_devlist_invite_title, null);
        final TextView titleView = (TextView) title.findViewById(R.id.tv_title);
        titleView.setText(ctx.getString(R.string.title_share_device, 
        		TextUtil.truncateString(devItem.from_email, 20),
                TextUtil.truncateString(devItem.device_name, 15)));
        
        ContactCache contactCache = ContactCache.getInstance();
        if (contactCache != null) {
        	contactCache.getContactById(devItem.owner_id, new ContactCache.ContactItemCallback() {
				
				@Override
				public void onContact(ContactInfo item) {
					if (item != null) {
						titleView.setText(ResourceHelper.getStringFormat(R.string.title_share_device
						, TextUtil.truncateString(item.showName(), 20), TextUtil.truncateString(devItem.device_name, 15)));
					} else {
						titleView.setText(ResourceHelper.getStringFormat(R.string.title_share_device
								, TextUtil.truncateString(devItem.from_email, 20), TextUtil.truncateString(devItem.device_name, 15)));
					}
				}
			});
        }
        
        View layout = LayoutInflater.from(ctx).inflate(R.layout.dlg_devlist_invite, null);
        final TextView shareDesc = (TextView) layout.findViewById(R.id.tv_share_desc);
        final SimpleDraweeView mImageView = (SimpleDraweeView) layout.findViewById(R.id.iv_device_icon);
        // An empty share_desc falls back to the default description text.
        if (TextUtils.isEmpty(devItem.share_desc)) {
        	shareDesc.setText(R.string.txt_share_desc_default);
        } else {
        	shareDesc.setText(devItem.share_desc);
        }
        // The device icon URL is built from device_model and loaded into the drawee view.
        ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(devItem.device_model)), mImageView);
        
        builder.setCustomTitle(title);
        builder.setView(layout);        
        builder.setCancelable(true);        
        builder.setPositiveButton(R.string.txt_share_accept_it, okListener);
        builder.setNegativeButton(R.string.txt_share_no_thanks, cancelListener);

        // These dialog-level calls override the builder's setCancelable(true), so back and outside
        // touches do nothing and the dialog closes only through its two buttons, whose listeners
        // come from the caller.
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        // Applies the same accent and gray button styling as buildAlertDialog, after show so the
        // buttons exist.
        Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (btnOk != null) {
			btnOk.setTextColor(ResourceHelper.getColor(R.color.text_color_accent));
			btnOk.getPaint().setFakeBoldText(true);
		}
		Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (btnCancel != null) {
			btnCancel.setTextColor(ResourceHelper.getColor(R.color.text_color_gray));
			btnCancel.getPaint().setFakeBoldText(true);
		}
        return dialog;
	}
	
	/**
	 * A one-button upgrade prompt. The icon and the version text sit in the custom view, and there
	 * is no title and no negative button.
	 */
	public static Dialog showForceUpgradeDialog(Context ctx, DeviceItem item, boolean bCancelable,
			DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		View title = LayoutInflater.from(ctx).inflate(R.layout.dlg_devlist_force_upgrade, null);
		TextView upgradeTitle = (TextView) title.findViewById(R.id.tv_upgrade_title);
		upgradeTitle.setText(R.string.txt_device_update_force_desc);
		TextView upgradeInfo = (TextView) title.findViewById(R.id.tv_device_version_desc);
		final SimpleDraweeView mImageView = (SimpleDraweeView) title.findViewById(R.id.iv_device_icon);
		// The device name goes on the first line and last_version on the second.
		upgradeInfo.setText("" + item.device_name + "\n" + item.last_version);
		ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(item.device_model)), mImageView);
		builder.setView(title);
		builder.setCancelable(false);
		builder.setPositiveButton(ctx.getString(R.string.txt_force_upgrade_positive_btn), okListener);

		final AlertDialog dialog = builder.create();
		// bCancelable, set on the dialog, overrides the builder's false; when it is false, the
		// positive button is the only way to close the dialog.
		dialog.setCanceledOnTouchOutside(bCancelable);
		dialog.setCancelable(bCancelable);
		dialog.show();

		return dialog;
	}
	
	/**
	 * Builds the same content as showForceUpgradeDialog, plus a negative button with its own
	 * listener.
	 */
	public static Dialog showForceUpgradeTwoButtonsDialog(Context ctx, DeviceItem item, boolean bCancelable,
			DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		View title = LayoutInflater.from(ctx).inflate(R.layout.dlg_devlist_force_upgrade, null);
		TextView upgradeTitle = (TextView) title.findViewById(R.id.tv_upgrade_title);
		upgradeTitle.setText(R.string.txt_device_update_force_desc);
		TextView upgradeInfo = (TextView) title.findViewById(R.id.tv_device_version_desc);
		final SimpleDraweeView mImageView = (SimpleDraweeView) title.findViewById(R.id.iv_device_icon);
		upgradeInfo.setText("" + item.device_name + "\n" + item.last_version);
		ImageLoader.setViewImage(ImageUrlHelper.getImageUrl(HostConfig.buildIconUrl(item.device_model)), mImageView);
		builder.setView(title);
		builder.setCancelable(false);
		builder.setPositiveButton(ctx.getString(R.string.txt_force_upgrade_positive_btn), okListener);
		builder.setNegativeButton(ctx.getString(R.string.txt_force_upgrade_negative_btn), cancelListener);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(bCancelable);
		dialog.setCancelable(bCancelable);
		dialog.show();

		 // Only the negative button is recolored; the positive one keeps its theme color.
		 Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		 if(btnCancel != null)
		 {	
			btnCancel.setTextColor(ResourceHelper.getColor(R.color.text_color_gray));
		 }

		return dialog;
	}
    
    /**
     * The caller supplies the EditText, which becomes the dialog's view, so it must not already
     * have a parent. Both buttons use callback, which tells OK from cancel by which.
     * onCancelListener runs when the dialog is cancelled, which back and outside touches can do
     * only when bCancelable is true.
     */
    public static Dialog showInputDialog(Context ctx, final EditText editText, String title, String text,
                                         int okRes, int cancelRes, boolean bCancelable,
                                         DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);

        editText.setText(text);
        // Select-all-on-focus together with requestFocus means the preset text starts out
        // selected, so typing replaces it.
        editText.setSelectAllOnFocus(true);
        editText.setMaxLines(1);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        
        builder.setView(editText);
        builder.setPositiveButton(okRes, callback);
        builder.setNegativeButton(cancelRes, callback);
        builder.setOnCancelListener(onCancelListener);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(bCancelable);
        dialog.setCancelable(bCancelable);
        
        // The keyboard is requested in the show listener, so the request is made once the dialog
        // window is on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(editText, 0);
            }
        });
        
        dialog.show();
        return dialog;
    }

	/**
	 * Download progress with a failed state. The layout holds the views HProgressDlg looks up, and
	 * callback gets the clicks of its cancel and OK buttons. The dialog is returned already shown.
	 */
	public static HProgressDlg createProgressDialog(Context ctx, boolean bCancelable, View.OnClickListener callback) {
		HProgressDlg progress = new HProgressDlg(ctx, R.layout.dlg_download_progress);
		progress.setOnClickListener(callback);
		progress.setCancelable(bCancelable);
		progress.show();
		return progress;
	}

	/**
	 * Receives the whole thermostat state in one call: the chosen switch and mode plus the four
	 * stored temperatures.
	 */
	public interface ThermostatCallback {
		void onThermostatChanged(int switchOn, int workMode, double coolTemperature, double heatTemperature, double dryTemperature, double venTemperature);
	}

	public interface VentCallback {
		void onVentChanged(int switchOn, double temperature);
	}

	/**
	 * Receives all three values together, even though each dialog changes only one of them.
	 */
	public interface CurtainCallback {
		void onCurtainChanged(int curtain, int sheer, int led);
	}

	/**
	 * Row 0 turns the thermostat off and keeps its work mode. Rows 1 to 4 turn it on in work mode
	 * 0 cool, 1 heat, 2 dry or 3 ventilation. The stored temperatures are passed back unchanged.
	 */
	public static Dialog showThermostatDialog(Context ctx, final PushAlarmItem item, final ThermostatCallback callback) {
		// The temperatures in these rows are converted for display only.
		String[] rows = new String[] {
				ctx.getString(R.string.txt_item_device_mode_thermostat_big),
				String.format(ctx.getString(R.string.txt_scene_mode_thermostat_big_cool_to), toDisplayTemperature(item.cool_temp)),
				String.format(ctx.getString(R.string.txt_scene_mode_thermostat_big_heat_to), toDisplayTemperature(item.heat_temp)),
				String.format(ctx.getString(R.string.txt_scene_mode_thermostat_big_dry_to), toDisplayTemperature(item.dry_temp)),
				String.format(ctx.getString(R.string.txt_scene_mode_thermostat_big_ventilation_to), toDisplayTemperature(item.ven_temp))};
		// For example, air_switch 1 with work_mode 2 checks row 3, the dry row. air_switch 0
		// checks row 0 whatever the mode is, and work_mode 5 gives -1, so no row is checked.
		int checked = item.air_switch == 0 ? 0 : (item.work_mode >= 0 && item.work_mode <= 3 ? item.work_mode + 1 : -1);
		return showChoiceDialog(ctx, rows, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int switchOn = which == 0 ? 0 : 1;
				// Row 3 gives workMode 2, and row 0 passes item.work_mode back as it is.
				int workMode = which == 0 ? item.work_mode : which - 1;
				callback.onThermostatChanged(switchOn, workMode, item.cool_temp, item.heat_temp, item.dry_temp, item.ven_temp);
			}
		});
	}

	/**
	 * Rows follow vent_switch: 0 off, 1 always on, 2 auto. The temperature is passed back unchanged.
	 */
	public static Dialog showVentDialog(Context ctx, final PushAlarmItem item, final VentCallback callback) {
		String[] rows = new String[] {
				ctx.getString(R.string.txt_item_device_mode_thermostat_small_on_off),
				ctx.getString(R.string.txt_item_device_mode_thermostat_small_on_always_on),
				ctx.getString(R.string.txt_item_device_mode_thermostat_small_on_auto)};
		// A vent_switch outside 0 to 2 leaves no row checked, because showChoiceDialog turns it
		// into -1.
		return showChoiceDialog(ctx, rows, item.vent_switch, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The row index itself is the new switch value.
				callback.onVentChanged(which, item.temperature);
			}
		});
	}

	/**
	 * type 0 sets the curtain and 1 the sheer. Rows follow the mode values: 0 still, 1 open,
	 * 2 close. The other part and the light switch are passed back as they are.
	 */
	public static Dialog showCurtainDialog(Context ctx, final PushAlarmItem item, final int type, final CurtainCallback callback) {
		String[] rows = new String[] {
				ctx.getString(R.string.fragment_curtain_setting_tbv_still),
				ctx.getString(R.string.fragment_curtain_setting_tbv_open),
				ctx.getString(R.string.fragment_curtain_setting_tbv_close)};
		// type selects which stored mode is preselected; any type other than 0 is treated as the
		// sheer.
		return showChoiceDialog(ctx, rows, type == 0 ? item.curtain_mode : item.screen_mode, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// For example, with type 1, tapping row 2 calls onCurtainChanged(curtain_mode, 2,
				// light_switch).
				if (type == 0) {
					callback.onCurtainChanged(which, item.screen_mode, item.light_switch);
				} else {
					callback.onCurtainChanged(item.curtain_mode, which, item.light_switch);
				}
			}
		});
	}

	/**
	 * Tapping a row reports it and closes the dialog. A checked value outside the rows marks none.
	 */
	private static Dialog showChoiceDialog(Context ctx, String[] rows, int checked, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Tapping a row in a single-choice list does not close an AlertDialog by itself, so
		// dismiss is called after the listener runs.
		builder.setSingleChoiceItems(rows, checked >= 0 && checked < rows.length ? checked : -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onClick(dialog, which);
				dialog.dismiss();
			}
		});
		// With a null listener the button still closes the dialog but reports nothing to the
		// caller.
		builder.setNegativeButton(R.string.cancel, null);
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	// Stored in Celsius. Unit type 2 shows it as stored, any other converts to Fahrenheit.
	private static double toDisplayTemperature(double temperature) {
		return TextUtil.getLanguageType() == 2 ? temperature : TextUtil.celsiusToFahrenheit(temperature);
	}
}
