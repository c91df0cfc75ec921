/*
 * CallState turns the service's state strings into these constants by exact name, so renaming a
 * constant breaks parsing of that state.
 */
package com.ixdero.client.audiows;

/**
 * The states of a dial-out call, as the audio dial-out service reports them.
 */
public enum DialOutState {
	READY,
	AUTHENTICATING,
	DIALING,
	WAITING,
	IN_MENU,
	CONNECTED,
	HUNGUP,
	INVALID_LOGIN,
	INTL_DIALOUT_OFF,
	TIMED_OUT,
	LOCKED_CONF,
	FAILED,
	BRIDGE_FAILED,
	ALREADY_IN,
	CANCELED
}
