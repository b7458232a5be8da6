/*
 * Records and encodes on a worker thread that start() launches, while the caller's thread only
 * flips the volatile mIsRecording flag that the worker's loop polls. record() runs the setup steps
 * in order: the recorder, the encoder, the output file, then recording. It then loops through
 * read, widen, encode and append until the flag clears or a step fails. After the loop it flushes
 * the encoder, releases the recorder, closes the file and reports through the optional handler.
 */
package com.garvetro.mabn;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * Records the microphone as 16-bit mono PCM on its own thread and encodes it to an MP3 file.
 * The handler gets 0 when recording starts and 1 when it stops; 2 to 8 tell which step failed:
 * recorder setup, file creation, start of recording, reading audio, encoding, writing, closing.
 */
public class RecMicToMp3 {

	private final String mFilePath;
	private final int mSampleRate;
	/**
	 * Volatile because the worker thread polls it while stop() clears it from another thread.
	 * start() sets it to true before the thread exists, so a second start() returns at once.
	 */
	private volatile boolean mIsRecording = false;
	private Handler mHandler;

	public RecMicToMp3(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	public void start() {
		// A call made while a recording is set up or running is ignored.
		if (mIsRecording)
			return;
		mIsRecording = true;
		new Thread() {
			@Override
			public void run() {
				record();
				// Cleared on every exit from record(), early errors included, so start() works
				// again afterwards.
				mIsRecording = false;
			}
		}.start();
	}

	public void stop() {
		// Only asks the worker to stop: the loop ends after its current read, then the flush,
		// release, close and final message happen on the worker thread.
		mIsRecording = false;
	}

	private void record() {
		int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize returns a negative error code when the rate or format is unsupported.
		if (minBufferSize < 0) {
			send(2);
			return;
		}
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			send(2);
			return;
		}

		Lame lame = new Lame();
		LameGlobalFlags flags = initEncoder(lame);
		// One second of samples per read, for example 8000 shorts at 8000 Hz.
		short[] buffer = new short[mSampleRate];
		int[] samples = new int[buffer.length];
		// For 8000 samples this is 7200 + 8000 × 1.25 = 17200 bytes.
		byte[] mp3buffer = new byte[(int) (7200 + buffer.length * 1.25)];

		FileOutputStream output;
		try {
			output = new FileOutputStream(mFilePath);
		} catch (FileNotFoundException e) {
			// The early returns here and below send no 1, so the handler sees only the error code.
			send(3);
			audioRecord.release();
			return;
		}
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			send(4);
			audioRecord.release();
			return;
		}

		try {
			send(0);
			while (mIsRecording) {
				int readSize = audioRecord.read(buffer, 0, buffer.length);
				if (readSize < 0) {
					send(5);
					break;
				}
				for (int i = 0; i < readSize; i++)
					samples[i] = buffer[i] << 16;
				// The same array is passed for both channels. The flags set num_channels to 1.
				int encResult = lame.lame_encode_buffer_int(flags, samples, samples, readSize,
						mp3buffer, 0, mp3buffer.length);
				// Breaking still runs the flush, the recorder release and the file close below.
				if (encResult < 0) {
					send(6);
					break;
				}
				output.write(mp3buffer, 0, encResult);
			}
			// Emits the frames still held inside the encoder, whether the loop ended by stop() or
			// by an error.
			int flushResult = lame.lame_encode_flush(flags, mp3buffer, 0, mp3buffer.length);
			if (flushResult < 0)
				send(6);
			else
				output.write(mp3buffer, 0, flushResult);
		} catch (IOException e) {
			send(7);
		} finally {
			// In finally, so the recorder is stopped and released even when a write throws.
			audioRecord.stop();
			audioRecord.release();
		}
		try {
			output.close();
		} catch (IOException e) {
			send(8);
		}
		// Sent on every path that reached recording, including after codes 5 to 8.
		send(1);
	}

	/**
	 * Wires jump3r's encoder modules and sets it up for mono MP3 at the recording rate.
	 */
	private LameGlobalFlags initEncoder(Lame lame) {
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		Presets p = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version ver = new Version();
		ID3Tag id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		// Each module gets references to the modules it calls. All of this wiring comes before
		// lame_init.
		lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
		bs.setModules(ga, mpg, ver, vbr);
		id3.setModules(bs, ver);
		p.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, ver);
		mpg.setModules(intf, common);
		intf.setModules(vbr, common);

		// lame_init returns default flags, and the fields below overwrite them. lame_init_params
		// must run after they are set.
		LameGlobalFlags flags = lame.lame_init();
		flags.in_samplerate = mSampleRate;
		flags.out_samplerate = mSampleRate;
		flags.num_channels = 1;
		flags.mode = MPEGMode.MONO;
		flags.brate = 32;
		// No ID3 tag is written automatically, so the file starts with the first frame's sync
		// bytes.
		flags.write_id3tag_automatic = false;
		lame.lame_init_params(flags);
		return flags;
	}

	private void send(int what) {
		// Without a handler, every outcome is dropped.
		if (mHandler != null)
			mHandler.sendEmptyMessage(what);
	}
}
