/*
 * Captures mono PCM from the camcorder microphone on its own thread and hands each buffer to an
 * AudioRecordListener. startCapture starts the hardware, sets the recording flag and starts the
 * thread. run then reads until the flag is cleared or a read fails. stopCapture clears the flag
 * and waits on the audioRecord monitor until run notifies at its exit, and only then stops and
 * releases the recorder. The flag is the state the threads share, guarded by that same monitor.
 * Buffers whose index is below tryNum are read but not delivered.
 */
package com.alvaza.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.internal.editor.utils.Logger;
import com.alvaza.recorder.modal.AudioParams;

class AudioRecordThread extends Thread {
	private final AudioRecord audioRecord;
	/**
	 * Read and written only under the audioRecord monitor, so startCapture, run and stopCapture
	 * all see the same value.
	 */
	private boolean recording = false;
	private int bufferSize = 0;
	private long startTime = 0;
	private int sampleRate=44100;
	/**
	 * frameIndex counts buffers read while the listener had recording enabled; pcmPosition is the
	 * sample offset of the first read, measured from the capture start time.
	 */
	private long frameIndex=0, pcmPosition = 0,lastReadTime=0;
	private AudioRecordListener listener;

	public AudioRecordThread(AudioParams audioParams, AudioRecordListener audioRecordListener) {
		// A frame size of 8 selects 8-bit PCM; any other value selects 16-bit.
		int audioEncoding = audioParams.getFrameSize() == 8 ? AudioFormat.ENCODING_PCM_8BIT
				: AudioFormat.ENCODING_PCM_16BIT;
		bufferSize = AudioRecord.getMinBufferSize(audioParams.getSampleRate(),
					AudioFormat.CHANNEL_IN_MONO, audioEncoding);

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
				audioParams.getSampleRate(), AudioFormat.CHANNEL_IN_MONO, audioEncoding,
				bufferSize);
		sampleRate=audioParams.getSampleRate();
		this.listener = audioRecordListener;
		// The listener is required because run and stopCapture call it without null checks.
		if (this.listener == null) {
			throw new NullPointerException("Listener can`t null.");
		}
	}

	private void setRecording(Boolean set) {
		synchronized (audioRecord) {
			recording = set;
		}
	}

	public void startCapture() {
		try {
			audioRecord.startRecording();
			startTime = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The flag is set before start so the loop in run sees true on its first check.
		setRecording(true);
		start();
	}

	public boolean isRunning() {

		synchronized (audioRecord) {

			return recording;

		}

	}

	@Override
	public void run() {

		short[] buffer = new short[bufferSize];

		int size = 0;

		synchronized (audioRecord) {
			audioRecord.notifyAll();
		}
		listener.onRecordingState(false);
		frameIndex = 0;
		// Buffers with an index below tryNum are read and counted but not passed to onAudioData.
		int tryNum =3;
		boolean isFirst=true;
		while (isRunning()) {
			try {
				long readTime;
				if (frameIndex == 0) {
					readTime = System.currentTimeMillis();
					size = audioRecord.read(buffer, 0, bufferSize);
					readTime = System.currentTimeMillis() - readTime;
					// Example: a first read 200 ms after startCapture at 44100 Hz gives 200 *
					// 44100 / 1000 = 8820 samples.
					pcmPosition = (int)(System.currentTimeMillis() - startTime) * sampleRate/1000;
				} else {
					readTime = System.currentTimeMillis();
					size = audioRecord.read(buffer, 0, bufferSize);
					readTime = System.currentTimeMillis() - readTime;
				}
				// reading faster than the samples last: skip more leading frames
				if(readTime < size*1000/sampleRate/2)
					tryNum = 5;

				// A zero or negative result ends capture: the flag is cleared, so continue leaves
				// the loop; onStopped fires only when no buffer has been counted yet.
				if (size <= 0) {

					LogUtil.e("AudioRecorder", frameIndex +"Read PCM data failed! result = "+Integer.toString(size) );
					setRecording(false);
					listener.onRecordingState(false);
					if (frameIndex == 0) {
						listener.onStopped();
					}
					continue;
				}
			} catch (Exception e) {
				listener.onRecordingState(false);
				listener.onStopped();
				final String sWarn = "AudioRecorder"+"Read PCM data failed! result = "+Integer.toString(size);
				RecorderLogger.Logger.log(sWarn);
				Logger.e("AudioRecorder", sWarn);
				// A throwing read ends the loop like a failed one; the buffer holds no new data.
				setRecording(false);
				continue;
			}

				if (listener.isRecordingEnabled() ) {

					// onRecordingState(true) fires once, with the first buffer actually delivered.
					if ( frameIndex>=tryNum) {
						if( isFirst ) {
							listener.onRecordingState(true);
							isFirst = false;
						}
						listener.onAudioData(buffer, size);
					}
					frameIndex++;
				}

		}

		// Wakes stopCapture, which waits on this monitor until the loop has ended.
		synchronized (audioRecord) {
			audioRecord.notifyAll();
		}
	}

	public void stopCapture() {
		if (isRunning()) {
			// wait releases the monitor so run can leave its loop and call notifyAll; only after
			// that does this method stop and release the recorder the thread was reading.
			synchronized (audioRecord) {
				setRecording(false);
				try {
					audioRecord.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		listener.onRecordingState(false);
		if (audioRecord != null) {
			audioRecord.stop();
			audioRecord.release();

		}
	}

	public interface AudioRecordListener {
		void onAudioData(short[] buffer, int size);

		boolean isRecordingEnabled();

		void onStopped();

		void onRecordingState(boolean state);

	}
}
