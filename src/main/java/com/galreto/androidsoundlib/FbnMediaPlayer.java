/*
 * Plays one asset sound per channel through either a shared static SoundPool, for short clips, or
 * a per-instance MediaPlayer, for long ones. Play picks the backend and stops the current sound,
 * then starts loading. Playback begins later, in the MediaPlayer prepared callback or the
 * SoundPool load-complete callback, which fire the static startedPlayback listener. Stop, Pause
 * and Resume dispatch on playerType and check playerState, so they do nothing in the wrong state.
 * A Handler-posted timer tracks elapsed milliseconds into position and stops non-looping SoundPool
 * sounds once their duration has passed.
 */
package com.galreto.androidsoundlib;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Handler;
import android.util.Log;
import java.util.HashMap;

public class FbnMediaPlayer {
	  
	   /**
	    * Shared by every instance; it must be created and assigned before any SoundPool playback,
	    * since Play and the load listener use it without a null check.
	    */
	   public static SoundPool sp;
	   /**
	    * Called without a null check when a MediaPlayer is prepared or a SoundPool sample finishes
	    * loading, so it must be set before Play.
	    */
	   public static OnStartedPlayback startedPlayback;
	   /**
	    * Called without a null check from Stop and on MediaPlayer completion, so it must be set
	    * before any sound can be stopped.
	    */
	   public static OnStopedPlayback stopedPlayback;
	    
	    private static final String LOG_TAG = "androidsoundlib";
	    /**
	     * Byte length above which typePlayer 0 routes a file to MediaPlayer.
	     */
	    private int maxShortSize;
	    private Handler handler;     
	 
	    private MediaPlayer mediaPlayer;
	    private StatePlayer playerState = StatePlayer.STOP;
	    private TypePlayer playerType;
	    
	    private int Channel; 
	    /**
	     * Start offset of the current asset within its file; it serves as the sound's identity for
	     * reuse checks, callbacks and logs.
	     */
	    private long offSet;
	    private long pauseTimer;
	    /**
	     * Wall-clock start of playback, shifted forward by each pause so that position excludes
	     * paused time.
	     */
	    private long initTimer;
	    private boolean showLog;
	    
	    private int volume;                 //Volume for playback
	    private int duration;               //Duration stream playback
	    private int position;               //Position playback
	    /**
	     * Holds the sound id returned by sp.load, passed to play and unload; 0 means nothing is
	     * loaded.
	     */
	    private int soundID;				//SoundPool sound ID -> 0 nothing loaded
	    private int streamID;			//Stream ID returned by sp.play, for pause, resume, stop and volume
	    /**
	     * Length in ms after which the timer stops a non-looping SoundPool sound; Stop resets it
	     * to 0.
	     */
	    private int timeCycle;              //SoundPool time cycle
	    private boolean isLoop;    			//Loop 
	    /**
	     * Saved on pause so that Resume can seek back to it.
	     */
	    private int mediaPlayerPausePosition;
	    private LoadCompleteListener spLoadListener;
	    private static final HashMap<Integer, FbnMediaPlayer> loadingPlayers = new HashMap<Integer, FbnMediaPlayer>(); //Sample ID -> player that loaded it
	 
	    final Runnable positionTimer = new Runnable() {
	    	@Override
	        public void run() {
	        	
	            // Elapsed ms since initTimer, which Resume has already moved past any pauses.
	            position=(int) (System.currentTimeMillis() - initTimer);
	            
	            // Looping SoundPool sounds and MediaPlayer sounds are never stopped here;
	            // MediaPlayer ends through its completion listener.
	            if ((playerType==TypePlayer.SOUNDPOOL)&&(position>=timeCycle)&&(!isLoop)) 
	            {
	            	Stop();
	            }
	            
	            if (playerState == StatePlayer.PLAYBACK)
	            {
	            	// Re-posts itself every millisecond only while playing, so pausing or stopping
	            	// ends the loop; Resume posts it again.
	            	handler.postDelayed(this, 1); 
	            }
	            else if (playerState == StatePlayer.STOP){
	            	// Clears the counters once playback has stopped, including a stop made by the
	            	// check above.
	            	position=0; 
	            	timeCycle=0;
	            }
	        }
	    };
	    
