/*
 * Stand-in for IResponseListener of the Teltevik library's modified copy of Volley
 * (com.teltevik.volley, not published): the listener its NetworkImageView tells.
 */
package com.teltevik.volley.toolbox;

/**
 * Told when a NetworkImageView's image arrived or failed.
 */
public interface IResponseListener {

	void onSuccess();

	void onError();
}
