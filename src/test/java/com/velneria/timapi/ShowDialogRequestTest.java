/*
 * Checks ShowDialogRequest's setters and copy constructor. Limits are accepted at their edges, and
 * a copy is unaffected by later changes to the original. Each invalid value is rejected while the
 * default timeout of 60 stays in place.
 */
package com.velneria.timapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.velneria.timapi.constants.ResourceParameterType;

import java.util.Collections;

import org.junit.Test;

public class ShowDialogRequestTest {

	/**
	 * Repeats "q" n times, to build strings exactly at the 4000-character limit and one past it.
	 */
	private static String chars(int n) {
		return String.join("", Collections.nCopies(n, "q"));
	}

	@Test
	public void buildsValidatedRequest() {
		ShowDialogRequest request = new ShowDialogRequest();
		request.setTimeout(0);
		request.setQrCode(chars(4000));
		request.setDynamicPlaceholder(chars(4000));
		request.setPlaceholderItems(Collections.singletonMap(1, "one"));
		request.getResourceParameters().put(ResourceParameterType.TEXT, "hi");

		// The copy is taken before the original's resource map and timeout change, so the asserts
		// show that it holds its own map and values.
		ShowDialogRequest copy = new ShowDialogRequest(request);
		request.getResourceParameters().put(ResourceParameterType.TEXT, "changed");
		request.setTimeout(5);

		assertEquals(0, copy.getTimeout());
		assertEquals(4000, copy.getQrCode().length());
		assertEquals("one", copy.getPlaceholderItems().get(1));
		assertEquals("hi", copy.getResourceParameters().get(ResourceParameterType.TEXT));
	}

	@Test
	public void settersRejectInvalidValues() {
		ShowDialogRequest request = new ShowDialogRequest();
		assertThrows(IllegalArgumentException.class, () -> request.setTimeout(-1));
		assertThrows(IllegalArgumentException.class, () -> request.setQrCode(null));
		assertThrows(IllegalArgumentException.class, () -> request.setQrCode(""));
		assertThrows(IllegalArgumentException.class, () -> request.setQrCode(chars(4001)));
		assertThrows(IllegalArgumentException.class, () -> request.setDynamicPlaceholder(chars(4001)));
		// A null placeholder fails with NullPointerException, while the other null checks throw
		// IllegalArgumentException.
		assertThrows(NullPointerException.class, () -> request.setDynamicPlaceholder(null));
		assertThrows(IllegalArgumentException.class, () -> request.setBrandMode(null));
		assertThrows(IllegalArgumentException.class, () -> request.setTheme(null));
		// None of the rejected calls changed the request, so the timeout is still the default.
		assertEquals(60, request.getTimeout());
	}
}
