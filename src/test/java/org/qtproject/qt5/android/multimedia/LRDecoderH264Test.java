package org.qtproject.qt5.android.multimedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import air.trendnet.mobile.TRENDnetIPView.DeviceCodecs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LRDecoderH264Test
{
    /**
     * An SPS NAL (header 0x67, type 7), followed by the PPS NAL (0x68, type 8) that the tests put
     * into csd-0 and csd-1.
     */
    private static final byte[] SPS = {0x67, 0x42, 0x00, 0x1f};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    /**
     * Names of failing decoders whose configure step was reached, in the order they were tried.
     */
    private final List<String> m_attempts = new ArrayList<String>();

    @Before
    public void newProcess()
    {
        // The codec list and the next-codec counter live once per process.
        ReflectionHelpers.setStaticField(LRDecoderH264.class, "s_codecList", null);
        // The next-codec index carries over between constructions, which
        // codecsAreTriedInPreferenceOrderAndAFailureMovesOnToTheNext relies on, so each test
        // starts it at 0.
        ReflectionHelpers.setStaticField(LRDecoderH264.class, "s_nextCodec", 0);
    }

    private static LRDecoderH264 decoder(byte[] pps2, boolean allowSoftwareDecoders)
    {
        // Fresh wrappers each call, so one construction cannot move the position seen by another.
        return new LRDecoderH264(640, 480, 1, ByteBuffer.wrap(SPS), ByteBuffer.wrap(PPS), ByteBuffer.wrap(pps2), allowSoftwareDecoders);
    }

    /** A listed decoder that fails to configure, noting the attempt. */
    private void addFailingDecoder(final String name)
    {
        DeviceCodecs.list(name, false);
        // Buffers of 1024 bytes. process() stays empty because configuring always throws first.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec()
        {
            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
            {
                m_attempts.add(name);
                throw new IllegalStateException("codec failed");
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out)
            {
            }
        }));
    }

    /**
     * Makes one object on each of two threads: the second starts while the first is held at its
     * first "... for video/avc: ..." log line, which it writes while building the codec list.
     */
    public static <T> List<T> madeTogether(final Callable<T> make) throws Exception
    {
        // listing signals that the first thread has reached the log line, and goOn then lets it
        // continue.
        final CountDownLatch listing = new CountDownLatch(1);
        final CountDownLatch goOn = new CountDownLatch(1);
        // Robolectric writes each log line to this stream through println(). Replacing the stream
        // lets the first thread to log a "for video/avc: " line be held there.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream())
        {
            @Override
            public void println(String line)
            {
                if (line.contains("for video/avc: ") && listing.getCount() > 0)
                {
                    listing.countDown();
                    // The 10-second bound keeps a stuck test from hanging forever. An interrupt
                    // just lets the thread continue.
                    try {goOn.await(10, TimeUnit.SECONDS);} catch (InterruptedException e) {}
                }
            }
        };
        try
        {
            FutureTask<T> first = new FutureTask<T>(make);
            FutureTask<T> second = new FutureTask<T>(make);
            new Thread(first).start();
            // Wait until the first thread is held partway through listing.
            assertTrue(listing.await(10, TimeUnit.SECONDS));
            Thread secondThread = new Thread(second);
            secondThread.start();
            // Poll for up to about 5 seconds until the second thread is BLOCKED on a lock, or has
            // finished. If it never blocks, the first thread is simply released after the wait.
            for (int ii = 0; ii < 5000 && secondThread.isAlive() && secondThread.getState() != Thread.State.BLOCKED; ++ii)
                Thread.sleep(1);
            goOn.countDown();
            // get() waits for both constructions and rethrows any constructor exception wrapped in
            // an ExecutionException.
            return Arrays.asList(first.get(), second.get());
        }
        finally
        {
            // Restored even on failure, so later tests log normally.
            ShadowLog.stream = null;
        }
    }

    private static byte[] bytes(ByteBuffer buffer)
    {
        byte[] bytes = new byte[buffer.remaining()];
        // duplicate() copies the remaining bytes without moving the caller's buffer position.
        buffer.duplicate().get(bytes);
        return bytes;
    }

    @Test
    public void lengthPrefixedSampleReachesTheCodecAsAnnexB()
    {
        DeviceCodecs.FedDecoder codec = DeviceCodecs.addDecoder(DeviceCodecs.DECODER, DeviceCodecs.BUFFER_SIZE);
        LRDecoderH264 decoder = decoder(new byte[0], true);
        // Two NALs with 4-byte big-endian lengths: [0 0 0 3][65 01 02] and [0 0 0 2][41 03].
        ByteBuffer sample = ByteBuffer.wrap(new byte[]{0, 0, 0, 3, 0x65, 1, 2, 0, 0, 0, 2, 0x41, 3});

        assertTrue(decoder.isValid());
        assertTrue(decoder.decodeSample(sample, 4, 1000000L));
        // Expected feed: a 4-byte start code before the first NAL, a 3-byte one (0 0 1) before the
        // second, and a 4-byte start code after the last.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 0, 0, 1, 0x41, 3, 0, 0, 0, 1}, codec.allFed());
    }

    @Test
    public void decodersMadeTogetherBothGetTheWholeList() throws Exception
    {
        DeviceCodecs.addDecoder(DeviceCodecs.DECODER, DeviceCodecs.BUFFER_SIZE);

        for (LRDecoderH264 decoder : madeTogether(() -> decoder(new byte[0], true)))
            assertTrue(decoder.isValid());
    }

    @Test
    public void codecConfigCarriesStartCodesAndPps2OnlyWhenGiven()
    {
        DeviceCodecs.FedDecoder codec = DeviceCodecs.addDecoder(DeviceCodecs.DECODER, DeviceCodecs.BUFFER_SIZE);

        decoder(new byte[0], true);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f}, bytes(codec.configured.getByteBuffer("csd-0")));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}, bytes(codec.configured.getByteBuffer("csd-1")));

        decoder(new byte[]{0x68, 0x53}, true);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x68, 0x53},
                          bytes(codec.configured.getByteBuffer("csd-1")));
    }

    @Test
    public void nalLargerThanAnInputBufferIsSpreadOverSeveral()
    {
        DeviceCodecs.FedDecoder codec = DeviceCodecs.addDecoder(DeviceCodecs.DECODER, 8);
        LRDecoderH264 decoder = decoder(new byte[0], true);
        // 4 + 20 + 4 = 28 bytes must be fed, which needs at least four 8-byte input buffers.
        byte[] nal = {0x65, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        ByteBuffer sample = ByteBuffer.allocate(4 + nal.length).putInt(nal.length).put(nal);
        sample.flip();

        assertTrue(decoder.decodeSample(sample, 4, 0));
        // putInt(1) writes 0 0 0 1, the start code.
        ByteBuffer expected = ByteBuffer.allocate(4 + nal.length + 4).putInt(1).put(nal).putInt(1);
        assertArrayEquals(expected.array(), codec.allFed());
        assertTrue(codec.fed.size() > 1);
        for (byte[] chunk : codec.fed)
            assertTrue(chunk.length <= 8);
    }

    @Test
    public void otherNalLengthSizeOrShortSampleIsRefused()
    {
        DeviceCodecs.FedDecoder codec = DeviceCodecs.addDecoder(DeviceCodecs.DECODER, DeviceCodecs.BUFFER_SIZE);
        LRDecoderH264 decoder = decoder(new byte[0], true);

        // A sample well formed for 2-byte lengths, [0 2][65 01][0 2][41 02], is still refused
        // because the NAL length size is 2.
        assertFalse(decoder.decodeSample(ByteBuffer.wrap(new byte[]{0, 2, 0x65, 1, 0, 2, 0x41, 2}), 2, 0));
        // The length prefix announces 1 byte, but none follows.
        assertFalse(decoder.decodeSample(ByteBuffer.wrap(new byte[]{0, 0, 0, 1}), 4, 0));
        assertEquals(0, codec.fed.size());
    }

    @Test
    public void codecsAreTriedInPreferenceOrderAndAFailureMovesOnToTheNext()
    {
        // Listed in another order than the preference; the forbidden one is never tried.
        addFailingDecoder("OMX.google.h264.decoder");
        addFailingDecoder("OMX.SEC.avc.dec");
        addFailingDecoder("c2.vendor.avc.decoder");
        addFailingDecoder(DeviceCodecs.DECODER);

        // Each construction tries one codec and fails, and the next starts one further on,
        // wrapping around: qcom, c2, google, then qcom again. The SEC decoder is never tried.
        for (int ii = 0; ii < 4; ++ii)
            assertFalse(decoder(new byte[0], true).isValid());

        assertEquals(Arrays.asList(DeviceCodecs.DECODER, "c2.vendor.avc.decoder", "OMX.google.h264.decoder", DeviceCodecs.DECODER), m_attempts);
    }

    @Test
    public void softwareDecoderIsSkippedOrRefusedWhenSoftwareIsNotAllowed()
    {
        addFailingDecoder(DeviceCodecs.DECODER);
        addFailingDecoder("OMX.google.h264.decoder");

        // The first construction tries qcom. The second would move on to the software decoder, but
        // skips it and wraps back to qcom. Since hardware was tried, software is not reported as
        // the cause.
        decoder(new byte[0], false);
        LRDecoderH264 skipping = decoder(new byte[0], false);
        assertFalse(skipping.failedBecauseSoftwareDisabled());
        assertEquals(Arrays.asList(DeviceCodecs.DECODER, DeviceCodecs.DECODER), m_attempts);

        newProcess();
        m_attempts.clear();
        ShadowMediaCodecList.reset();
        addFailingDecoder("OMX.google.h264.decoder");
        // With only the software decoder listed and software disallowed, nothing is tried, the
        // object is invalid, and that reason is reported.
        LRDecoderH264 refused = decoder(new byte[0], false);
        assertFalse(refused.isValid());
        assertTrue(refused.failedBecauseSoftwareDisabled());
        assertEquals(Arrays.asList(), m_attempts);
    }
}
