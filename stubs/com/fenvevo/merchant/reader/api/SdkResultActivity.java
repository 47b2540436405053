// Stand-in for the card-payment app's SDK screens (outside code, not served): common part of the
// login, checkout and card-reader activities, which decide at once from their request and the
// session in SumUpState and finish with the SDK's result extras.
package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

abstract class SdkResultActivity extends Activity {

	/** Works out the answer to the request this activity was started with. */
	abstract void answer(Intent request);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		answer(getIntent());
	}

	void finishWith(int code, String message, Intent data) {
		Intent out = data != null ? data : new Intent();
		out.putExtra(SumUpAPI.Response.RESULT_CODE, code);
		out.putExtra(SumUpAPI.Response.MESSAGE, message);
		setResult(code == SumUpAPI.Response.SUCCESSFUL ? RESULT_OK : RESULT_CANCELED, out);
		finish();
	}

	static boolean isTokenText(String s) {
		if (s == null || s.isEmpty()) return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c <= ' ' || c > '~') return false;
		}
		return true;
	}
}
