// Stand-in for the card-payment app's SDK card-reader page (outside code, not served): pairs the
// card reader for the signed-in merchant and answers with a result code and message.
package com.fenvevo.merchant.reader.api;

import android.content.Intent;

import com.fenvevo.reader.sdk.api.SumUpState;

public class CardReaderActivity extends SdkResultActivity {

	@Override
	void answer(Intent request) {
		if (!SumUpState.isSignedIn()) {
			finishWith(SumUpAPI.Response.NOT_LOGGED_IN, "Not logged in", null);
			return;
		}
		boolean was = SumUpState.isReaderConnected();
		SumUpState.setReaderConnected(true);
		finishWith(SumUpAPI.Response.SUCCESSFUL, was ? "Card reader already connected" : "Card reader connected", null);
	}
}
