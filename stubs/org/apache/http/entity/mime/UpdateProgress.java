/*
 * Stand-in for org.apache.http.entity.mime.UpdateProgress, an addition of the patched httpmime the
 * app bundled (stock httpmime has no such type; neither is on the class path). Written from its
 * callers: the progress of a long transfer, reported to the screen that shows it.
 */
package org.apache.http.entity.mime;

public interface UpdateProgress {

	/** percent is 0 to 100. */
	void updateProgress(float percent);

	/** The transfer starts; cancelable says whether the user may cancel it. */
	void begin(boolean cancelable);

	/** The transfer ended; cancelled says whether it was cancelled or failed. */
	void completed(boolean cancelled);

	/** True once the user has cancelled the transfer. */
	boolean progressCancelled();
}