	    public enum StatePlayer{
	    	PREPARE ,
	    	PLAYBACK,
	    	STOP,
	    	PAUSE,
	    	FAILED
	    }
	    
	    public enum TypePlayer{
	    	SOUNDPOOL,
	    	MEDIAPLAYER
	    }
	    
	    public FbnMediaPlayer(boolean bShowLog, int shortsize, int channel){
	    	Channel = channel;
	    	showLog = bShowLog;
	    	position = 0;
	    	offSet = 0;
	    	mediaPlayer = null;
	    	volume = 100;
	    	maxShortSize=shortsize;
	    	spLoadListener = new LoadCompleteListener();
	    	handler = new Handler();
	    	if (showLog) Log.i(LOG_TAG,"Create FbnMediaPlayer for channel: " + Channel);
	    }
	 
	    public long GetFileHash()
	    {
	    	return offSet;
	    }
	    
	    /**
	     * typePlayer 0 picks the backend by size against maxShortSize, 1 forces SoundPool, 2
	     * forces MediaPlayer; any other value keeps the previous playerType.
	     */
	    public void Play(AssetFileDescriptor fd, boolean isLoop, int typePlayer)
	    {
	    	this.isLoop=isLoop;
	    	// Stops any current sound first, which also resets timeCycle and, for SoundPool,
	    	// unloads the sample.
	    	this.Stop();
	    	
	    	switch (typePlayer)
	    	{
	    	case 0:
	    		// For example, with maxShortSize 100000, a 250000-byte asset goes to MediaPlayer
	    		// and a 40000-byte one goes to SoundPool.
	    		if (fd.getLength()>maxShortSize)
	    			playerType=TypePlayer.MEDIAPLAYER;
	    		else
	    			playerType=TypePlayer.SOUNDPOOL;
	    		break;
	    	case 1:
	    		playerType=TypePlayer.SOUNDPOOL;
	    		break;
	    	case 2:
	    		playerType=TypePlayer.MEDIAPLAYER;
	    		break;
	    	}
	    	

	    	if (playerType == TypePlayer.MEDIAPLAYER)
	    	{
	    		if (fd == null)
	    		{
	    			Log.i(LOG_TAG,"Fd is Null!");
	    		}
	    		offSet = fd.getStartOffset()	;
	    		
	    		// Each MediaPlayer Play releases the previous player and builds a new one.
	    		if (mediaPlayer != null) 
	    		{
	    			mediaPlayer.release();
	    			mediaPlayer=null;
	    		}
	    		mediaPlayer = new MediaPlayer();
	    		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    		mediaPlayer.setOnPreparedListener(new PreparedListener());
	    		mediaPlayer.setOnCompletionListener(new CompletionListener());
	    		mediaPlayer.setOnErrorListener(new ErrorListener());
		    	
				try 
				{
	    			mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	    			// Preparation is asynchronous, so state stays PREPARE until PreparedListener
	    			// starts playback.
	    			mediaPlayer.prepareAsync();
					playerState=StatePlayer.PREPARE;
				
					if (showLog) Log.i(LOG_TAG,"MP load Id: " +offSet+ ", Channel: " + Channel);
				}				
				catch (Exception e) 
				{
					playerState=StatePlayer.FAILED;
				}

			}

			else if (fd.getStartOffset() != offSet)
			{
				offSet = fd.getStartOffset();
			
	    		duration=SoundPoolGetDuration(fd);
	    		LoadToSoundPool(fd);

			}
			else if (soundID>0)
			{
				// Stop reset timeCycle to 0 just before this, so it ends up equal to one duration.
				// The same sound is still loaded, so it replays at once; the started listener is
				// not called on this path.
				timeCycle+=duration; //Calculation cycles for SoundPool;
		    	//Start the SoundPool if the sound is already loaded into memory

	    		if (isLoop)
					streamID=sp.play(soundID, volume/100F, volume/100F, 0, -1, 1.0f);
				else
					streamID=sp.play(soundID, volume/100F, volume/100F, 0, 0, 1.0f);
	    		initTimer = System.currentTimeMillis();
				handler.post(positionTimer);
				playerState=StatePlayer.PLAYBACK;
				if (showLog) Log.i(LOG_TAG,"SP play Id: " +offSet+ " Channel: " + Channel+ " Loop: "+isLoop);
			}
			else
			{
	    		// Same offset, but the sample was unloaded (for example by Stop), so it is loaded
	    		// again.
	    		duration=SoundPoolGetDuration(fd);
	    		LoadToSoundPool(fd);
			}
	    }
	    
