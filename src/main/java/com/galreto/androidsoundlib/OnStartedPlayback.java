/*
 * Callback fired when a channel starts playing, with its duration, backend code and start offset.
 */
package com.galreto.androidsoundlib;

public interface OnStartedPlayback {

	public void onStarted(int Channel, int Duration, int TypePlayer, long FileHash);

}
