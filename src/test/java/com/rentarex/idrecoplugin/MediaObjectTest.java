/*
 * Plays a clip served by a shadow extractor through MediaObject and checks what reaches the native
 * core: the open with its duration, the decoded frames, the end of file, the errors, and the audio
 * written to Robolectric's AudioTrack. The extractor serves tracks registered per path,
 * interleaves the selected tracks by sample time and records every seek. Robolectric's codecs copy
 * input to output, so each frame holds the sample that was read. MediaObject works on a shared
 * media thread and a decoding thread of its own, so the tests either wait on NativeCoreLog or run
 * the media thread's queue by hand.
 */
package com.rentarex.idrecoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.HandlerThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaObjectTest.ShadowTrackExtractor.class)
public class MediaObjectTest
{
    /**
     * The device's extractor: Robolectric's selects one track at a time and has no sample times or
     * seeking; this one interleaves every selected track by sample time.
     */
    @Implements(MediaExtractor.class)
    public static class ShadowTrackExtractor
    {
        /**
         * Tracks by data-source path; setDataSource looks the path up here and throws IOException
         * for any path not present.
         */
        static final Map<String, List<MediaFormat>> s_sources = new HashMap<>();
        /**
         * Every seekTo time in microseconds, in call order; synchronized because MediaObject's
         * threads add to it while the test reads it.
         */
        static final List<Long> s_seeks = Collections.synchronizedList(new ArrayList<>());
        /** How long each read takes, as on a slow source, and whether one has begun. */
        static volatile long s_readMs;
        static volatile boolean s_reading;
        private List<MediaFormat> m_tracks;
        private final List<Integer> m_selected = new ArrayList<>();
        /**
         * For each track, the index of its next sample; a sample's time is that index times the
         * track's step.
         */
        private int[] m_next;

        /** Samples of 'size' bytes, one every 'stepUs', as many as fit the track's duration. */
        static MediaFormat track(MediaFormat format, long durationUs, int stepUs, int size)
        {
            // The step is stored under a key only this shadow reads, and the max input size
            // doubles as every sample's length.
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
            format.setInteger("test-step", stepUs);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, size);
            return format;
        }

        @Implementation
        protected void setDataSource(String path) throws IOException
        {
            m_tracks = s_sources.get(path);
            if (m_tracks == null)
            {
                throw new IOException("no such source: " + path);
            }
            m_next = new int[m_tracks.size()];
        }

        @Implementation
        protected int getTrackCount()
        {
            return m_tracks.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index)
        {
            return m_tracks.get(index);
        }

        @Implementation
        protected void selectTrack(int index)
        {
            m_selected.add(index);
        }

        /**
         * Past the duration the time becomes Long.MAX_VALUE, marking the track as used up: with a
         * step of 300000 and a duration of 900000, samples 0, 1 and 2 fall at 0, 300000 and
         * 600000, and sample 3 is past the end.
         */
        private long time(int track)
        {
            MediaFormat format = m_tracks.get(track);
            long time = (long) m_next[track] * format.getInteger("test-step");
            return time < format.getLong(MediaFormat.KEY_DURATION) ? time : Long.MAX_VALUE;
        }

        @Implementation
        protected int getSampleTrackIndex()
        {
            int current = -1;
            for (int track : m_selected)
            {
                // The earliest next sample among the selected tracks wins, and on equal times the
                // track selected first is kept because the comparison is strict; the result is -1
                // once every selected track is used up.
                if (time(track) != Long.MAX_VALUE && (current < 0 || time(track) < time(current)))
                {
                    current = track;
                }
            }
            return current;
        }