	    private void LoadToSoundPool(AssetFileDescriptor fd)
	    {
			// Re-registers this instance's listener on the shared pool; whichever instance set it
			// last receives every load callback and forwards each one by sample id.
			sp.setOnLoadCompleteListener(spLoadListener);
			if (soundID>0) 
			{
				sp.unload(soundID);
				soundID=0;	
			}
			try
			{
				// Loading is asynchronous; playback starts in LoadCompleteListener once the sample
				// is ready.
				soundID=sp.load(fd, 1);
				// Records which player owns the sample so that the shared listener can route its
				// completion.
				loadingPlayers.put(soundID, this);
				playerState=StatePlayer.PREPARE;
				if (showLog) Log.i(LOG_TAG,"SP load sound Id: "+offSet+", Channel: "+Channel);
			}
			catch (Exception e) 
			{
	    		soundID=0;
				playerState=StatePlayer.FAILED;
				if (showLog) Log.i(LOG_TAG,"SP is failed Id: " +offSet+ ", Channel: " + Channel);
			}	    	
	    }
	    
	     /**
	      * Measures the length in ms by synchronously preparing a temporary MediaPlayer on the
	      * same byte range; returns -1 if that fails, and releases the player either way.
	      */
	     private int SoundPoolGetDuration(AssetFileDescriptor fd)
	    {
	    	MediaPlayer mp = new MediaPlayer();
	    	
	    	int dur;
	    	
	    	try
	    	{
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	        	mp.prepare();
	        	dur=mp.getDuration();
	        	mp.release();
	    	}
	    	catch (Exception e)
	    	{
	    		mp.release();
	    		dur=-1;
	    	}

	    	return dur;
	    }
	    
	    public void Stop()
	    {
	    	timeCycle=0;
	    	position=0;

	    	if (playerType == TypePlayer.MEDIAPLAYER)
	    	{
	    		// Only playing or paused sounds are stopped and reported; a sound still preparing
	    		// is left alone.
	    		if ((mediaPlayer != null) && ((playerState == StatePlayer.PLAYBACK)||(playerState == StatePlayer.PAUSE)))
	    		{
	    			mediaPlayer.stop();
	    			stopedPlayback.onStoped(Channel,GetTypePlayer(), offSet);
	    			playerState = StatePlayer.STOP;
	    			
	    			if (showLog) Log.i(LOG_TAG,"MP stopped Id: " + offSet + " Channel: " + Channel );
	    		}
	    	}
	    	else if (sp != null)
	    	{
	    		if ((playerState == StatePlayer.PLAYBACK)||(playerState == StatePlayer.PAUSE))
	    		{
		    	   	sp.stop(streamID);
	    			// Unloads the sample, so playing the same offset again reloads it through the
	    			// last branch of Play.
	    			sp.unload(soundID);
	    			soundID=0;
	    			stopedPlayback.onStoped(Channel, GetTypePlayer(), offSet);
	    			playerState = StatePlayer.STOP;
	    			
	    			if (showLog) Log.i(LOG_TAG,"SP stopped Id: " + offSet + " Channel: " + Channel );
		    	}
	    	}
	    }
	 
