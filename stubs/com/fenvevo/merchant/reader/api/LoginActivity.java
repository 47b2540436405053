// Stand-in for the card-payment app's SDK sign-in screen (outside code, not served): signs the
// merchant in from the request's affiliate key (and access token, when given) and keeps the
// session in SumUpState until logout.
package com.fenvevo.merchant.reader.api;

import android.content.Intent;

import com.fenvevo.reader.sdk.api.SumUpState;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class LoginActivity extends SdkResultActivity {

	@Override
	void answer(Intent request) {
		String key = request.getStringExtra(SumUpAPI.EXTRA_AFFILIATE_KEY);
		String token = request.getStringExtra(SumUpAPI.EXTRA_ACCESS_TOKEN);
		if (!isTokenText(key)) {
			finishWith(SumUpAPI.Response.INVALID_AFFILIATE_KEY, "Invalid affiliate key", null);
			return;
		}
		if (SumUpState.isSignedIn()) {
			finishWith(SumUpAPI.Response.ALREADY_LOGGED_IN,
					"Already logged in as " + SumUpState.merchantCode(), null);
			return;
		}
		if (token != null && !isTokenText(token)) {
			finishWith(SumUpAPI.Response.INVALID_TOKEN, "Invalid access token", null);
			return;
		}
		String merchant = merchantCodeFor(key, token);
		SumUpState.signIn(key, merchant);
		finishWith(SumUpAPI.Response.SUCCESSFUL, "Logged in as " + merchant, null);
	}

	/** The merchant account that key and token sign in to: the same pair gives the same code. */
	static String merchantCodeFor(String key, String token) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256")
					.digest((key + "\n" + (token != null ? token : "")).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder("M");
			for (int i = 0; i < 4; i++) sb.append(String.format("%02X", d[i]));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
