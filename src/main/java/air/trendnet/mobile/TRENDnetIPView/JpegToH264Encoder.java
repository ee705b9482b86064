/*
 * Turns JPEG frames into H.264 samples. Each JPEG is decoded into a reused bitmap and drawn onto a
 * MediaCodec encoder's input surface, and the encoded result is pulled out on the next call. The
 * constructor walks a process-wide, lazily built list of AVC encoder names and keeps the first one
 * that configures and starts; release() undoes that setup and is also the failure path.
 * transcode() is the per-frame entry: it first drains the frame queued by the previous call into
 * the caller's buffer, then queues the new one, so output trails input by one call. Codec config
 * bytes met while draining are kept aside for getCodecConfigData().
 */
package air.trendnet.mobile.TRENDnetIPView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class JpegToH264Encoder
{
    static final String TAG = "JpegToH264Encoder";

    /**
     * Lock for building s_codecList, shared by all instances so that only one thread probes the
     * platform codecs.
     */
    private static volatile Object s_codecMutex = new Object();

    /**
     * Ordered encoder names, built once per process by initCodecList(). It is volatile so that a
     * thread seeing it non-null also sees the filled list.
     */
    private static volatile List<String> s_codecList = null;

    ////////////////////////////////

    private boolean m_valid = false;

    private MediaCodec m_encoder = null;
    private MediaFormat m_encoderFormat = null;
    /**
     * Encoder input surface; frames reach the encoder only by being drawn and posted on it, never
     * as queued byte buffers.
     */
    private Surface m_surface = null;

    private MediaCodec.BufferInfo m_bufferInfo = null;

    private int m_width = -1;
    private int m_height = -1;
    private int m_bitrate = -1;

    /**
     * Latest codec config bytes from the encoder; limit 0 means none has arrived yet. Capacity is
     * fixed at 256 by the constructor.
     */
    private ByteBuffer m_codecConfigData = null;

    /**
     * Set once a frame has been drawn; from then on each transcode() drains one output before
     * accepting the next input.
     */
    private boolean m_frameInEncoder = false;

    /**
     * Once true, writeEncoderInput() locks the surface with the software lockCanvas() instead of
     * lockHardwareCanvas().
     */
    private boolean m_hardwareMissingReported = false;

    ////////////////////////////////

    private ByteBuffer m_buffer = null;
    /**
     * Decode target reused through inBitmap, sized to the encoder's width and height.
     */
    private Bitmap m_bitmap = null;
    private BitmapFactory.Options m_options = null;
    private Paint m_paint = null;

    ////////////////////////////////

    public JpegToH264Encoder(int width, int height, int bitrate) {
        // Tries each name from initCodecList() in order. Any failure inside the try releases the
        // half-built encoder, which nulls m_encoder so the loop moves on; m_valid is set only when
        // an encoder has started.
        m_width = width;
        m_height = height;
        m_bitrate = bitrate;

        List<String> codecList = initCodecList();

        int codecSize = codecList.size();
        if (codecSize > 0) {
            for (int codecNum = 0; codecNum < codecSize; ++codecNum) {
                String codec = codecList.get(codecNum);

                try {
                    m_encoderFormat = MediaFormat.createVideoFormat("video/avc", m_width, m_height);
                    // Surface color format means input comes from m_surface rather than from raw
                    // pixel buffers.
                    int format = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
                    int profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
                    int level;
                    // Level follows frame size: 1280x720 gets 3.1, 1920x1080 gets 4, and 2560x1440
                    // gets 5.1; 1280x1080 fails the first test and gets 4.
                    if (m_width <= 1280 && m_height <= 720) {
                        level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
                    }
                    else if (m_width <= 1920 && m_height <= 1080) {
                        level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
                    }
                    else {
                        level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
                    }
                    m_encoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, format);
                    m_encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                    m_encoderFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                    // Key frame interval is in seconds, so at the nominal 30 fps about every 60th
                    // frame is a key frame.
                    m_encoderFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
                    m_encoderFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
                    m_encoderFormat.setInteger(MediaFormat.KEY_LEVEL, level);

                    m_encoder = MediaCodec.createByCodecName(codec);

                    // createInputSurface() is only allowed between configure() and start(), so the
                    // surface is made next and start() comes last.
                    m_encoder.configure(m_encoderFormat, null,
                                        null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                    m_surface = m_encoder.createInputSurface();

                    m_paint = new Paint();
                    m_bitmap = Bitmap.createBitmap(m_width, m_height, Bitmap.Config.ARGB_8888);
                    m_options = new BitmapFactory.Options();

                    m_bufferInfo = new MediaCodec.BufferInfo();
                    // Starts empty, with limit 0, so getCodecConfigData() reports nothing until
                    // the encoder emits config.
                    m_codecConfigData = ByteBuffer.allocateDirect(256);
                    m_codecConfigData.position(0);
                    m_codecConfigData.limit(0);

                    try {
                        // lockHardwareCanvas exists only on newer platform releases. Looking it up
                        // by reflection lets the class load on older ones, and a failed lookup
                        // switches drawing to the software canvas for good.
                        Method m = Surface.class.getMethod("lockHardwareCanvas");
                        if (m == null) {
                            reportMissingHardware();
                        }
                    }
                    catch (Exception e) {
                        reportMissingHardware();
                    }

                    m_encoder.start();
                }
                catch (Exception e) {
                    Log.w(TAG, "Init tried: " + codec + ", failed");
                    // release() nulls m_encoder, which makes the check below fall through to the
                    // next codec.
                    release();
                }

                if (m_encoder != null) {
                    Log.w(TAG, "Using encoder: " + codec);
                    break;
                }
            }
            // With no working encoder m_valid stays false, so transcode() and writeEncoderInput()
            // only log and return false.
            if (m_encoder == null) {
                Log.w(TAG, "All encoders tried & failed");
                release();
                return;
            }
        }
        else {
            Log.w(TAG, "Bad codecList length: " + codecSize);
            release();
            return;
        }

        m_valid = true;
    }

    public boolean transcode(final ByteBuffer sample, ByteBuffer output, int width, int height) {
        boolean status = false;

        // Zeroes the 4-byte length prefix first, so the caller reads length 0 whenever no encoded
        // frame is copied in, e.g. on the first call, after a drain timeout or when the frame is
        // too big.
        output.position(0);
        output.limit(4);
        output.putInt(0);
        output.position(0);

        if (m_valid == false) {
            Log.w(TAG, "transcode failed: !m_valid");
        }
        else if (m_frameInEncoder == false || readEncoderOutput(output)) {
            status = writeEncoderInput(sample, width, height);
        }

        return status;
    }

    /**
     * Copies the JPEG into a heap buffer because BitmapFactory needs a byte array. It reads sample
     * from index 0 to its limit, whatever its position. Decoding into m_bitmap throws if the JPEG
     * does not fit in it, and the outer catch turns that into false.
     */
    public boolean writeEncoderInput(final ByteBuffer sample, int width, int height) {
        boolean res = false;

        if (m_valid == false) {
            Log.w(TAG, "transcode failed: !m_valid");
        }
        else {
            try {
                // Grows only; a smaller sample reuses the larger buffer, and only its first
                // sample.limit() bytes are decoded.
                if (m_buffer == null || m_buffer.limit() < sample.limit()) {
                    m_buffer = ByteBuffer.allocate(sample.limit());
                }

                sample.position(0);
                m_buffer.position(0);
                // The put leaves sample's position at its limit.
                m_buffer.put(sample);
                m_buffer.position(0);

                byte[] bytes = m_buffer.array();
                if (bytes == null) {
                    Log.w(TAG, "bytes == null");
                    return res;
                }

                m_options.inBitmap = m_bitmap;
                m_options.inMutable = true;
                m_options.inSampleSize = 1;

                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, sample.limit(), m_options);

                if (bitmap == null) {
                    Log.w(TAG, "bitmap == null");
                    return res;
                }

                Canvas canvas = null;
                try {
                    // Uses the hardware canvas until any hardware attempt fails; after that every
                    // frame goes through the software canvas.
                    if (m_hardwareMissingReported == false) {
                        canvas = m_surface.lockHardwareCanvas();
                    }
                    else {
                        canvas = m_surface.lockCanvas(null);
                    }
                }
                catch (Exception e) {
                    reportMissingHardware();
                }
                finally {
                    // Fall back to a software canvas whenever no canvas could be locked
                    if (canvas == null) {
                        reportMissingHardware();
                        canvas = m_surface.lockCanvas(null);
                    }
                }

                if (canvas == null) {
                    Log.w(TAG, "canvas == null");
                    return res;
                }

                try {
                    // Stretches the decoded image to the full canvas, so a JPEG smaller than the
                    // encoder frame fills it anyway.
                    canvas.drawBitmap(bitmap, null, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), m_paint);
                } catch (Exception e) {
                    Log.w(TAG, "drawBitmap failed: " + e.toString());
                    e.printStackTrace();
                    return res;
                } finally {
                    // Posting in finally hands the frame over and unlocks the surface even when
                    // drawing fails, so the next call can lock it again.
                    m_surface.unlockCanvasAndPost(canvas);
                }
            } catch (Exception e) {
                Log.w(TAG, "transcode failed: " + e.toString());
                e.printStackTrace();
                return res;
            }

            m_frameInEncoder = true;
            res = true;
        }

        return res;
    }

    /**
     * Dequeues output buffers until one carries frame bytes, storing codec config on the way. A
     * timeout also returns true so that transcode() still queues the next frame; only a null
     * output buffer yields false.
     */
    private boolean readEncoderOutput(ByteBuffer output) {
        boolean status = false;
        ByteBuffer[] encoderOutputBuffers = m_encoder.getOutputBuffers();

        while (true) {
            // Timeout is in microseconds (one second)
            int encoderStatus = m_encoder.dequeueOutputBuffer(m_bufferInfo, 1000000L);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.d(TAG, "no output available, assuming frame lost in encoder");
                return true;
            }

            if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = m_encoder.getOutputBuffers();
                continue;
            }

            if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = m_encoder.getOutputFormat();

                Log.d(TAG, "encoder output format changed: " + newFormat);
                continue;
            }

            // Any other negative code is logged, and the loop dequeues again.
            if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    Log.w(TAG, "encoderOutputBuffer " + encoderStatus + " was null");
                    return status;
                } else {
                    if (m_bufferInfo.size != 0) {
                        encodedData.position(m_bufferInfo.offset);
                        encodedData.limit(m_bufferInfo.offset + m_bufferInfo.size);
                    }

                    // Config goes to m_codecConfigData, not to output. Zeroing size skips the copy
                    // below and keeps the loop going for the real frame.
                    if ((m_bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        m_codecConfigData.limit(m_bufferInfo.size);
                        m_codecConfigData.position(0);
                        m_codecConfigData.put(encodedData);
                        m_codecConfigData.position(0);
                        encodedData.position(m_bufferInfo.offset);
                        m_bufferInfo.size = 0;
                    }

                    if (m_bufferInfo.size != 0) {
                        // Output is the payload with its first four bytes replaced by a big-endian
                        // length, then one key frame byte. A 1000-byte payload needs capacity 1001
                        // and yields length 996, payload bytes 4 to 999, and byte 1000 set to 1
                        // for a key frame. If the buffer is too small the frame is dropped and the
                        // prefix stays 0.
                        if (output.capacity() >= (m_bufferInfo.size + 1)) {
                            byte keyframe = (byte)((m_bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 1 : 0);
                            output.position(0);
                            output.limit(m_bufferInfo.size + 1);
                            output.put(encodedData);
                            output.put(keyframe);
                            output.position(0);
                            output.putInt(m_bufferInfo.size - 4);
                            output.position(0);
                        } else {
                            Log.d(TAG, "couldn't send " + m_bufferInfo.size + " bytes to muxer" + ", buffer too small");
                        }
                    }
                }

                // Returning the buffer keeps the codec's output slots free; false means nothing is
                // rendered.
                m_encoder.releaseOutputBuffer(encoderStatus, false);

                // Stops after any buffer with data, even one dropped for size; config-only or
                // empty buffers keep the loop running.
                if (m_bufferInfo.size != 0) {
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Writes a 4-byte length and then the config bytes, so 30 bytes of config need capacity 34.
     * Returns false while invalid or until the encoder has emitted config. Rewinds the stored data
     * so it can be read again.
     */
    public boolean getCodecConfigData(ByteBuffer output) {
        boolean res = false;

        if (m_valid && m_codecConfigData.limit() > 0 && m_codecConfigData.limit() + 4 <= output.capacity()) {
            // Leaves output at position 0 with its limit at the config length plus 4.
            output.limit(m_codecConfigData.limit() + 4);
            output.position(0);
            output.putInt(m_codecConfigData.limit());
            output.put(m_codecConfigData);
            output.position(0);
            m_codecConfigData.position(0);
            res = true;
        }

        return res;
    }

    public void release() {
        // Marks the object invalid before tearing down, then stops and frees encoder and surface,
        // ignoring errors so that a partly built encoder is still freed. Nulled fields make a
        // repeat call skip them.
        m_valid = false;

        if (m_encoder != null) {
            try {
                m_encoder.stop();
            }
            catch (Exception e) {}

            try {
                m_encoder.release();
            }
            catch (Exception e) {}

            m_encoder = null;
        }

        if (m_surface != null) {
            try {
                m_surface.release();
            }
            catch (Exception e) {}

            m_surface = null;
        }

        if (m_encoderFormat != null) {
            m_encoderFormat = null;
        }
    }

    public boolean isValid() {
        return m_valid;
    }

    ////////////////////////////////

    private List<String> initCodecList() {
        // Double-checked: the unlocked read serves every call after the first, and the locked
        // re-read stops two threads from both building the list.
        List<String> codecList = s_codecList;

        if (codecList == null) {
            synchronized (s_codecMutex) {
                codecList = s_codecList;

                if (codecList == null) {
                    // Order is preferred vendor encoders, then AVC encoders on none of the name
                    // lists, then the software fallback, then deprecated ones (none). Forbidden
                    // names appear only in knownCodecList, so they are never added. Within each
                    // group the platform's enumeration order decides, not the order of the name
                    // lists.
                    codecList = new ArrayList<String>();

                    List<String> codecPreferenceList = new ArrayList<String>();
                    {
                        codecPreferenceList.add("OMX.Nvidia.h264.encode");
                        codecPreferenceList.add("OMX.Intel.VideoEncoder.AVC");
                        codecPreferenceList.add("OMX.MTK.VIDEO.ENCODER.AVC");
                        codecPreferenceList.add("OMX.qcom.video.encoder.avc");
                        codecPreferenceList.add("OMX.Exynos.avc.enc");
                    }

                    List<String> codecFallbackList = new ArrayList<String>();
                    {
                        codecFallbackList.add("OMX.google.h264.encoder");
                    }

                    List<String> codecDeprecatedList = new ArrayList<String>();
                    {
                    }

                    List<String> codecForbiddenList = new ArrayList<String>();
                    {
                        codecForbiddenList.add("OMX.SEC.avc.enc");
                        codecForbiddenList.add("OMX.SEC.avcenc");
                        codecForbiddenList.add("OMX.SEC.AVC.Encoder");
                        codecForbiddenList.add("OMX.SEC.avc.sw.enc");
                    }

                    List<String> knownCodecList = new ArrayList<String>();
                    {
                        knownCodecList.addAll(codecPreferenceList);
                        knownCodecList.addAll(codecFallbackList);
                        knownCodecList.addAll(codecDeprecatedList);
                        knownCodecList.addAll(codecForbiddenList);
                    }

                    if (Build.MODEL.equals("G-Box Q")) {
                        // The fallback stays in knownCodecList, so on this model it is not picked
                        // up as unknown either and is left out completely.
                        codecFallbackList.remove("OMX.google.h264.encoder");
                    }

                    int codecCount = MediaCodecList.getCodecCount();

                    // This pass only logs each AVC encoder the platform lists; the passes below
                    // fill codecList.
                    for (int codecNum = 0; codecNum < codecCount; ++codecNum) {
                        MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(codecNum);

                        if (codecInfo.isEncoder()) {
                            String[] types = codecInfo.getSupportedTypes();

                            for (int typeNum = 0; typeNum < types.length; ++typeNum) {
                                if (types[typeNum].equalsIgnoreCase("video/avc")) {
                                    Log.w(TAG, "Encoder for video/avc: " + codecInfo.getName());
                                    break;
                                }
                            }
                        }
                    }

                    // Preferred pass: a device listing the qcom encoder, an unlisted AVC encoder
                    // and the Google encoder gets them back in that order, while OMX.SEC names are
                    // skipped.
                    for (int codecNum = 0; codecNum < codecCount; ++codecNum) {
                        MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(codecNum);

                        if (codecInfo.isEncoder()) {
                            String[] types = codecInfo.getSupportedTypes();

                            for (int typeNum = 0; typeNum < types.length; ++typeNum) {
                                if (types[typeNum].equalsIgnoreCase("video/avc")) {
                                    if (codecPreferenceList.contains(codecInfo.getName())) {
                                        codecList.add(codecInfo.getName());
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // Unknown pass: any AVC encoder whose name is on none of the four lists.
                    for (int codecNum = 0; codecNum < codecCount; ++codecNum) {
                        MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(codecNum);

                        if (codecInfo.isEncoder()) {
                            String[] types = codecInfo.getSupportedTypes();

                            for (int typeNum = 0; typeNum < types.length; ++typeNum) {
                                if (types[typeNum].equalsIgnoreCase("video/avc")) {
                                    if (!knownCodecList.contains(codecInfo.getName())) {
                                        codecList.add(codecInfo.getName());
                                    }
                                }
                            }
                        }
                    }

                    for (int codecNum = 0; codecNum < codecCount; ++codecNum) {
                        MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(codecNum);

                        if (codecInfo.isEncoder()) {
                            String[] types = codecInfo.getSupportedTypes();

                            for (int typeNum = 0; typeNum < types.length; ++typeNum) {
                                if (types[typeNum].equalsIgnoreCase("video/avc")) {
                                    if (codecFallbackList.contains(codecInfo.getName())) {
                                        codecList.add(codecInfo.getName());
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    for (int codecNum = 0; codecNum < codecCount; ++codecNum) {
                        MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(codecNum);

                        if (codecInfo.isEncoder()) {
                            String[] types = codecInfo.getSupportedTypes();

                            for (int typeNum = 0; typeNum < types.length; ++typeNum) {
                                if (types[typeNum].equalsIgnoreCase("video/avc")) {
                                    if (codecDeprecatedList.contains(codecInfo.getName())) {
                                        codecList.add(codecInfo.getName());
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    Log.w(TAG, "Codec preference list for video/avc:");
                    for (int codecNum = 0; codecNum < codecList.size(); ++codecNum) {
                        Log.w(TAG, (codecNum + 1) + ": " + codecList.get(codecNum));
                    }

                    // Published only once filled, so the unsynchronized check above never sees a
                    // partial list.
                    s_codecList = codecList;
                }
            }
        }

        return codecList;
    }

    /**
     * Logs once and switches drawing to the software canvas for the rest of this instance's life.
     */
    private void reportMissingHardware() {
        if (m_hardwareMissingReported == false) {
            Log.w(TAG, "Hardware canvas not supported");
            m_hardwareMissingReported = true;
        }
    }

}
