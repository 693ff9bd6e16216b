/*
 * Answers system account-manager requests for this app's account type. Adding an account and any
 * token request that can't be met from the device both return a bundle holding an Intent to
 * AccountAuthenticatorActivity, which carries the caller's response object. getAuthToken accepts
 * only two token types and only accounts already on the device. It first uses a cached token, then
 * tries the shared TokenFetcherHolder fetcher with the stored password. That fetcher is a
 * NullTokenFetcher, so only cached tokens produce a direct result. Property editing, credential
 * confirmation and credential updates return null.
 */
package com.cydedex.ui.service.accountmanager;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class AccountAuthenticator extends AbstractAccountAuthenticator {

	/**
	 * Used for AccountManager.get and as the package context of the returned intents.
	 */
	private final Context context ;
	public AccountAuthenticator(Context context){

		super(context);
		this.context = context;
	}

	@Override
	public Bundle editProperties(
			AccountAuthenticatorResponse response,
			String accountAuthenServiceType) {
		// A null bundle means there is nothing to return for property editing.
		return null;
	}

	/**当在设置＞帐户里面增加帐户的时候，点击‘＋’号的时候*/
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountAuthenServiceType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		//intent跳转
		Intent intent = new Intent(context, AccountAuthenticatorActivity.class);
		/**将上述三个参数，也就是AccountAuthenticatorActivity的Intent的Extra传入，用于验证帐号和保存Account*/
		intent.putExtra("ACCOUNT_TYPE", accountAuthenServiceType);
	    // The account type, token type and adding flag go out under plain string keys, so the
	    // activity must read these same names.
	    intent.putExtra("AUTH_TYPE", authTokenType);
	    intent.putExtra("IS_ADDING_ACCOUNT", true);
	    //这个很重要，这个是将AccountAuthenticatorService生成的response回传给AccountManager，在AndroidAcountManager验证Account成功后会回调所传入的response参数的一
	    //系列回调
	    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
	    // The framework starts the activity from this KEY_INTENT entry; the account itself is not
	    // created here.
	    Bundle bundle = new Bundle();
	    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
	    return bundle;
	}

	/**此方法是用来验证所传入的入参Account是否合法，返回结果用Bundle返回*/
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) {
		//do nothing
		return null;
	}

	/**当需要刷新帐号状态的时候，此方法会被调用*/
	@SuppressWarnings("unused")
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		// Set only when the requested account is found among the accounts the AccountManager
		// returns.
		boolean sameAccount = false;
		final Bundle result;
		// Any type other than the two exact strings gets an error bundle at once. For example
		// "read only", in lower case, is rejected.
		if (!(authTokenType.equals("Read only") || authTokenType.equals("Full access"))){
			result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}

		// The account must already be registered. An unknown account gets an error bundle, not a
		// sign-in intent.
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccounts();
		for (Account accountItem : accounts) {
			if (accountItem.equals(account)) {
				sameAccount = true;
				break ;
			}
		}

		if(sameAccount){
			// peekAuthToken returns only a cached token and does no network call. An empty or null
			// value falls through to the fetcher.
			String authToken = accountManager.peekAuthToken(account, authTokenType);
			if (TextUtils.isEmpty(authToken)) {
				final String existingPassword = accountManager.getPassword(account);
				if (existingPassword != null) {
					try {
						// The fetcher is the static NullTokenFetcher, so authToken stays null here
						// and the code goes on to the sign-in intent. A thrown exception is
						// printed and has the same effect.
						authToken = TokenFetcherHolder.fetcher.fetchToken(account.name, existingPassword, authTokenType);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// A nonempty token returns the name, type and token directly, with no user
			// interaction.
			if (!TextUtils.isEmpty(authToken)) {
				result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
		        return result;
			}
		}else{
			result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "account does not exists");
			return result;
		}

		// Reached only for a known account with no usable token. The returned intent carries the
		// response and also ACCOUNT_NAME, unlike the one from addAccount.
		final Intent intent = new Intent(context, AccountAuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", account.name);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
	}

	/**
	 * Gives a readable label for each of the two known types. Any other type gets a suffix: "Sync"
	 * becomes "Sync (Label)".
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		if ("Full access".equals(authTokenType)) {
            return "Full access to an account";
        } else if ("Read only".equals(authTokenType)) {
            return "Read only access to an account";
        } else {
            return authTokenType + " (Label)";
        }
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		// Returns null, so no credential update flow is started.
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) {
		// Reports false for every feature list, including an empty one.
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
