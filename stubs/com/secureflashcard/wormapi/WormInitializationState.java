// Stand-in for the USB TSE's SDK (device, not served): the TSE's life-cycle state.
package com.secureflashcard.wormapi;

public enum WormInitializationState {
	WORM_INIT_UNINITIALIZED,
	WORM_INIT_INITIALIZED,
	WORM_INIT_DECOMMISSIONED
}