	    public void Pause()
	    {
	    	if (playerType == TypePlayer.MEDIAPLAYER)
	    	{
	    		if ((mediaPlayer != null) && (playerState == StatePlayer.PLAYBACK))
	    		{
	    			mediaPlayer.pause();
	    			// Saved so that Resume can seek back here before restarting.
	    			mediaPlayerPausePosition=mediaPlayer.getCurrentPosition();
	    			pauseTimer = System.currentTimeMillis();
	    			playerState = StatePlayer.PAUSE;
	    			
	    			
	    			if (showLog) Log.i(LOG_TAG,"MP pause Id: " + offSet+ " Channel: " + Channel+ " Loop: "+isLoop);
	    		}
	    	}
	    	else if (sp != null)
	    	{
	    		if (playerState == StatePlayer.PLAYBACK)
	    		{
	    			sp.pause(streamID);
	    			pauseTimer = System.currentTimeMillis();
	    			playerState = StatePlayer.PAUSE;

	    			if (showLog) Log.i(LOG_TAG,"SP pause Id: " + offSet+ " Channel: " + Channel+ " Loop: "+isLoop);
	    		}
	    	}

	    }
	 
	    public void Resume() 
	    {
	    	if (playerType == TypePlayer.MEDIAPLAYER)
	    	{
	    		if ((mediaPlayer != null) && (playerState == StatePlayer.PAUSE))
	    		{
	    			mediaPlayer.seekTo(mediaPlayerPausePosition);
	    			mediaPlayer.start();
	    			// Shifts the start time by the pause length: started at 1000, paused at 3000
	    			// and resumed at 5000 gives initTimer 3000, so at 6000 position reads 3000.
	    			initTimer+=System.currentTimeMillis()-pauseTimer;
	    			handler.post(positionTimer);
	    			playerState = StatePlayer.PLAYBACK;
	    			
	    			if (showLog) Log.i(LOG_TAG,"MP resume Id: " + offSet+ " Channel: " + Channel+ " Loop: "+isLoop);
	    		}
	    	}
	    	else if (sp != null)
	    	{
	    		if (playerState == StatePlayer.PAUSE)
	    		{
	    			sp.resume(streamID);
	    			initTimer+=System.currentTimeMillis()-pauseTimer;
    				handler.post(positionTimer);
	    			playerState = StatePlayer.PLAYBACK;
	    			
	    			if (showLog) Log.i(LOG_TAG,"SP resume Id: " + offSet+ " Channel: " + Channel+ " Loop: "+isLoop);
	    		}
	    	}

	    }
	    
	    public void SetVolume(int newVolume)
	    {
	    	// Ignores values outside 0–100 or equal to the current one; 50 maps to gain 0.5 on
	    	// both sides.
	    	if ((newVolume<=100)&&(newVolume>=0)&&volume!=newVolume)
	    	{
	    		if (showLog) Log.i(LOG_TAG,"Change volume for Channel:"+Channel+" from "+volume+" to "+newVolume);
	    		volume=newVolume;
		    	if (playerType==TypePlayer.MEDIAPLAYER)
		    	{
	    			if (mediaPlayer != null) mediaPlayer.setVolume(volume/100F, volume/100F);
		    	}
		    	else
		    	{
		    		if (sp!=null) sp.setVolume(streamID,volume/100F, volume/100F);
		    	}
	    	}   	
	    }
	    
	    /**
	     * Seeks only MediaPlayer sounds; SoundPool playback ignores it.
	     */
	    public void SetPosition(int msec)
	    {
	    	if (playerType==TypePlayer.MEDIAPLAYER)
	    	{
	    		if (mediaPlayer != null)
	    		{
	    			mediaPlayer.seekTo(msec);
	    		}
	    	}
	    }
	    
	    public int GetVolume()
	    {
	    	return volume;
	    }
	    
	    public int GetDuration()
	    {
	    	return duration;
	    }
	    
	    public int GetPosition()
	    {
	    	return position;
	    }
	    
	    /**
	     * Returns 1 for SoundPool, 2 for MediaPlayer, and -1 before the first Play sets a type.
	     */
	    public int GetTypePlayer()
	    {

	    	int result=-1;
	    		if (playerType == TypePlayer.SOUNDPOOL)
	    			result = 1;
	    		else if (playerType == TypePlayer.MEDIAPLAYER)
	    			result = 2;
	    	return result;
	    }    
	    
	    /**
	     * Maps state to codes: stopped 0, playing 1, paused 2, failed 3, preparing 4.
	     */
	    public int GetStatus()
	    {
	    	int result=0;
	    		if (playerState == StatePlayer.PLAYBACK)
	    			result=1;
	    		else if (playerState == StatePlayer.PAUSE)
	    			result=2;
	    		else if (playerState == StatePlayer.STOP)
	    			result=0;
	    		else if (playerState == StatePlayer.FAILED)
	    			result=3;
	    		else if (playerState == StatePlayer.PREPARE)
	    			result=4;
	    			
	    	return result;
	    }
	    
