package com.minevex.carblackbox;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The MediaRecorder set-up that Recoder and SmartRecorder share: the limits, the clip files in the
 * "blackbox" folder, and the camera, unlocked for the MediaRecorder and locked again after it.
 */
abstract class ClipRecorder implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
    private int maxDuration = 20 * 60 * 1000;
    private long maxFileSize = 1L << 30;

    private Camera camera;
    private MediaRecorder mediaRecorder;

    /** In minutes. */
    public void setMaxDuration(int minutes) {
        maxDuration = minutes * 60 * 1000;
    }

    /** In milliseconds. */
    public int getMaxDuration() {
        return maxDuration;
    }

    /** In gigabytes. */
    public void setMaxFileSize(int gigabytes) {
        maxFileSize = gigabytes * (1L << 30);
    }

    /**
     * A new .mp4 file in the "blackbox" folder on external storage, named by the time it is made.
     *
     * @throws IOException when external storage is not mounted or the folder can't be made
     */
    static File newClipFile() throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("External storage is not mounted");
        }
        File folder = new File(Environment.getExternalStorageDirectory(), "blackbox");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Can't make " + folder);
        }
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(folder, name + ".mp4");
    }

    /**
     * The camera's CamcorderProfile of that quality.
     *
     * @throws IOException when the camera has none
     */
    static CamcorderProfile profile(int quality) throws IOException {
        CamcorderProfile profile = CamcorderProfile.get(quality);
        if (profile == null) {
            throw new IOException("The camera has no profile of quality " + quality);
        }
        return profile;
    }

    /**
     * Unlocks the camera and prepares a MediaRecorder on it that writes the clip to file. After a
     * failure the caller releases it with releaseRecorder().
     */
    void prepareRecorder(Camera camera, Surface surface, File file, CamcorderProfile profile,
            int width, int height, boolean audio) throws IOException {
        this.camera = camera;
        mediaRecorder = new MediaRecorder();
        camera.unlock();
        mediaRecorder.setCamera(camera);
        if (audio) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(profile.fileFormat);
        mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
        mediaRecorder.setVideoEncoder(profile.videoCodec);
        if (audio) {
            mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
            mediaRecorder.setAudioChannels(profile.audioChannels);
            mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
            mediaRecorder.setAudioEncoder(profile.audioCodec);
        }
        mediaRecorder.setMaxDuration(maxDuration);
        mediaRecorder.setMaxFileSize(maxFileSize);
        mediaRecorder.setOutputFile(file.getAbsolutePath());
        mediaRecorder.setPreviewDisplay(surface);
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.setOnErrorListener(this);
        mediaRecorder.prepare();
    }

    void startRecorder() {
        mediaRecorder.start();
    }

    /**
     * Stops and releases the MediaRecorder.
     *
     * @return the exception that MediaRecorder.stop() threw, or null
     */
    RuntimeException stopRecorder() {
        try {
            mediaRecorder.stop();
            return null;
        } catch (RuntimeException e) {
            return e;
        } finally {
            releaseRecorder();
        }
    }

    /** Releases the MediaRecorder, if any, and locks the camera again. */
    void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            onLimitReached(false);
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            onLimitReached(true);
        }
    }

    /** The MediaRecorder reached the max file size (fileSize) or the max duration. */
    abstract void onLimitReached(boolean fileSize);
}
