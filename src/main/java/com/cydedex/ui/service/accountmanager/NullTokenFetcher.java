/*
 * A token fetcher that ignores its arguments and returns null for every request.
 */
package com.cydedex.ui.service.accountmanager;

public class NullTokenFetcher implements TokenFetcherHolder.TokenFetcher {

	@Override
	public String fetchToken(String userName, String userPassword,
			String authTokenType) {
		return null;
	}

}
