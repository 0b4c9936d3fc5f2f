/*
 * Callback for a tracking upload result: either an error code with a message, or a status code
 * with the response text.
 */
package com.duanqu.qupai.tracking;

public interface QupaiTrackListener {
	void onTrackError(int error,String message);
	void onTrackComplte(int statusCode, String responseString );
}
