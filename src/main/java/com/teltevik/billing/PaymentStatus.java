package com.teltevik.billing;

/**
 * The outcome of ITeltevikPaymentCallback.pay: credits are added only on Success.
 */
public enum PaymentStatus {
	Success, Cancelled, Failed
}
