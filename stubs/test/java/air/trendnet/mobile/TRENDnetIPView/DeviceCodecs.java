package air.trendnet.mobile.TRENDnetIPView;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's AVC codecs, on Robolectric's MediaCodec and MediaCodecList. The
 * decoder decodes nothing: it keeps the bytes it is fed. The encoder writes no H.264: each output
 * is a start code and then what the input surface (EncoderInputSurface) queued, cut to fit.
 * Robolectric forgets registered codecs after each test, so each test or start installs them.
 */
public final class DeviceCodecs
{
    /** Names from the code's preference lists. */
    public static final String DECODER = "OMX.qcom.video.decoder.avc";
    public static final String ENCODER = "OMX.qcom.video.encoder.avc";

    public static final int BUFFER_SIZE = 64 * 1024;

    private static final byte[] START_CODE = {0, 0, 0, 1};

    private DeviceCodecs()
    {
    }

    /** Lists an AVC codec under that name in MediaCodecList. */
    public static void list(String name, boolean encoder)
    {
        int colorFormat = encoder ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                                  : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(name)
            .setIsEncoder(encoder)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setIsEncoder(encoder)
                .setColorFormats(new int[]{colorFormat})
                .build())
            .build());
    }

    /** Lists and registers a decoder whose input buffers hold inputBufferSize bytes. */
    public static FedDecoder addDecoder(String name, int inputBufferSize)
    {
        list(name, false);
        FedDecoder decoder = new FedDecoder();
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(inputBufferSize, inputBufferSize, decoder));
        return decoder;
    }

    /** Lists and registers an encoder; its input surface is EncoderInputSurface. */
    public static void addEncoder(String name)
    {
        list(name, true);
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, DeviceCodecs::encode));
    }

    private static void encode(ByteBuffer in, ByteBuffer out)
    {
        out.put(START_CODE);
        ByteBuffer chunk = in.slice();
        chunk.limit(Math.min(chunk.remaining(), out.remaining()));
        out.put(chunk);
    }

    /** The decoder: keeps the format it was configured with and each input buffer's bytes. */
    public static class FedDecoder implements ShadowMediaCodec.CodecConfig.Codec
    {
        public final List<byte[]> fed = new ArrayList<byte[]>();
        public MediaFormat configured;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
        {
            configured = format;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out)
        {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            fed.add(bytes);
        }

        /** All bytes fed so far, in order. */
        public byte[] allFed()
        {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] bytes : fed)
                all.write(bytes, 0, bytes.length);
            return all.toByteArray();
        }
    }
}
