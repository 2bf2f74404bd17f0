/*
 * Decodes a media file or URL for native code: a MediaExtractor feeds one MediaCodec for video and
 * one for audio, decoded video frames are copied into a byte array and handed to a native
 * callback, and decoded audio is played through an AudioTrack. The public operations open, start,
 * stop, close and setPosition run on one static handler thread shared by every instance. Except
 * for open, each runs inline when called on that thread; from any other thread it is posted there
 * and returns ERROR_PENDING, and results arrive through the native callbacks. open must succeed
 * before start. start spawns a separate decoding thread that runs until stop, end of stream or an
 * interrupt, and close stops that thread and releases the codecs, the player and the extractor.
 * Every callback receives the native handle given to the constructor.
 */
package com.rentarex.idrecoplugin;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

final class MediaObject
{
    // ***********************************************************************
    // constants
    // ***********************************************************************
    private static final int ERROR_SUCCESS                        =  0;
    /**
     * Return codes of the operations, also passed to nativeOnError; ERROR_PENDING means the work
     * was queued on the media thread and its outcome comes later through a native callback.
     */
    private static final int ERROR_PENDING                        =  1;
    private static final int ERROR_FAILTURE_INVALID_ARGUMENT      =  3;
    private static final int ERROR_FAILTURE_OUT_OF_RANGE          =  5;
    private static final int ERROR_FAILTURE_RUNTIME_ERROR         =  6;
    private static final int ERROR_MEDIAOBJECT_RESOURCE_NOT_FOUND =  7;
    private static final int ERROR_MEDIAOBJECT_OPEN_ERROR         =  8;
    private static final int ERROR_MEDIAOBJECT_DECODING_ERROR     =  9;
    private static final int ERROR_MEDIAOBJECT_OPERATION_TIMEOUT  = 10;

    // ***********************************************************************
    // fields
    // ***********************************************************************
    private Thread                  m_decodingThread                = null;
    /**
     * Set true just before the decoding thread starts, and cleared by stopImpl or by the thread
     * itself on exit; the loop runs while it holds, and setPosition refuses to seek while it is
     * true.
     */
    private boolean                 m_decoding                      = false;
    private String                  m_mediaUrl                      = null;
    /**
     * Passed back on each native callback; detachFromNative sets it to 0.
     */
    private long                    m_hNativeMediaObject            = 0;
    private MediaExtractor          m_extractor                     = null;
    private MediaCodec              m_videoDecoder                  = null;
    private MediaCodec              m_audioDecoder                  = null;
    /**
     * Track indices chosen in openImpl; -1 means there is no track of that kind.
     */
    private int                     m_videoTrackIndex               = -1;
    private int                     m_audioTrackIndex               = -1;
    /**
     * Both in seconds. m_duration is set only from the video track format, so it stays 0.0 for
     * audio-only media; m_position holds the seek target or the last timestamp seen while
     * decoding.
     */
    private double                  m_duration                      = 0.0;
    private double                  m_position                      = 0.0;
    /**
     * Frame geometry from the video format, refreshed when the decoder reports an output format
     * change; m_bytesPerRow is the row stride used by the frame copy and defaults to the width.
     */
    private int                     m_frameWidth                    = 0;
    private int                     m_frameHeight                   = 0;
    private int                     m_colorFormat                   = 0;
    private int                     m_bytesPerRow                   = 0;
    /**
     * True when the decoder's output color format equals the static tiled-format constant; such
     * frames are then copied whole, without plane repacking.
     */
    private boolean                 m_isTiled                       = false;
    private AudioPlayer             m_audioPlayer                   = null;

    // ***********************************************************************
    // private static fields
    // ***********************************************************************
    private static int              s_OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka = 0x7FA30C03;
    /**
     * One looper thread for all instances, created by the first constructor; every operation runs
     * on it or is posted to it.
     */
    private static HandlerThread    s_mediaThread                   = null;
    private static Handler          s_mediaThreadHandler            = null;

