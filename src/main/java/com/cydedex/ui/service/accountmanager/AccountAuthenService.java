/*
 * Lets the system account manager reach this app's authenticator: each bind creates a new
 * AccountAuthenticator and returns its binder.
 */
package com.cydedex.ui.service.accountmanager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AccountAuthenService extends Service{
	
	/**
	 * 返回AndroidAcountManager呼叫验证用的IBinder，
	 * 本类主要是用来产生AccountAuthenticator来返回给系统用来验证并且存取Account
	 */
	@Override
	public IBinder onBind(Intent intent) {
		AccountAuthenticator accountAuthenticator = new AccountAuthenticator(this);
		return accountAuthenticator.getIBinder();
	}
}
