package air.trendnet.mobile.TRENDnetIPView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.multimedia.LRDecoderH264Test;
import org.qtproject.qt5.android.multimedia.LRDecoderJpegTest;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JpegToH264EncoderTest
{
    /**
     * The field name must match the private static in JpegToH264Encoder, because reflection only
     * fails at run time if it is renamed. Without the reset, a list built from an earlier test's
     * codecs would carry over into this one.
     */
    @Before
    public void newProcess()
    {
        // The encoder list lives once per process.
        ReflectionHelpers.setStaticField(JpegToH264Encoder.class, "s_codecList", null);
    }

    @Test
    public void framesComeOneCallLateAsSizeFrameAndKeyByte()
    {
        DeviceCodecs.addEncoder(DeviceCodecs.ENCODER);
        JpegToH264Encoder encoder = new JpegToH264Encoder(64, 48, 1000000);
        // One byte more than the largest encoder output, whose 4-byte start code is replaced by
        // the length, leaves room for the trailing key byte.
        ByteBuffer output = ByteBuffer.allocate(DeviceCodecs.BUFFER_SIZE + 1);

        assertTrue(encoder.isValid());
        assertTrue(encoder.transcode(LRDecoderJpegTest.jpeg(64, 48, Color.RED), output, 64, 48));
        // The call succeeds, but the length is 0: output comes one call late, so the first call
        // never yields a frame.
        assertEquals(0, output.getInt(0));

        assertTrue(encoder.transcode(LRDecoderJpegTest.jpeg(64, 48, Color.BLUE), output, 64, 48));
        // The red frame from the first call comes out now, laid out as 4 + length + 1 bytes. A
        // limit of 101, for example, means a 96-byte frame.
        int red = output.limit();
        assertEquals(red - 5, output.getInt(0));
        assertEquals(0x65, output.get(4));
        assertEquals(1, output.get(red - 1));
        byte redLuma = output.get(5);

        assertTrue(encoder.transcode(LRDecoderJpegTest.jpeg(64, 48, Color.BLUE), output, 64, 48));
        assertEquals(output.limit() - 5, output.getInt(0));
        // The second frame is expected to be a non-key 0x41 frame, with its trailing key byte 0.
        assertEquals(0x41, output.get(4));
        assertEquals(0, output.get(output.limit() - 1));
        assertNotEquals(redLuma, output.get(5));
    }

    @Test
    public void encodersMadeTogetherBothGetTheWholeList() throws Exception
    {
        DeviceCodecs.addEncoder(DeviceCodecs.ENCODER);

        // The first constructor is held partway through building the codec list. Both encoders
        // must still be valid, so the second must see the whole list.
        for (JpegToH264Encoder encoder : LRDecoderH264Test.madeTogether(() -> new JpegToH264Encoder(64, 48, 1000000)))
            assertTrue(encoder.isValid());
    }

    @Test
    public void codecConfigDataIsLengthThenBytes()
    {
        DeviceCodecs.addEncoder(DeviceCodecs.ENCODER);
        JpegToH264Encoder encoder = new JpegToH264Encoder(64, 48, 1000000);
        ByteBuffer config = ByteBuffer.allocate(256);
        ByteBuffer output = ByteBuffer.allocate(DeviceCodecs.BUFFER_SIZE + 1);

        // Before any frame has been encoded, there is no config to give.
        assertFalse(encoder.getCodecConfigData(config));
        encoder.transcode(LRDecoderJpegTest.jpeg(64, 48, Color.RED), output, 64, 48);
        // Two calls, because frames come one call late, so the encoder has produced output by the
        // end.
        encoder.transcode(LRDecoderJpegTest.jpeg(64, 48, Color.RED), output, 64, 48);

        assertTrue(encoder.getCodecConfigData(config));
        int length = config.getInt();
        // The config is a 4-byte length followed by exactly that many bytes, so the limit is 4 +
        // length.
        assertEquals(config.limit() - 4, length);
        byte[] bytes = new byte[length];
        config.get(bytes);
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, Arrays.copyOf(bytes, 5));
        // A buffer of length + 3 is one byte short of the 4 + length needed. For example, a length
        // of 20 needs 24 bytes and gets 23, so the call returns false.
        assertFalse(encoder.getCodecConfigData(ByteBuffer.allocate(length + 3)));
    }

    @Test
    public void outputTooSmallForTheFrameKeepsTheZeroPrefix()
    {
        DeviceCodecs.addEncoder(DeviceCodecs.ENCODER);
        JpegToH264Encoder encoder = new JpegToH264Encoder(64, 48, 1000000);
        // 16 bytes is far below the roughly 3077 bytes of a 64x48 frame: a 4-byte start code, 1
        // header byte and 3072 luma samples.
        ByteBuffer output = ByteBuffer.allocate(16);

        encoder.transcode(LRDecoderJpegTest.jpeg(64, 48, Color.RED), output, 64, 48);
        assertTrue(encoder.transcode(LRDecoderJpegTest.jpeg(64, 48, Color.RED), output, 64, 48));
        assertEquals(4, output.limit());
        // The frame that does not fit is dropped. The call still returns true and leaves only a
        // zero length, so callers see "no frame".
        assertEquals(0, output.getInt(0));
    }

    @Test
    public void encoderIsPickedFromItsListAndNoneLeavesItInvalid()
    {
        // The software encoder is registered, the SEC one is only listed and cannot be created,
        // and qcom is registered last. The test expects qcom to be used.
        DeviceCodecs.addEncoder("OMX.google.h264.encoder");
        DeviceCodecs.list("OMX.SEC.avc.enc", true);
        DeviceCodecs.addEncoder(DeviceCodecs.ENCODER);

        assertTrue(new JpegToH264Encoder(64, 48, 1000000).isValid());
        assertTrue(ShadowLog.getLogsForTag(JpegToH264Encoder.TAG).stream()
            .anyMatch(log -> log.msg.equals("Using encoder: " + DeviceCodecs.ENCODER)));

        newProcess();
        ShadowMediaCodecList.reset();
        JpegToH264Encoder none = new JpegToH264Encoder(64, 48, 1000000);
        // With no encoder listed, the object stays invalid, and transcode and getCodecConfigData
        // both return false.
        assertFalse(none.isValid());
        assertFalse(none.transcode(LRDecoderJpegTest.jpeg(64, 48, Color.RED), ByteBuffer.allocate(64), 64, 48));
        assertFalse(none.getCodecConfigData(ByteBuffer.allocate(64)));
    }
}
