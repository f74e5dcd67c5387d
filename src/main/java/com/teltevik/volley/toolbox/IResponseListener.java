package com.teltevik.volley.toolbox;

/**
 * Told when a NetworkImageView's image arrived or failed.
 */
public interface IResponseListener {

	void onSuccess();

	void onError();
}
