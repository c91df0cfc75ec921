/*
 * Holds constant types used across screens, here the enum that tells on-demand joins from
 * scheduled ones.
 */
package com.ixdero.client.android;

/**
 * Values shared between screens.
 */
public class Constants {

	/**
	 * How a join was started. Passed between screens as its ordinal, so the order is fixed:
	 * ONDEMAND (0) is what a missing extra gives.
	 */
	public enum MeetingType {
		ONDEMAND,
		SCHEDULED
	}
}
