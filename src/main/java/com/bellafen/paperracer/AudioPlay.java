/*
 * Wraps one shared streaming AudioTrack in static state, so initialize must run before start, stop
 * or release do anything. initialize builds the track, the byte buffer and the single listener
 * instance. start begins playback and primes the track. After that, each periodic notification has
 * ToPRacer.renderAudio fill the shared buffer and writes the whole buffer back to the track, which
 * keeps the stream fed. release stops and frees everything, and allows a later initialize to
 * rebuild it.
 */
package com.bellafen.paperracer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

// Streams audio rendered by ToPRacer through an AudioTrack, refilled on periodic notifications.

public class AudioPlay implements AudioTrack.OnPlaybackPositionUpdateListener
{
	private static AudioPlay	instance	= null;
	private static AudioTrack	track		= null;
	private static byte[]		buffer		= null;
	private static int			bufferSize	= 0;
	private static boolean		playing		= false;

	public static int initialize(int sampleRate, int  channels, int  format, int  targetBufferSize)
	{
	    // Repeat calls keep the existing track and ignore the new arguments, returning the size
	    // chosen the first time.
	    if (instance != null)
	    	return bufferSize;

	    // A channels value of 1 selects mono and any other value stereo; a format value of 1
	    // selects 16-bit PCM and anything else 8-bit.
	    int channelConfig	= (channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO);
	    int encoding		= (format == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
	    int minBufferSize	= AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
	    
	    // The size never drops below the platform minimum: asking for 2048 when the minimum is
	    // 4096 yields 4096, and the caller learns this from the return value.
	    bufferSize = targetBufferSize < minBufferSize ? minBufferSize : targetBufferSize;
	    track  = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, bufferSize, AudioTrack.MODE_STREAM);
	    buffer = new byte[bufferSize];

	    track.setPositionNotificationPeriod(bufferSize / 4);	// notify every quarter of the buffer

	    instance = new AudioPlay();
	    track.setPlaybackPositionUpdateListener(instance);
	    
	    return bufferSize;
	}
	
    public static void release()
	{
	    if (instance != null)
	    {
	    	// Clearing instance first makes any later periodic notification log and return instead
	    	// of touching the released track.
	    	instance = null;
	    	if (playing)
	    	{
	    		track.stop();
	    		playing = false;
	    	}
	    	track.release();
	    	track = null;
		    buffer = null;
	    }
	}

    public static void start()
	{
	    if (!playing && instance != null)
	    {
	        // The flag is set before play so that a repeated start does not prime the track a
	        // second time.
	        playing = true;
	        track.play();
	        byte[] startUp = new byte[bufferSize];
	        track.write(startUp, 0, startUp.length);	// prime the track with one buffer of silence
	    }
	}
	
    public static void stop()
	{
	    if (playing && instance != null)
	    {
	    	playing = false;
	        track.stop();
	    }
	}

	@Override
	public void onMarkerReached(AudioTrack track)
	{
	}

	@Override
	public void onPeriodicNotification(AudioTrack track)
	{
	    // Notifications arriving after release end here.
	    if (instance == null)
	    {
	        Log.e("PRacerAudio", "Periodic notification w/o audio class instance being set");
	        return;
	    }
	    
	    ToPRacer.renderAudio(buffer, bufferSize);
	    AudioPlay.track.write(buffer, 0, bufferSize);
	}
}