    // ***********************************************************************
    // ctor & dispose
    // ***********************************************************************
    public MediaObject(@NonNull String mediaUrl, long hNativeMediaObject) {
        LogHelper.LOG_ENTRY_FUN_ARGS("mediaUrl = " + mediaUrl + ", hNativeMediaObject = " + hNativeMediaObject);
        startMediaThread();
        m_mediaUrl = mediaUrl;
        m_hNativeMediaObject = hNativeMediaObject;
    }

    private void startMediaThread () {
        LogHelper.LOG_ENTRY_FUN();
        // Creates the thread only once; later instances reuse it and its handler.
        if (s_mediaThread == null) {
            s_mediaThread = new HandlerThread("MediaBackground");
            s_mediaThread.start();
            s_mediaThreadHandler = new Handler(s_mediaThread.getLooper());
        }
    }

    // ***********************************************************************
    // event handler
    // ***********************************************************************
    public synchronized void detachFromNative() {
        LogHelper.LOG_ENTRY_FUN();
        // Every callback made after this passes 0 as the handle.
        m_hNativeMediaObject = 0;
    }

    // ***********************************************************************
    // operations
    // ***********************************************************************
    public int open () {
        LogHelper.LOG_ENTRY_FUN();
        // Always posted, even from the media thread, so the caller learns the result only through
        // nativeOnOpened or nativeOnError.
        s_mediaThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                openImpl();
            }
        });
        return ERROR_PENDING;
    }

    public int start () {
        LogHelper.LOG_ENTRY_FUN();
        // Runs inline on the media thread, so calls made from there (close from openImpl, stop
        // from closeImpl) finish before returning; from any other thread the work is queued and
        // runs in call order.
        if (s_mediaThread == Thread.currentThread())
            return startImpl();
        s_mediaThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                startImpl();
            }
        });
        return ERROR_PENDING;
    }

    public int stop () {
        LogHelper.LOG_ENTRY_FUN();
        if (s_mediaThread == Thread.currentThread())
            return stopImpl();
        s_mediaThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                stopImpl();
            }
        });
        return ERROR_PENDING;
    }

    public int close () {
        LogHelper.LOG_ENTRY_FUN();
        if (s_mediaThread == Thread.currentThread())
            return closeImpl();
        s_mediaThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                closeImpl();
            }
        });
        return ERROR_PENDING;
    }

    public int setPosition (double position) {
        LogHelper.LOG_ENTRY_FUN_ARGS("position = " + position);
        // Checked before the assignment so m_position, which the decoding thread writes, is left
        // alone while decoding; setPositionImpl checks again because a posted seek may run later.
        if (m_decoding)
            return ERROR_FAILTURE_RUNTIME_ERROR;
        m_position = position;
        if (s_mediaThread == Thread.currentThread())
            return setPositionImpl();
        s_mediaThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                setPositionImpl();
            }
        });
        return ERROR_PENDING;
    }

    private int setPositionImpl () {
        LogHelper.LOG_ENTRY_FUN();
        if (m_extractor == null || m_decoding)
            return ERROR_FAILTURE_RUNTIME_ERROR;
        // Seconds to microseconds, e.g. 2.5 becomes 2500000; the extractor moves to the nearest
        // sync sample, so decoding resumes at a key frame near that time rather than exactly at
        // it.
        long startEncoderTime = (long)(m_position * 1e6);
        m_extractor.seekTo(startEncoderTime, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        return ERROR_SUCCESS;
    }

    private int openImpl () {
        LogHelper.LOG_ENTRY_FUN();

        // protect from actively decoding
        if (m_decodingThread != null)
            return ERROR_FAILTURE_RUNTIME_ERROR;

        // protect from open more than once
        if (m_extractor != null && (m_videoDecoder != null || m_audioDecoder != null))
            return ERROR_SUCCESS;
        m_extractor = null;
        m_videoDecoder = null;
        m_audioDecoder = null;

        // create extractor
        m_extractor = new MediaExtractor();
        try {
            // If the source cannot be read, the extractor is released and RESOURCE_NOT_FOUND is
            // reported both through nativeOnError and as the return value.
            m_extractor.setDataSource(m_mediaUrl);
        }
        catch (IOException ex) {
            LogHelper.log(Log.INFO, ex.getMessage());
            m_extractor.release();
            m_extractor = null;
            nativeOnError(m_hNativeMediaObject, ERROR_MEDIAOBJECT_RESOURCE_NOT_FOUND, ex.getMessage());
            return ERROR_MEDIAOBJECT_RESOURCE_NOT_FOUND;
        }

        // find track of interest
        boolean hasError = false;
        // Each track whose MIME type starts with video/ or audio/ is selected and handed to the
        // matching create method. Tracks of other types stay unselected, so the extractor never
        // returns their samples. The first failed codec creation ends the scan.
        int numTracks = m_extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = m_extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                m_extractor.selectTrack(i);
                if (createVideoCodec(format))
                    m_videoTrackIndex = i;
                else {
                    hasError = true;
                    break;
                }
            }
            else if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                m_extractor.selectTrack(i);
                if (createAudioCodec(format)) {
                    m_audioTrackIndex = i;
                    // The player is built from the audio track format, so its sample rate and
                    // channel count follow the source.
                    m_audioPlayer = new AudioPlayer(format);
                }
                else {
                    hasError = true;
                    break;
                }
            }
        }

        // On failure, or when the media has neither audio nor video, OPEN_ERROR is reported and
        // close runs closeImpl inline on this thread to release whatever was built.
        if (hasError || (m_videoDecoder == null && m_audioDecoder == null)) {
            nativeOnError(m_hNativeMediaObject, ERROR_MEDIAOBJECT_OPEN_ERROR, "");
            close();
            return ERROR_MEDIAOBJECT_OPEN_ERROR;
        }

        // start decoding
        try {
            // Codecs are started here rather than in start, so every decoding thread finds them
            // running; the audio track starts playing at once and waits for data.
            if (m_videoDecoder != null)
                m_videoDecoder.start();
            if (m_audioDecoder != null)
                m_audioDecoder.start();
            if (m_audioPlayer != null)
                m_audioPlayer.play();
        } catch (IllegalStateException ex) {
            LogHelper.log(Log.INFO, ex.getMessage());
            nativeOnError(m_hNativeMediaObject, ERROR_MEDIAOBJECT_OPEN_ERROR, ex.getMessage());
            close();
            return ERROR_MEDIAOBJECT_OPEN_ERROR;
        }

        // notify calling thread
        nativeOnOpened(m_hNativeMediaObject, m_duration);

        return ERROR_SUCCESS;
    }

    private int startImpl () {
        LogHelper.LOG_ENTRY_FUN();
        // A thread that is still alive means decoding is already running, so this returns success;
        // a finished or never-started thread is replaced below.
        if (m_decodingThread != null) {
            Thread.State state = m_decodingThread.getState();
            if (state == Thread.State.NEW || state == Thread.State.TERMINATED) {
                // nothing
            }
            else {
                return ERROR_SUCCESS;
            }
        }

        // Requires a prior successful open.
        if (m_extractor == null || (m_videoDecoder == null && m_audioDecoder == null))
            return ERROR_FAILTURE_RUNTIME_ERROR;

        // create decoding thread
        Runnable decoding = new Runnable() {
            @Override
            public void run() {
                LogHelper.LOG_ENTRY_FUN();

                // pre-set
                long startTime = 0;
                long decoderTimeout = 1 * 1000;
                boolean endOfStream = false;

                // decoder
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Size of a semi-planar 4:2:0 frame: a luma plane of stride × height bytes plus a
                // chroma plane half that size. For example, stride 640 and height 480 give
                // 3·640·480/2 = 460800. For audio-only media both values are 0 and the array is
                // empty.
                int byteslength = 3 * m_bytesPerRow * m_frameHeight / 2;
                byte[] bytes = new byte[byteslength];

                while (m_decoding) {
                    // check sample track
                    int trackId = m_extractor.getSampleTrackIndex();
                    if (trackId < 0) {
                        endOfStream = true;
                        break;
                    }

                    // check decoder
                    boolean needDecode = false;
                    MediaCodec decoder = null;
                    if (trackId == m_videoTrackIndex) {
                        decoder = m_videoDecoder;
                    }
                    else if (trackId == m_audioTrackIndex) {
                        decoder = m_audioDecoder;
                    }
                    if (decoder == null) {
                        m_extractor.advance();
                        continue;
                    }

                    // feed data
                    int inIndex = decoder.dequeueInputBuffer(decoderTimeout);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffers()[inIndex];
                        int sampleSize = m_extractor.readSampleData(buffer, 0);
                        // With no data left, an empty buffer carrying the end-of-stream flag is
                        // queued so the decoder drains, and the loop ends after this pass.
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            endOfStream = true;
                        }
                        else {
                            // The sample's timestamp goes in with the data and comes back in
                            // bufferInfo.presentationTimeUs on output.
                            decoder.queueInputBuffer(inIndex, 0, sampleSize, m_extractor.getSampleTime(), 0);
                            m_extractor.advance();
                        }
                    }

                    // get data to decode
                    int outIndex = decoder.dequeueOutputBuffer(bufferInfo, decoderTimeout);
                    if (trackId == m_videoTrackIndex) {
                        switch (outIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                break;

                            // The decoder's actual output geometry and color format replace the
                            // values read from the track, and the copy array is resized to match.
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                                MediaFormat format = m_videoDecoder.getOutputFormat();

                                m_frameWidth     = format.containsKey(MediaFormat.KEY_WIDTH)
                                        ? format.getInteger(MediaFormat.KEY_WIDTH) : 1;
                                m_frameHeight    = format.containsKey(MediaFormat.KEY_HEIGHT)
                                        ? format.getInteger(MediaFormat.KEY_HEIGHT) : 1;
                                m_bytesPerRow    = format.containsKey(MediaFormat.KEY_STRIDE)
                                        ? format.getInteger(MediaFormat.KEY_STRIDE) : m_frameWidth;
                                int colorFormat  = format.containsKey(MediaFormat.KEY_COLOR_FORMAT)
                                        ? format.getInteger(MediaFormat.KEY_COLOR_FORMAT) : 0;
                                m_isTiled        = (s_OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar64x32Tile2m8ka == colorFormat);
                                byteslength      = 3 * m_bytesPerRow * m_frameHeight / 2;
                                bytes            = new byte[byteslength];
                            }
                            break;

                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;

                            default: {
                                // A non-negative index is a decoded frame. In non-tiled output the
                                // buffer may hold more rows than the visible frame, so the padded
                                // height is worked out from the size.
                                if (bufferInfo.size > 0) {
                                    // copy all bytes
                                    ByteBuffer buffer = m_videoDecoder.getOutputBuffers()[outIndex];
                                    buffer.position(0);
                                    // Tiled data is passed through unchanged, and the array is
                                    // resized to the exact payload.
                                    if (m_isTiled) {
                                        if (bytes.length != bufferInfo.size)
                                            bytes = new byte[bufferInfo.size];
                                        buffer.get(bytes, 0, bufferInfo.size);
                                    }
                                    else {
                                        // Example: stride 1920, frame height 1080, size
                                        // 3·1920·1088/2 = 3133440 gives height 1088. The first
                                        // 1920·1080 luma bytes are copied, reading then jumps to
                                        // 1920·1088 where chroma starts, and 1036800 chroma bytes
                                        // follow, for 3110400 = byteslength.
                                        int height = 2*bufferInfo.size/(3*m_bytesPerRow);
                                        if (height == m_frameHeight) {
                                            buffer.get(bytes, 0, byteslength);
                                        }
                                        else {
                                            buffer.get(bytes, 0, m_bytesPerRow*m_frameHeight);
                                            buffer.position(m_bytesPerRow*height);
                                            buffer.get(bytes, m_bytesPerRow*m_frameHeight, m_bytesPerRow*m_frameHeight/2);
                                        }
                                    }

                                    // notify video client with this block of memory
                                    if (m_decoding) {
                                        // The first delivered frame anchors the clock, so later
                                        // frames are paced against it.
                                        if (startTime == 0)
                                            startTime = System.currentTimeMillis() - bufferInfo.presentationTimeUs / 1000;
                                        nativeOnFrameReceived(m_hNativeMediaObject, bufferInfo.presentationTimeUs / 1.0e6, m_frameWidth, m_frameHeight, bytes, m_isTiled);
                                        // Marks that a video frame was delivered, which enables
                                        // the pacing sleep below.
                                        needDecode = true;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    else {
                        // Audio output is written only for the audio track, when a player exists
                        // and decoding is still wanted.
                        if (m_decoding && m_audioPlayer != null && trackId == m_audioTrackIndex) {
                            if (outIndex >= 0 && bufferInfo.size > 0) {
                                // copy all bytes
                                ByteBuffer buffer = m_audioDecoder.getOutputBuffers()[outIndex];
                                // A new array for each buffer, because write only queues it for
                                // the audio thread and the codec buffer is released right after.
                                byte[] sampleBytes = new byte[bufferInfo.size];
                                buffer.position(bufferInfo.offset);
                                buffer.get(sampleBytes, 0, bufferInfo.size);
                                m_audioPlayer.write(sampleBytes);
                            }
                        }
                    }

                    // done
                    if (outIndex >= 0)
                        decoder.releaseOutputBuffer(outIndex, false);
                    // Position follows the last timestamp written into bufferInfo, which may come
                    // from either track.
                    m_position = bufferInfo.presentationTimeUs / 1.0e6;

                    // reach the end of stream
                    if (endOfStream || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Either the extractor ran out of samples or a decoder emitted its
                        // end-of-stream buffer.
                        endOfStream = true;
                        break;
                    }

                    // How far this buffer is ahead of the wall clock, in ms. For example, with
                    // startTime T, a 40000 µs frame handled at T+5 ms gives 40 − 5 = 35, so the
                    // thread sleeps 35 ms.
                    long sampleTime = bufferInfo.presentationTimeUs / 1000 - System.currentTimeMillis() + startTime;
                    // Sleeps only after a video frame, and only for a lead over 10 ms; an
                    // interrupt from stopImpl wakes the sleep and ends the loop.
                    if (m_decoding && needDecode && sampleTime > 10) {
                        try {
                            Thread.sleep(sampleTime);
                        }
                        catch (InterruptedException ex) {
                            break;
                        }
                    }
                }

                // The extractor rewinds to the start and both decoders are flushed, so a later
                // start replays from 0 without reopening.
                if (endOfStream) {
                    m_extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    m_position = 0.0;

                    if (m_videoDecoder != null) m_videoDecoder.flush();
                    if (m_audioDecoder != null) m_audioDecoder.flush();
                    nativeOnEndOfFileReached(m_hNativeMediaObject);
                }

                // Cleared on every way out of the loop, so setPosition is accepted again once
                // playback ends.
                m_decoding = false;
            }
        };

        // start thread
        m_decoding = true;
        m_decodingThread = new Thread(decoding);
        m_decodingThread.start();
        return ERROR_SUCCESS;
    }

    private int stopImpl () {
        LogHelper.LOG_ENTRY_FUN();
        if (m_decodingThread != null) {
            // The flag ends the loop and the interrupt breaks a pacing sleep. join waits until the
            // thread has left the loop, so nothing it uses is released or restarted under it.
            m_decoding = false;
            m_decodingThread.interrupt();
            try {
                m_decodingThread.join();
            }
            catch (InterruptedException ex) {
                // ignored
            }
            m_decodingThread = null;
        }
        return ERROR_SUCCESS;
    }

    private int closeImpl () {
        LogHelper.LOG_ENTRY_FUN();
        // On the media thread this runs stopImpl inline, so the decoding thread has exited before
        // any codec or the extractor is released.
        stop();
        if (m_audioPlayer != null) {
            m_audioPlayer.release();
            m_audioPlayer = null;
        }
        if (m_videoDecoder != null) {
            m_videoDecoder.stop();
            m_videoDecoder.release();
            m_videoDecoder = null;
        }
        if (m_audioDecoder != null) {
            m_audioDecoder.stop();
            m_audioDecoder.release();
            m_audioDecoder = null;
        }
        if (m_extractor != null) {
            m_extractor.release();
            m_extractor = null;
        }
        // Position and duration are reset, so the next open starts from a clean state.
        m_position = 0.0;
        m_duration = 0.0;
        return ERROR_SUCCESS;
    }

    // ***********************************************************************
    // private methods
    // ***********************************************************************
    private boolean createVideoCodec (@NonNull MediaFormat format) {
        LogHelper.LOG_ENTRY_FUN_ARGS("format = " + format);
        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            // A creation failure is reported here and again as OPEN_ERROR by openImpl once it sees
            // false.
            m_videoDecoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException ex) {
            LogHelper.log(Log.INFO, ex.getMessage());
            nativeOnError(m_hNativeMediaObject, ERROR_MEDIAOBJECT_OPEN_ERROR, ex.getMessage());
            return false;
        }

        // The color format is looked up in the capabilities of the first listed decoder for this
        // MIME type; 0 means it offers no accepted format.
        MediaCodecInfo codecInfo = selectCodec(mime);
        m_colorFormat = selectColorFormat(codecInfo, mime);
        if (m_colorFormat == 0) {
            m_videoDecoder.release();
            m_videoDecoder = null;
            LogHelper.log(Log.INFO, "cannot find color format");
            nativeOnError(m_hNativeMediaObject, ERROR_MEDIAOBJECT_OPEN_ERROR, "cannot find color format");
            return false;
        }

        // A missing width or height falls back to 1 and a missing stride to the width; duration is
        // converted from microseconds to seconds and defaults to 1.0.
        m_frameWidth = format.containsKey(MediaFormat.KEY_WIDTH)
                ? format.getInteger(MediaFormat.KEY_WIDTH) : 1;
        m_frameHeight = format.containsKey(MediaFormat.KEY_HEIGHT)
                ? format.getInteger(MediaFormat.KEY_HEIGHT) : 1;
        m_bytesPerRow = format.containsKey(MediaFormat.KEY_STRIDE)
                ? format.getInteger(MediaFormat.KEY_STRIDE) : m_frameWidth;
        m_duration = format.containsKey(MediaFormat.KEY_DURATION)
                ? format.getLong(MediaFormat.KEY_DURATION) / 1.0e6 : 1.0;

        // The chosen color format is written into the track format, and no surface is given, so
        // frames arrive in byte buffers in that layout.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, m_colorFormat);
        m_videoDecoder.configure(format, null, null, 0);
        return true;
    }

    private boolean createAudioCodec (@NonNull MediaFormat format) {
        LogHelper.LOG_ENTRY_FUN_ARGS("format = " + format);
        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            m_audioDecoder = MediaCodec.createDecoderByType(mime);
        } catch (IOException ex) {
            LogHelper.log(Log.INFO, ex.getMessage());
            nativeOnError(m_hNativeMediaObject, ERROR_MEDIAOBJECT_OPEN_ERROR, ex.getMessage());
            return false;
        }
        // Configured with the track format unchanged and no surface, so decoded audio arrives in
        // byte buffers.
        m_audioDecoder.configure(format, null, null, 0);
        return true;
    }

    /**
     * Returns the first decoder whose supported types match mimeType case-insensitively, or null
     * if none does.
     */
    private static MediaCodecInfo selectCodec (@NonNull String mimeType) {
        LogHelper.LOG_ENTRY_FUN_ARGS("mimeType = " + mimeType);
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder())
                continue;
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType))
                    return codecInfo;
            }
        }
        return null;
    }

    /**
     * Returns the first color format, in the codec's listed order, that isRecognizedFormat
     * accepts, or 0 if none does.
     */
    private static int selectColorFormat (@NonNull MediaCodecInfo codecInfo, @NonNull String mimeType) {
        LogHelper.LOG_ENTRY_FUN_ARGS("codecInfo = " + codecInfo.getName() + ", mimeType = " + mimeType);
        MediaCodecInfo.CodecCapabilities capsInfo = codecInfo.getCapabilitiesForType(mimeType);
        for (int i = 0; i < capsInfo.colorFormats.length; ++i) {
            int colorFormat = capsInfo.colorFormats[i];
            if (isRecognizedFormat(colorFormat))
                return colorFormat;
        }
        return 0;
    }

    /**
     * Accepts only COLOR_FormatYUV420SemiPlanar, the layout the non-tiled frame copy in startImpl
     * assumes.
     */
    private static boolean isRecognizedFormat (int colorFormat) {
        LogHelper.LOG_ENTRY_FUN_ARGS("colorFormat = " + colorFormat);
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return true;

            default:
                return false;
        }
    }

    // ***********************************************************************
    // callback native methods
    // ***********************************************************************
    private static native void nativeOnError (long hNativeMediaObject, int errorCode, @NonNull String message);

    /**
     * Sent from the media thread after a successful open, with the duration in seconds.
     */
    private static native void nativeOnOpened (long hNativeMediaObject, double duration);

    private static native void nativeOnEndOfFileReached (long hNativeMediaObject);

    /**
     * Sent from the decoding thread for each delivered frame; the timestamp is in seconds, and
     * bytes is the copy array that the loop reuses.
     */
    private static native void nativeOnFrameReceived (long hNativeMediaObject, double timestamp, int width, int height, @NonNull byte[] bytes, boolean isTiled);

    // ***********************************************************************
    // support classes
    // ***********************************************************************
    private class AudioPlayer {
        // ***********************************************************************
        // fields
        // ***********************************************************************
        private AudioTrack m_audioTrack = null;
        /**
         * A dedicated looper performs the AudioTrack writes, so the decoding thread does not block
         * on playback.
         */
        private HandlerThread m_updatingThread = null;
        private Handler m_updatingThreadHandler = null;

        private int m_sampleRate = 0;
        private int m_channelCount = 0;
        private final int BUFFER_LENGTH_FACTOR = 1;

        // ***********************************************************************
        // ctor & dtor
        // ***********************************************************************
        public AudioPlayer (@NonNull MediaFormat format) throws IllegalArgumentException {
            LogHelper.LOG_ENTRY_FUN_ARGS("format = " + format);
            m_sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            m_channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            // A single channel maps to mono; any other count is played as stereo.
            int channelConfig = m_channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            // The track buffer is the platform minimum for 16-bit PCM at this rate and channel
            // layout, multiplied by BUFFER_LENGTH_FACTOR.
            int samplesLength = BUFFER_LENGTH_FACTOR * AudioTrack.getMinBufferSize(m_sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

            // Streaming mode: data is supplied piece by piece through write.
            m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, m_sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, samplesLength, AudioTrack.MODE_STREAM);

            startUpdatingThread();
        }

        public void release () {
            LogHelper.LOG_ENTRY_FUN();
            // The writing thread ends with the player; writes still queued are dropped.
            m_updatingThread.quit();
            // Flush discards audio that has not been played yet, before the track is released.
            m_audioTrack.flush();
            m_audioTrack.release();
        }

        // ***********************************************************************
        // operations
        // ***********************************************************************
        public void play () {
            LogHelper.LOG_ENTRY_FUN();
            m_audioTrack.play();
        }

        public void stop () {
            LogHelper.LOG_ENTRY_FUN();
            m_audioTrack.pause();
        }

        public void write (@NonNull final byte[] samples) {
            // Each call queues one write on the audio thread; writes run in the order they were
            // posted.
            m_updatingThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    m_audioTrack.write(samples, 0, samples.length);
                }
            });
        }

        // ***********************************************************************
        // private methods
        // ***********************************************************************
        private void startUpdatingThread() {
            LogHelper.LOG_ENTRY_FUN();
            // On a new player the thread field is still null, so this does nothing.
            stopUpdatingThread();

            // start thread
            m_updatingThread = new HandlerThread("AudioBackground");
            m_updatingThread.start();
            m_updatingThreadHandler = new Handler(m_updatingThread.getLooper());
        }

        private void stopUpdatingThread() {
            LogHelper.LOG_ENTRY_FUN();
            if (m_updatingThread != null) {
                try {
                    m_updatingThread.join();

                    m_updatingThread = null;
                    m_updatingThreadHandler = null;
                } catch (InterruptedException ex) {
                    LogHelper.log(Log.INFO, ex.getMessage());
                }
            }
        }
    }
}
