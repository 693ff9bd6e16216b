/*
 * Holds the shared fetcher that getAuthToken uses to trade a stored password for a token.
 */
package com.cydedex.ui.service.accountmanager;

public class TokenFetcherHolder {

	public static final TokenFetcher fetcher = new NullTokenFetcher();
	
	public interface TokenFetcher{
		String fetchToken(String userName, String userPassword, String authTokenType);
	}
}
