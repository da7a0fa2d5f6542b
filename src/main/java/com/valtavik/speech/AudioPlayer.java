/*
 * Streams PCM audio from three rotating queue buffers to an AudioTrack. open fixes the format and
 * allocates the buffers, and play then starts a PlayThread. That thread creates the track, runs
 * playAudioLoop to write and recycle buffers in round-robin order, then destroys the track.
 * Producers fill buffers from getEmptyQueueBuffer. Playback ends through stop or, once a slot is
 * found empty, through setGetAllSoundData(true). Every live track sits in one static list, so
 * setAudioVolume reaches tracks of all players.
 */
package com.valtavik.speech;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class AudioPlayer {
	/**
	 * Global volume. It is used for a new track when no custom volume is set, and pushed to all
	 * live tracks by setAudioVolume.
	 */
	private static float volume = 1.0f;
	private static List<AudioTrack> audioTrackList = new LinkedList<AudioTrack>();
	
	public static void setAudioVolume(float _volume) {
		volume = _volume;
		// Work on the shared list goes through operationAudioTrackList, which is static
		// synchronized, so traversal, add and remove never overlap.
		operationAudioTrackList(new Runnable() {
			
			@Override
			public void run() {
				ListIterator<AudioTrack> iterator = audioTrackList.listIterator();
				while (iterator.hasNext()) {
					AudioTrack track = iterator.next();
					// Overrides any per-player customVolume on tracks that are already playing.
					track.setStereoVolume(volume, volume);
				}
			}
		});
	}
	
	/**
	 * A negative value means unset, so createAudioTrack falls back to the global volume.
	 */
	private float customVolume = -1.0f;
	class PlayThread extends Thread {
		public void run() {
			AudioTrack audioTrack = AudioPlayer.this.createAudioTrack();
			if(audioTrack == null) {
				Log.e("AudioPalyer", "Create audio track failed!");
			} else {
				// Exposed in the field only while the loop runs, so setVolume can adjust the live
				// track. It is cleared after the track is released.
				mAudioTrack = audioTrack;
				playAudioLoop(audioTrack);
				destroyAudioTrack(audioTrack);
				mAudioTrack = null;
			}
		}
	}
	
	private boolean isOpened;
	private volatile boolean isPlaying;
	private int audioFormatEncoding;
	private int audioFormatChannel;
	private int audioFormatSampleRate;
	private int minAudioBufSize;
	private AudioTrack mAudioTrack;
	private Thread playThread;
	
	private int curBufferIndex;
	private AudioQueueBuffer[] bufferQueue;
	private AudioQueueBuffer curWorkingBuffer;
	private volatile boolean isGetAllSoundData = false;
	public void setGetAllSoundData(boolean bgetData) {
		isGetAllSoundData = bgetData;
	}

	public boolean open(int channels, int bitsPerSample, int sampleRate) {
		if(isOpened) {
			Log.e("AudioPlayer", "Player has been opened, can't open again!");
			return false;
		} else {
			// 8-bit is the default, 16 switches the encoding, and any other width is rejected.
			audioFormatEncoding = AudioFormat.ENCODING_PCM_8BIT;
			if(bitsPerSample == 16) {
				audioFormatEncoding = AudioFormat.ENCODING_PCM_16BIT;
			} else if(bitsPerSample != 8) {
				Log.e("AudioPlayer", "Unsuppoted bits per sample " + bitsPerSample);
				return false;
			}
			
			audioFormatChannel = AudioFormat.CHANNEL_OUT_MONO;
			if(channels == 1) {
				audioFormatChannel = AudioFormat.CHANNEL_OUT_MONO;
			} else if(channels == 2) {
				audioFormatChannel = AudioFormat.CHANNEL_OUT_STEREO;
			} else {
				Log.e("AudioPlayer", "Unsuppoted audio channel " + channels);
				return false;
			}
			
			audioFormatSampleRate = sampleRate;
			minAudioBufSize = AudioTrack.getMinBufferSize(audioFormatSampleRate, audioFormatChannel, audioFormatEncoding);
			
			bufferQueue = new AudioQueueBuffer[3];//3个队列缓冲区
			for(int i = 0; i < bufferQueue.length; ++i) {
				bufferQueue[i] = new AudioQueueBuffer(minAudioBufSize * 2, minAudioBufSize);
			}
			
			isOpened = true;
			return true;
		}
	}
	
	public boolean play() {
		if(!isOpened) {
			Log.e("AudioPlayer", "Player can't play before open!");
			return false;
		}
		if(isPlaying) {
			Log.e("AudioPlayer", "Player is running, can't start playing!");
			return false;
		}
		
		// Playback always starts at buffer 0. The end flag is cleared so that a flag left over
		// from a previous session does not stop the new loop at once.
		curBufferIndex = 0;
		curWorkingBuffer = bufferQueue[curBufferIndex];//设置第一个队列缓冲区为当前工作缓冲区
		isGetAllSoundData = false;
		
		isPlaying = true;
		playThread = new PlayThread();
		playThread.start();
		return true;
	}
	
	/**
	 * 重置队列缓冲区
	 */
	public void resetQueueBuffer() {
		for(int i = 0; i < bufferQueue.length; ++i) {
			bufferQueue[i].reset();
		}
	}
	
	/**
	 * 停止音频播放
	 */
	public void stop() {
		if(isPlaying) {
			isPlaying = false;
			// The interrupt breaks the loop's Thread.sleep, and clearing isPlaying ends the loop
			// at its next check.
			playThread.interrupt();
		}
	}
	
	/**
	 * 获取下一个队列缓冲区
	 */
	public AudioQueueBuffer nextQueueBuffer() {
		// The cursor advances even when the slot is empty and null is returned. For example, index
		// 2 wraps to 0.
		curBufferIndex = (curBufferIndex + 1) % bufferQueue.length;
		return !bufferQueue[curBufferIndex].isEmpty() ? bufferQueue[curBufferIndex] : null;
	}
	
	/**
	 * 获取一个空的队列缓冲区
	 */
	public AudioQueueBuffer getEmptyQueueBuffer() {
		// While playing, the search starts after the working slot, so that slot is never handed
		// out. For example, current index 1 checks 2 and then 0. When not playing, start is -1, so
		// only slots 0 and 1 are checked and slot 2 is not.
		int start = isPlaying ? curBufferIndex : -1;
		for(int i = 1; i < bufferQueue.length; ++i) {
			int j = (start + i) % bufferQueue.length;
			if(bufferQueue[j].isEmpty()) {
				return bufferQueue[j];
			}
		}
		return null;
	}
	
	public boolean isPlaying() {
		return isPlaying;
	}
	
	public void setVolume(float volume) {
		customVolume = volume;
		if(mAudioTrack != null) {
			mAudioTrack.setStereoVolume(customVolume, customVolume);
		}
	}

	/**
	 * 创建AudioTrack
	 */
	public AudioTrack createAudioTrack() {
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioFormatSampleRate, audioFormatChannel, 
				  audioFormatEncoding, minAudioBufSize, AudioTrack.MODE_STREAM);
		// The track joins the static list so global volume changes reach it. It starts in stream
		// mode before any data is written.
		if(audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			final AudioTrack track = audioTrack;
			operationAudioTrackList(new Runnable(){
				@Override
				public void run() {
					audioTrackList.add(track);
				}
			});
			audioTrack.setStereoVolume(customVolume < 0.0f ? volume : customVolume, customVolume < 0.0f ? volume : customVolume);
			audioTrack.play();
		} else {
			audioTrack = null;
		}
		return audioTrack;
	}
	
	/**
	 * 销毁AudioTrack
	 */
	public void destroyAudioTrack(AudioTrack audioTrack) {
		if (audioTrack != null) {
			operationAudioTrackList(new Runnable(){
				@Override
				public void run() {
					// Once removed from the list, setAudioVolume no longer touches this track
					// before it is stopped and released.
					audioTrackList.remove(audioTrack);
				}
			});
			audioTrack.stop();
			audioTrack.release();
		}
	}
	
	public static synchronized void operationAudioTrackList(Runnable operation) {
		operation.run();
	}

	/**
	 * 播放声音
	 */
	public synchronized void playAudioLoop(AudioTrack audioTrack) {
		// The method is synchronized on the player instance for the whole session.
		while(isPlaying) {
	    	if(curWorkingBuffer != null) {
				// At least minAudioBufSize bytes are written. For example, 300 filled bytes with a
				// minimum of 1024 writes 1024 bytes of the data array.
				audioTrack.write(curWorkingBuffer.getData(), 0, curWorkingBuffer.getSize() > minAudioBufSize ? curWorkingBuffer.getSize() : minAudioBufSize);
				// The reset marks the buffer as consumed, which lets getEmptyQueueBuffer give it
				// back to producers.
				curWorkingBuffer.reset();
				curWorkingBuffer = nextQueueBuffer();
				try {
	    			Thread.sleep(50);
	            } catch (InterruptedException e) {
	            	isPlaying = false;
	            	break;
	    		}
	    	} else {
	    		// This branch advances up to two slots per pass and has no sleep, so it keeps
	    		// polling until data or the end flag appears.
	    		curWorkingBuffer = nextQueueBuffer();
	    		if(curWorkingBuffer == null) {
	    			curWorkingBuffer = nextQueueBuffer();
	    		} 
	    		// The end flag is checked only in this branch, after an empty slot was met. It
	    		// ends the loop even when the second advance has just found a filled buffer.
	    		if (isGetAllSoundData) {
	    			isPlaying = false;
	    			isGetAllSoundData = false;
	    			break;
				}
	    	}
	    }
	}
}
