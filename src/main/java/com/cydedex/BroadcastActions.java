package com.cydedex;

/**
 * Broadcast actions of the service and its receiver. The ones BrandConfig already names are the
 * same strings; the others are built the same way from the activity package.
 */
public class BroadcastActions
{
	public static final String CYDEDEX_SERVICE_ACTION = BrandConfig.serviceAction;
	public static final String SECONDARY_SERVICE_ACTION = BrandConfig.oldServiceAction;

	public static final String ACTION_PUSH_ALARM = BrandConfig.receiveAlertAction;
	public static final String ACTION_DOORBELL_CALL = BrandConfig.receiveCallingAction;
	public static final String ACTION_DOORBELL_CALL_BACK = BrandConfig.receiveCallingAltAction;
	public static final String ACTION_FORCE_OFFLINE = BrandConfig.tokenForceOfflineAction;
	public static final String ACTION_NEW_FRIEND = BrandConfig.friendsListChangedAction;
	public static final String ACTION_NEW_MESSAGE = BrandConfig.chatNewMsgAction;

	public static final String ACTION_RECONNECT = BrandConfig.getActivityPackage() + ".receiver.RECONNECT.ACTION";
	public static final String ACTION_APP_BACKGROUND = BrandConfig.getActivityPackage() + ".receiver.APP_BACKGROUND.ACTION";
	public static final String ACTION_START_SERVICE = BrandConfig.getActivityPackage() + ".receiver.START_SERVICE.ACTION";
	public static final String ACTION_START_SECONDARY_SERVICE = BrandConfig.getActivityPackage() + ".receiver.START_SECONDARY_SERVICE.ACTION";
	public static final String ACTION_STOP_SERVICE = BrandConfig.getActivityPackage() + ".receiver.STOP_SERVICE.ACTION";
}
