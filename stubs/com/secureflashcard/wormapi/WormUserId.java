// Stand-in for the USB TSE's SDK (device, not served): the TSE's user roles.
package com.secureflashcard.wormapi;

public enum WormUserId {
	WORM_USER_UNAUTHENTICATED,
	WORM_USER_ADMIN,
	WORM_USER_TIME_ADMIN
}
