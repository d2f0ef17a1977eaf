// Part of the in-app billing service's stand-in (see IabHelper): the outcome of one billing call.
package com.renbevex.shootbubbles.util;

public class IabResult {
	private final int response_;
	private final String message_;

	public IabResult(int response, String message) {
		response_ = response;
		message_ = message;
	}

	public boolean isSuccess() {
		return response_ == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/**
	 * This prints the numeric response, where the imitated result prints a text description of it.
	 */
	@Override
	public String toString() {
		return "IabResult: " + message_ + " (response: " + response_ + ")";
	}
}
