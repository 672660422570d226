package com.drabevex.binscan.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.drabevex.binscan.R;

/**
 * Plays short feedback sounds from one SoundPool. Every play call is silently dropped until a
 * sample has finished loading.
 */
public class SoundManager {

	private SoundPool mSoundPool;
	private int mBeepSuccess;
	private int mBeepFail;
	private final int mChewbacca;
	private int mPropertyCompleted;
	private boolean loaded = false;
	private Context context;

	public SoundManager(Context context) {
		this.context = context;
		// SoundPool(int maxStreams, int streamType, int srcQuality)
		mSoundPool = new SoundPool(10,//max # of simultaneous streams
				AudioManager.STREAM_MUSIC,//AudioManager type (notification, ring, music, etc)
				0);//not utilized

		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Set by the first completed load of any of the four samples, whatever its status.
				loaded = true;
			}
		});

		//sound id on successful loading
		mBeepSuccess = mSoundPool.load(context, R.raw.success, 1);
		mBeepFail = mSoundPool.load(context, R.raw.fail, 1);
		mChewbacca = mSoundPool.load(context, R.raw.chewbacca, 1);
		mPropertyCompleted = mSoundPool.load(context, R.raw.property_completed, 1);
	}

	public void playSuccess() {
		if (loaded) {
			mSoundPool.play(mBeepSuccess, 1, 1, 0, 0, 1);
		}
	}
	public void playSuccess(int times) {
		if (loaded) {
			if(times > 0) {
				// Loop count times-1 plays the clip times times; times=3 gives loop 2 and three
				// plays at normal speed.
				mSoundPool.play(mBeepSuccess, 1, 1, 0, times - 1, 1);
			}
		}
	}
	public void playFail(int times) {
		if (loaded) {
	        if(times > 0) {
			   // times=3 gives loop 2, three plays at normal speed. times of 0 or less plays
			   // nothing.
			   mSoundPool.play(mBeepFail, 1, 1, 0, times - 1, 1);
            }
		}
	}
	public void playFail() {
		if (loaded) {
			mSoundPool.play(mBeepFail, 1, 1, 0, 0, 1);
		}
	}
	public void playChewbacca() {
		if (loaded) {
			mSoundPool.play(mChewbacca, 1, 1, 0, 0, 1);
		}
	}
	public void playPropertyCompleted() {
		if (loaded) {
			mSoundPool.play(mPropertyCompleted, 1, 1, 0, 0, 1);
		}
	}
}
