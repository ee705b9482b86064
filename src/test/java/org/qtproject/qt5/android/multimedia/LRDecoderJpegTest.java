/*
 * Tests LRDecoderJpeg under Robolectric. It checks that a JPEG is drawn and that non-JPEG bytes
 * are refused, and that a frame size differing from the constructed one is logged once rather than
 * per frame. jpeg() is shared with the encoder tests, which use it to make one-colour frames.
 */
package org.qtproject.qt5.android.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class LRDecoderJpegTest
{
    /** A JPEG of one colour, as a camera's MJPEG stream sends it. */
    public static ByteBuffer jpeg(int width, int height, int color)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 90. The pixels that come back are close to, not exactly, the erased colour.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    @Test
    public void jpegIsDrawnAndBytesThatAreNoJpegAreNot()
    {
        // As on a device, BitmapFactory gives null for bytes it can't decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        LRDecoderJpeg decoder = new LRDecoderJpeg(64, 48, 1, true);

        assertTrue(decoder.isValid());
        assertTrue(decoder.decodeSample(jpeg(64, 48, Color.RED), 64, 48, 0));
        // Six bytes with no JPEG markers cannot be decoded, so the call returns false.
        assertFalse(decoder.decodeSample(ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 5, 6}), 64, 48, 1000));
    }

    @Test
    public void newFrameSizeIsTakenOnce()
    {
        // The decoder is built for 32x24 but fed 64x48 twice. The change must be logged for the
        // first frame only, since the second has the same size.
        LRDecoderJpeg decoder = new LRDecoderJpeg(32, 24, 1, true);

        assertTrue(decoder.decodeSample(jpeg(64, 48, Color.BLUE), 64, 48, 0));
        assertTrue(decoder.decodeSample(jpeg(64, 48, Color.GREEN), 64, 48, 1000));

        long changes = ShadowLog.getLogsForTag(LRDecoderJpeg.TAG).stream()
            .filter(log -> log.msg.contains("32x24 ==> 64x48")).count();
        assertEquals(1, changes);
    }
}
