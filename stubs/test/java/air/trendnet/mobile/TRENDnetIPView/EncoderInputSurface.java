package air.trendnet.mobile.TRENDnetIPView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * Stand-in for an encoder's input surface, which Robolectric's MediaCodec lacks. Its canvas has
 * the configured width x height and keeps the last bitmap drawn on it (Robolectric's canvas draws
 * no pixels). Each posted frame becomes one encoder input: an NAL header byte (key or not, as the
 * configured I-frame interval says, the first always key) and the luma of that bitmap scaled to
 * the frame, sampled to fit the codec's buffers. Before the first frame it queues one codec-config
 * input, SPS-like and PPS-like bytes computed from the configured format.
 */
public class EncoderInputSurface extends Surface
{
    /** Hands an EncoderInputSurface to MediaCodec.createInputSurface. */
    @Implements(MediaCodec.class)
    public static class ShadowEncoderMediaCodec extends ShadowMediaCodec
    {
        @RealObject
        private MediaCodec m_codec;

        @Implementation
        protected Surface createInputSurface()
        {
            return new EncoderInputSurface(m_codec, m_codec.getInputFormat());
        }
    }

    /** A canvas that keeps the last bitmap drawn on it. */
    private static class FrameCanvas extends Canvas
    {
        Bitmap m_drawn = null;

        FrameCanvas(Bitmap frame)
        {
            super(frame);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint)
        {
            m_drawn = bitmap;
            super.drawBitmap(bitmap, src, dst, paint);
        }
    }

    private final MediaCodec m_codec;
    private final MediaFormat m_format;
    private final FrameCanvas m_canvas;
    private final int m_keyFrameInterval;
    private int m_frameCount = 0;

    EncoderInputSurface(MediaCodec codec, MediaFormat format)
    {
        m_codec = codec;
        m_format = format;
        m_canvas = new FrameCanvas(Bitmap.createBitmap(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888));
        m_keyFrameInterval = Math.max(1, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) * format.getInteger(MediaFormat.KEY_FRAME_RATE));
    }

    /**
     * The dirty rectangle is ignored and left unchanged, unlike Android's Surface.lockCanvas,
     * which may expand it to the area the caller must redraw.
     */
    @Override
    public Canvas lockCanvas(Rect inOutDirty)
    {
        return m_canvas;
    }

    @Override
    public Canvas lockHardwareCanvas()
    {
        return m_canvas;
    }

    /**
     * The canvas argument is not checked. Android's Surface throws IllegalArgumentException when
     * it is not the instance returned by lockCanvas.
     */
    @Override
    public void unlockCanvasAndPost(Canvas canvas)
    {
        if (m_frameCount == 0)
            queueCodecConfig();
        queueFrame(m_frameCount % m_keyFrameInterval == 0);
        ++m_frameCount;
    }

    private void queueCodecConfig()
    {
        int width = m_canvas.getWidth();
        int height = m_canvas.getHeight();
        byte[] config = {
            0x67, (byte) m_format.getInteger(MediaFormat.KEY_PROFILE),
            (byte) Integer.numberOfTrailingZeros(m_format.getInteger(MediaFormat.KEY_LEVEL)),
            (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height,
            0, 0, 0, 1,
            0x68, (byte) m_format.getInteger(MediaFormat.KEY_FRAME_RATE),
            (byte) m_format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)};
        int index = m_codec.dequeueInputBuffer(0);
        ByteBuffer input = m_codec.getInputBuffers()[index];
        input.clear();
        input.put(config);
        m_codec.queueInputBuffer(index, 0, config.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
    }

    private void queueFrame(boolean keyFrame)
    {
        int index = m_codec.dequeueInputBuffer(0);
        ByteBuffer input = m_codec.getInputBuffers()[index];
        input.clear();

        // Room for the header here, and for the start code the encoder puts in front.
        int width = m_canvas.getWidth();
        int height = m_canvas.getHeight();
        int room = input.remaining() - 5;
        int step = (width * height + room - 1) / room;
        Bitmap drawn = m_canvas.m_drawn;

        input.put((byte) (keyFrame ? 0x65 : 0x41));
        for (int ii = 0; ii < width * height; ii += step)
        {
            int pixel = drawn == null ? Color.BLACK
                : drawn.getPixel(ii % width * drawn.getWidth() / width, ii / width * drawn.getHeight() / height);
            // BT.601 luma, 16..235, so never a zero byte
            input.put((byte) (16 + ((66 * Color.red(pixel) + 129 * Color.green(pixel) + 25 * Color.blue(pixel) + 128) >> 8)));
        }

        long presentationTimeUs = m_frameCount * 1000000L / m_format.getInteger(MediaFormat.KEY_FRAME_RATE);
        m_codec.queueInputBuffer(index, 0, input.position(), presentationTimeUs, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }
}
