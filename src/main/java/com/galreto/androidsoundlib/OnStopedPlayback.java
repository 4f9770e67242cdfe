/*
 * Callback fired when a channel stops, with its backend code and start offset.
 */
package com.galreto.androidsoundlib;

public interface OnStopedPlayback {

	public void onStoped(int Channel, int TypePlayer, long FileHash);

}