	    private class PreparedListener implements OnPreparedListener 
	    {
			@Override
			public void onPrepared(MediaPlayer mp) {
				
				// Reads the duration now that the source is prepared, and adds it to timeCycle,
				// which Stop had reset.
				duration=mediaPlayer.getDuration();
				timeCycle+=duration;
				mediaPlayer.seekTo(0);
				// Looping is only ever switched on here; because each Play builds a new player,
				// that player starts out non-looping.
				if (isLoop) mediaPlayer.setLooping(isLoop);
				mediaPlayer.setVolume(volume/100F, volume/100F);
				mediaPlayer.start();
				playerState=StatePlayer.PLAYBACK;
				initTimer = System.currentTimeMillis();
				handler.post(positionTimer);
				
				startedPlayback.onStarted(Channel, duration, GetTypePlayer(), offSet);
				if (showLog) Log.i(LOG_TAG,"MP play sound Id: "+ offSet+ " Channel: " + Channel+ " Loop: "+isLoop);
			}
			   
	    }// end PreparedListener

	    private class CompletionListener implements OnCompletionListener 
	    {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mediaPlayer!=null)
				{
				// The finished player is released, and the next Play creates a new one.
				mediaPlayer.release();
				mediaPlayer=null;
				}
				stopedPlayback.onStoped(Channel, GetTypePlayer(), offSet);
				playerState = StatePlayer.STOP;
				timeCycle=0;
				position=0;
				if (showLog) Log.i(LOG_TAG,"MP stop Id: " + offSet + " Channel: " + Channel );
			}
	    }// end CompletionListener
	    
	    private class ErrorListener implements OnErrorListener 
	    {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) 
			{
			if (showLog) Log.i(LOG_TAG,"MP is failed Id: " + offSet + " Channel: " + Channel );
			playerState = StatePlayer.FAILED;
				// Returning false makes MediaPlayer then call the completion listener, which
				// releases the player and reports a stop.
				return false;
			}

	    }// end ErrorListener
	    
	    private class LoadCompleteListener implements OnLoadCompleteListener 
	    {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,int status) 
			{
				
			   // The shared pool calls only the listener set last, so each sample goes on to the
			   // player that loaded it; a sample since replaced is not played, a failed one fails.
			   FbnMediaPlayer owner = loadingPlayers.get(sampleId);
			   if (owner != FbnMediaPlayer.this)
			   {
				   if (owner != null) owner.spLoadListener.onLoadComplete(soundPool, sampleId, status);
				   return;
			   }
			   loadingPlayers.remove(sampleId);
			   // A sample superseded by a later load on this player is dropped after it leaves the
			   // map.
			   if (sampleId != soundID) return;
			   // A nonzero status means the load failed, so the sample is unloaded and the player
			   // is marked failed.
			   if (status != 0)
			   {
				   sp.unload(soundID);
				   soundID=0;
				   playerState=StatePlayer.FAILED;
				   return;
			   }
			   // Stop reset timeCycle before the load began, so this sets it to one duration for
			   // the timer's end check.
			   timeCycle+=duration; //Calculation cycles for SoundPool;
			   //Start the SoundPool now that the sound is loaded into memory

				   	  
			  if (isLoop)
				  streamID=sp.play(soundID, volume/100F, volume/100F, 0, -1, 1.0f);
			  else
				  streamID=sp.play(soundID, volume/100F, volume/100F, 0, 0, 1.0f);

			   initTimer = System.currentTimeMillis();
			   handler.post(positionTimer);
				
			   startedPlayback.onStarted(Channel, duration, GetTypePlayer(), offSet);
			   playerState=StatePlayer.PLAYBACK;
			   if (showLog) Log.i(LOG_TAG,"SP play sound Id: " +offSet+ " Channel: " + Channel+ " Loop: "+isLoop);


			}// end load completion
	    }
	    
	
}