        @Implementation
        protected long getSampleTime()
        {
            int track = getSampleTrackIndex();
            return track < 0 ? -1 : time(track);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset)
        {
            int track = getSampleTrackIndex();
            if (track < 0)
            {
                return -1;
            }
            // Set before the wait, so a test can tell that a read has begun and is still sleeping.
            s_reading = true;
            // Sleeps in 10 ms steps for the whole of s_readMs, so 300 gives thirty sleeps; an
            // interrupt ends only the current step.
            for (long ms = s_readMs; ms > 0; ms -= 10)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException ex)
                {
                    // a slow read is not cut short
                }
            }
            // Every byte of the sample is its index in the track, cast to a byte, so the decoded
            // output shows which sample it came from.
            byte[] sample = new byte[m_tracks.get(track).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)];
            Arrays.fill(sample, (byte) m_next[track]);
            // Writes at the given offset, leaving the buffer's position just after the sample.
            buffer.position(offset);
            buffer.put(sample);
            return sample.length;
        }

        @Implementation
        protected boolean advance()
        {
            // Only the track whose sample was current moves on; the result is false once all are
            // used up.
            int track = getSampleTrackIndex();
            if (track >= 0)
            {
                m_next[track]++;
            }
            return track >= 0;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode)
        {
            // Each track is placed at the sample the time falls in, rounding down: 2500000 with a
            // step of 300000 gives sample 8, past the three samples of a 900000 clip, so every
            // track reads as used up.
            s_seeks.add(timeUs);
            for (int track = 0; track < m_next.length; track++)
            {
                int step = m_tracks.get(track).getInteger("test-step");
                m_next[track] = (int) (timeUs / step);
            }
        }
    }

    private static final String CLIP = "file:///sdcard/clip.mp4";
    /**
     * Audio buffers handed to AudioTrack, collected from its shadow's listener on whichever thread
     * writes them.
     */
    private final List<byte[]> m_audio = Collections.synchronizedList(new ArrayList<>());

    /** Lists a decoder, and no encoder, for the type on the device. */
    private static void listDecoder(String mime, int colorFormat)
    {
        // Only the given color format is listed, which lets the planar test leave MediaObject
        // without a color format it can find.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("decoder." + mime)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 16, 8))
                        .setColorFormats(new int[]{colorFormat}).build()).build());
    }

    /** Runs what is already posted to the shared media thread. */
    private static void idleMedia()
    {
        // The thread is a static of MediaObject, so one looper serves every instance in a test;
        // idle runs only what is already queued, not what is posted later.
        HandlerThread media = ReflectionHelpers.getStaticField(MediaObject.class, "s_mediaThread");
        shadowOf(media.getLooper()).idle();
    }

    @Before
    public void setUp()
    {
        // each test is a new process, with its own media thread
        ReflectionHelpers.setStaticField(MediaObject.class, "s_mediaThread", null);
        NativeCoreLog.clear();
        ShadowTrackExtractor.s_sources.clear();
        ShadowTrackExtractor.s_seeks.clear();
        ShadowTrackExtractor.s_readMs = 0;
        // The clip has two tracks, each 0.9 s long with a sample every 0.3 s. The video track is
        // 16 by 8, with samples of 16 × 8 × 3 / 2 = 192 bytes, one YUV 4:2:0 frame. The audio
        // track is 8 kHz mono, with 4-byte samples.
        ShadowTrackExtractor.s_sources.put(CLIP, Arrays.asList(
                ShadowTrackExtractor.track(MediaFormat.createVideoFormat("video/avc", 16, 8), 900000, 300000, 16 * 8 * 3 / 2),
                ShadowTrackExtractor.track(MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1), 900000, 300000, 4)));
        // Both decoders copy their input to their output unchanged.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        listDecoder("video/avc", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> m_audio.add(data));
    }

    @Test
    public void playbackReachesTheCore() throws Exception
    {
        MediaObject media = new MediaObject(CLIP, 5);
        // Returns 1 and opens on the media thread; the 900000 µs duration reaches the core as 0.9
        // seconds.
        assertEquals(1, media.open());
        Host.await("nativeOnOpened(5, 0.9)");
        // before start the position seeks the extractor
        assertEquals(1, media.setPosition(2.5));
        // The seek is queued on the media thread, so the queue is run before the list is read; 2.5
        // s is recorded as 2500000 µs.
        idleMedia();
        assertEquals(Collections.singletonList(2500000L), ShadowTrackExtractor.s_seeks);
        // Back to the start before playing, which records a seek to 0.
        assertEquals(1, media.setPosition(0));

        assertEquals(1, media.start());
        Host.await("nativeOnFrameReceived(5, 0.0, 16, 8, byte[192], false)");
        // While playing, setPosition gives 6 and does not seek, as the list of seeks below shows.
        assertEquals(6, media.setPosition(1));
        Host.await("nativeOnEndOfFileReached(5)");
        // The first two frames arrive 0.3 s apart, matching the track's step.
        assertEquals(Arrays.asList("nativeOnFrameReceived(5, 0.0, 16, 8, byte[192], false)", "nativeOnFrameReceived(5, 0.3, 16, 8, byte[192], false)"),
                Host.calls("nativeOnFrameReceived").subList(0, 2));
        // rewound to 0 at the end
        assertEquals(Arrays.asList(2500000L, 0L, 0L), ShadowTrackExtractor.s_seeks);
        // Audio reaches AudioTrack on another thread, so the test waits for it; the first buffer
        // is one 4-byte sample.
        assertTrue(Host.waitFor(() -> !m_audio.isEmpty()));
        assertEquals(4, m_audio.get(0).length);
    }

    @Test
    public void stopEndsDecodingAndCloseReleases() throws Exception
    {
        MediaObject media = new MediaObject(CLIP, 5);
        media.open();
        media.start();
        Host.await("nativeOnFrameReceived(5, 0.0, 16, 8, byte[192], false)");
        // stop waits for a decoding thread that is busy in a slow read
        Thread decoding = ReflectionHelpers.getField(media, "m_decodingThread");
        // From here every read takes 300 ms, and the flag is reset so the wait below sees a read
        // that began after this point.
        ShadowTrackExtractor.s_readMs = 300;
        ShadowTrackExtractor.s_reading = false;
        assertTrue(Host.waitFor(() -> ShadowTrackExtractor.s_reading));
        // stop returns 1 while the read is still sleeping; once the media queue has run, the
        // decoding thread has ended, its field is null and no end of file was reported.
        assertEquals(1, media.stop());
        idleMedia();
        assertFalse(decoding.isAlive());
        assertNull(ReflectionHelpers.getField(media, "m_decodingThread"));
        assertTrue(Host.calls("nativeOnEndOfFileReached").isEmpty());

        // The audio player's updating thread is read before close so that it can be checked
        // afterwards.
        HandlerThread audio = ReflectionHelpers.getField(ReflectionHelpers.getField(media, "m_audioPlayer"), "m_updatingThread");
        assertEquals(1, media.close());
        idleMedia();
        // The audio thread ends on its own, so the test waits instead of asserting at once.
        assertTrue(Host.waitFor(() -> !audio.isAlive()));
        // Close releases both decoders and the extractor and sets each field to null.
        for (String field : new String[]{"m_videoDecoder", "m_audioDecoder", "m_extractor"})
        {
            assertNull(field, ReflectionHelpers.getField(media, field));
        }
        // The same object can be opened again after close, giving a second nativeOnOpened.
        media.open();
        idleMedia();
        assertEquals(2, Host.calls("nativeOnOpened").size());
    }

    @Test
    public void errorsReachTheCore()
    {
        // No tracks are registered for this path, so setDataSource throws and the IOException's
        // message reaches the core with the object's id, 6.
        new MediaObject("file:///sdcard/missing.mp4", 6).open();
        ShadowTrackExtractor.s_sources.put("file:///sdcard/planar.mp4", Collections.singletonList(
                ShadowTrackExtractor.track(MediaFormat.createVideoFormat("video/planar", 16, 8), 900000, 300000, 192)));
        listDecoder("video/planar", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        // Its decoder lists only the planar format; the core hears of it twice, once with a
        // message and once with an empty one.
        new MediaObject("file:///sdcard/planar.mp4", 7).open();
        MediaObject detached = new MediaObject("file:///sdcard/missing.mp4", 8);
        // Once detached, the error still reaches the core, with 0 in place of the id.
        detached.detachFromNative();
        detached.open();
        // All three opens run on the shared media thread, so one idle runs them in the order they
        // were posted.
        idleMedia();
        assertEquals(Arrays.asList("nativeOnError(6, 7, no such source: file:///sdcard/missing.mp4)",
                "nativeOnError(7, 8, cannot find color format)", "nativeOnError(7, 8, )",
                "nativeOnError(0, 7, no such source: file:///sdcard/missing.mp4)"), NativeCoreLog.calls());
    }
}
