/*
 * Decodes H.264 samples with Android MediaCodec straight onto a SurfaceTexture bound to a
 * caller-supplied GL texture id. The constructor wraps SPS and PPS in Annex B start codes as
 * codec-specific data. It takes a decoder name from a process-wide preference list that
 * initCodecList builds once, then configures the codec to render into a Surface over that texture.
 * decodeSample rewrites each length-prefixed sample into start-code form, queues it, and renders
 * decoded buffers to the surface; callers then call updateTexImage and getTransformMatrix. A
 * static counter shared by all instances advances on failures, so the next decoder built tries
 * another codec.
 */
package org.qtproject.qt5.android.multimedia;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LRDecoderH264 implements SurfaceTexture.OnFrameAvailableListener
{
  static final String TAG = "LRDecoderH264";

  private int                     m_width;
  private int                     m_height;
  private int                     m_textureId;
  private Surface                 m_surface;
  private SurfaceTexture          m_texture;
  private MediaCodec              m_codec;
  private MediaFormat             m_format;
  private boolean                 m_valid                = false;
  /**
   * Volatile because setStopping may run on another thread; decodeSample's outer loop checks it
   * before each pass and returns true early once it is set.
   */
  private volatile boolean        m_stopping             = false;
  private boolean                 m_allowSoftwareDecoders = true;
  /**
   * Set only when software decoders are disallowed and every listed name starts with
   * "omx.google."; the constructor then returns with nothing created and m_valid false.
   */
  private boolean                 m_failedBecauseSoftwareDisabled = false;

  private static volatile Object  s_codecMutex           = new Object();
  private static volatile List<String> s_codecList       = null;
  /**
   * Rotation index shared by all instances and read modulo the list length, e.g. 4 with three
   * codecs selects index 1; it is bumped after a failed configure or decode.
   */
  private static volatile int s_nextCodec = 0;

  public LRDecoderH264(final int width, final int height, final int textureId, final ByteBuffer sps, final ByteBuffer pps1, final ByteBuffer pps2, final boolean allowSoftwareDecoders)
  {
    m_width = width;
    m_height = height;
    m_textureId = textureId;
    m_allowSoftwareDecoders = allowSoftwareDecoders;

    // Each parameter set gets a 4-byte prefix; putInt(1) writes 00 00 00 01 because a new
    // ByteBuffer is big-endian, and rewind leaves the data readable from position 0.
    final ByteBuffer csd0 = ByteBuffer.allocate(sps.limit() + 4);
    // Sized for one start code per PPS, e.g. pps1 of 8 bytes and pps2 of 6 give 8+4+6+4 = 22
    // bytes, while an empty pps2 gives just 8+4.
    final ByteBuffer csd1 = ByteBuffer.allocate(pps1.limit() + (pps2.limit() > 0 ? 4 : 0) + pps2.limit() + 4);

    csd0.putInt(1);
    csd0.put(sps);
    csd0.rewind();

    csd1.putInt(1);
    csd1.put(pps1);

    if (pps2.limit() > 0)
    {
      csd1.putInt(1);
      csd1.put(pps2);
    }

    csd1.rewind();

    final List<String> codecList = initCodecList();
    final int codecListLen = codecList.size();

    // With no H.264 decoder available the object stays invalid and decodeSample will refuse every
    // sample.
    if (codecListLen <= 0)
    {
      Log.w(TAG, "Bad codecList length: "+codecListLen);
      release();
      return;
    }

    if (!m_allowSoftwareDecoders)
    {
      boolean onlySoftware = true;
      for (int ii = 0; ii < codecList.size(); ++ii)
        if (!codecList.get(ii).toLowerCase().startsWith("omx.google."))
          onlySoftware = false;

      if (onlySoftware)
      {
        m_failedBecauseSoftwareDisabled = true;
        return;
      }
    }

    final int codecId = s_nextCodec % codecListLen;
    String availableCodec = codecList.get(codecId);

    // This loop ends because the check above proved at least one non-software name exists; it
    // moves the shared counter so later instances start from the chosen codec too.
    if (!m_allowSoftwareDecoders)
      while (availableCodec.toLowerCase().startsWith("omx.google."))
      {
        ++s_nextCodec;
        availableCodec = codecList.get(s_nextCodec % codecListLen);
      }

    try {
    m_format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, m_width, m_height);
    m_format.setInteger(MediaFormat.KEY_CAPTURE_RATE, 1);
    m_format.setByteBuffer("csd-0", csd0);
    m_format.setByteBuffer("csd-1", csd1);

    // The frame listener is this object; the surface is what MediaCodec renders into.
    m_texture = new SurfaceTexture(m_textureId);
    m_surface = new Surface(m_texture);
    m_texture.setOnFrameAvailableListener(this);
    m_codec = MediaCodec.createByCodecName(availableCodec);
      m_codec.configure(m_format, m_surface, null, 0);
      m_codec.start();
    }
    catch(Exception exc)
    {
      // Partial objects are freed and the shared counter advanced, so constructing again tries the
      // next codec in the list.
      Log.w(TAG, "Init tried: "+availableCodec+", failed");
      release();
      ++s_nextCodec;
      return;
    }

    m_valid = true;
  }

  /**
   * Expects each NAL unit prefixed by a 4-byte length and at least 5 bytes in all. Returns true
   * once all data plus a trailing start code is queued, or when stopping cut it short; false on
   * any failure.
   */
  public boolean decodeSample(final ByteBuffer buffer, final int nalLengthSize, final long presentationTimeUs)
  {
    if (!m_valid)
    {
      Log.w(TAG, "decodeSample failed: !m_valid");
      return false;
    }
    if (nalLengthSize != 4)
    {
      Log.e(TAG, "nalLengthSize != 4");
      return false;
    }
    if (buffer.limit() < 5)
    {
      Log.e(TAG, "sample.limit() < 5");
      return false;
    }

    try
    {
      buffer.position(0);
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      // isFirstFrame picks a 4-byte start code for the sample's first NAL and 3-byte ones after;
      // isFirst means a start code is due next; needEndMarker means the closing 00 00 00 01 is
      // still unwritten.
      boolean isFirstFrame = true;
      boolean isFirst = true;
      boolean needEndMarker = true;
      int nalSize = 0;
      final byte zero = 0;
      final byte one = 1;

      ByteBuffer[] decoderInputBuffers = m_codec.getInputBuffers();
      ByteBuffer[] decoderOutputBuffers = m_codec.getOutputBuffers();

      // Each pass fills and queues at most one input buffer, then drains at most one output
      // result, so large samples span several passes.
      while (!m_stopping && (buffer.hasRemaining() || needEndMarker))
      {
        // Waits up to 100 ms for a free input buffer; a negative index skips straight to draining
        // output.
        int inputBufIndex = m_codec.dequeueInputBuffer(100000);

        if (inputBufIndex >= 0)
        {
          final ByteBuffer inputBuffer = decoderInputBuffers[inputBufIndex];

          inputBuffer.clear();

          final int inputBufferStart = inputBuffer.position();

          if (inputBuffer.remaining() < 4)
          {
            Log.w(TAG, "inputBuffer too small");
            throw new Exception();
          }

          // Fills the input buffer until the sample is consumed or no room is left; a start code
          // that does not fit is written at the start of the next buffer.
          while (true)
          {
            if (!buffer.hasRemaining())
            {
              // trailing start code closes the last NAL unit of the sample
              if (needEndMarker && inputBuffer.remaining() >= 4)
              {
                inputBuffer.put(zero);
                inputBuffer.put(zero);
                inputBuffer.put(zero);
                inputBuffer.put(one);
                needEndMarker = false;
                continue;
              }
              break;
            }

            if (isFirst)
            {
              // each NAL unit is written with an Annex B start code
              if (isFirstFrame)
              {
                if (inputBuffer.remaining() < 4)
                  break;
                inputBuffer.put(zero);
                inputBuffer.put(zero);
                inputBuffer.put(zero);
                inputBuffer.put(one);
                isFirstFrame = false;
              }
              else
              {
                if (inputBuffer.remaining() < 3)
                  break;
                inputBuffer.put(zero);
                inputBuffer.put(zero);
                inputBuffer.put(one);
              }

              isFirst = false;
              continue;
            }

            if (nalSize == 0)
            {
              // Reads the next 4-byte length in the source buffer's byte order; fewer than 4
              // remaining bytes throw, which ends in the catch below.
              nalSize = buffer.getInt();
              continue;
            }

            // A NAL larger than the free space is split: with nalSize 5000 and 3000 bytes free,
            // 3000 are copied and 2000 carry into the next input buffer.
            int currentChunkSize = Math.min(nalSize, inputBuffer.remaining());
            if (currentChunkSize == 0)
              break;

            // The slice shares the source bytes from the current position, so the source position
            // is advanced by hand to match the copied length.
            ByteBuffer subChunk = buffer.slice();
            subChunk.limit(currentChunkSize);
            buffer.position(buffer.position() + currentChunkSize);
            inputBuffer.put(subChunk);
            nalSize -= currentChunkSize;

            if (nalSize == 0)
            {
              isFirst = true;
            }
          }

          int inputBufferEnd = inputBuffer.position();
          int currentInputBufferSize = inputBufferEnd - inputBufferStart;

          m_codec.queueInputBuffer(inputBufIndex, inputBufferStart, currentInputBufferSize, presentationTimeUs / 10L, 0);
        }

        // No wait while sample data remains; once it is consumed the drain waits up to 100 ms so
        // decoded frames can come out.
        int outputBufIndex = m_codec.dequeueOutputBuffer(info, buffer.hasRemaining() ? 0 : 100000);

        if (outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
        {
          // no output available yet
        }
        else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
          decoderOutputBuffers = m_codec.getOutputBuffers();
        }
        else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
          MediaFormat oformat = m_codec.getOutputFormat();
          Log.i(TAG, "Decoder output format changed: " + oformat);
        }
        else if (outputBufIndex < 0)
        {
           Log.e(TAG, "Decoder unexpected result: " + outputBufIndex);
        }
        else
        {
          // We can access decoded data by getOutputBuffers()[outputBufIndex] but release it for now.
          ByteBuffer outputBuffer = decoderOutputBuffers[outputBufIndex];
          // Rendering posts the frame to the SurfaceTexture, which fires onFrameAvailable; the
          // image is visible to GL only after updateTexImage.
          m_codec.releaseOutputBuffer(outputBufIndex, true); // true = render to surface
        }
      }

      return true;
    }
    catch (final Exception exc)
    {
      Log.w(TAG, "decodeSample failed");
      // The instance stays valid, but the next decoder constructed will start from a different
      // codec.
      ++s_nextCodec;
      return false;
    }
  }

  @Override
  public void onFrameAvailable(SurfaceTexture st)
  {
    if (!m_valid)
      return;
  }

  public void getTransformMatrix(float[] matrix)
  {
    if (m_valid)
      m_texture.getTransformMatrix(matrix);
  }

  /**
   * Must run on the thread owning the GL context of the texture, as SurfaceTexture requires.
   */
  public void updateTexImage()
  {
    if (m_valid)
      m_texture.updateTexImage();
  }

  /**
   * There is no call that clears the flag, so after this every decodeSample returns at its next
   * loop check.
   */
  public void setStopping()
  {
    m_stopping = true;
  }

  /**
   * Each codec step has its own try so one failing does not skip the rest; fields are nulled, so a
   * second call does nothing but reset m_valid.
   */
  public void release()
  {
    if (m_codec != null)
    {
      try {m_codec.flush();} catch(Exception e) {}
      try {m_codec.stop();} catch(Exception e) {}
      try {m_codec.release();} catch(Exception e) {}
      m_codec = null;
    }
    if (m_surface != null)
    {
      m_surface.release();
      m_surface = null;
    }
    if (m_texture != null)
    {
      m_texture.release();
      m_texture = null;
    }
    if (m_format != null)
    {
      m_format = null;
    }
    m_valid = false;
  }

  public boolean isValid()
  {
    return m_valid;
  }

  /**
   * Double-checked lazy build: preferred decoders in system order, then AVC decoders not named in
   * any group, then fallbacks, then deprecated ones; forbidden names never appear.
   */
  private List<String> initCodecList()
  {
    if (s_codecList == null)
    {
      synchronized (s_codecMutex)
      {
        if (s_codecList == null)
        {
          final List<String> codecList = new ArrayList<String>();

          // tried first
          final List<String> preferredDecoders = new ArrayList<String>();
          preferredDecoders.add("OMX.Nvidia.h264.decode");           // Shield
          preferredDecoders.add("OMX.Intel.VideoDecoder.AVC");       // Intel
          preferredDecoders.add("OMX.MTK.VIDEO.DECODER.AVC");        // Mediatek
          preferredDecoders.add("OMX.qcom.video.decoder.avc");       // Qualcomm
          preferredDecoders.add("OMX.Exynos.avc.dec");               // Exynos

          // tried after all unknown decoders
          final List<String> fallbackDecoders = new ArrayList<String>();
          fallbackDecoders.add("OMX.google.h264.decoder");           // Software

          // tried last
          final List<String> deprecatedDecoders = new ArrayList<String>();

          // never used
          final List<String> forbiddenCodecs = new ArrayList<String>();
          forbiddenCodecs.add("OMX.SEC.avc.dec");
          forbiddenCodecs.add("OMX.SEC.avcdec");
          forbiddenCodecs.add("OMX.SEC.AVC.Decoder");
          forbiddenCodecs.add("OMX.SEC.avc.sw.dec");

          final List<String> knownCodecs = new ArrayList<String>();
          knownCodecs.addAll(preferredDecoders);
          knownCodecs.addAll(fallbackDecoders);
          knownCodecs.addAll(deprecatedDecoders);
          // knownCodecs is filled before the model-specific removal below, so a removed fallback
          // name still counts as known and is dropped from the list entirely.
          knownCodecs.addAll(forbiddenCodecs);

          // the software decoder is excluded on this model
          if (Build.MODEL.equals("G-Box Q"))
            fallbackDecoders.remove("OMX.google.h264.decoder");

          // The first pass only logs every AVC decoder; the four passes after it add names group
          // by group, which fixes the order.
          int codecCount = MediaCodecList.getCodecCount();
          for (int ii = 0; ii < codecCount; ++ii)
          {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(ii);
            if (!codecInfo.isEncoder())
            {
              String[] types = codecInfo.getSupportedTypes();
              for (int ti = 0; ti < types.length; ++ti)
              {
                if (types[ti].equalsIgnoreCase("video/avc"))
                {
                  Log.w(TAG, "Decoder for video/avc: " + codecInfo.getName());
                  break;
                }
              }
            }
          }
          for (int ii = 0; ii < codecCount; ++ii)
          {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(ii);
            if (codecInfo.isEncoder())
              continue;

            String[] types = codecInfo.getSupportedTypes();

            for (int ti = 0; ti < types.length; ++ti)
            {
              if (types[ti].equalsIgnoreCase("video/avc"))
              {
                if (preferredDecoders.contains(codecInfo.getName()))
                  codecList.add(codecInfo.getName());
                break;
              }
            }
          }
          for (int ii = 0; ii < codecCount; ++ii)
          {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(ii);
            if (codecInfo.isEncoder())
              continue;

            String[] types = codecInfo.getSupportedTypes();

            for (int ti = 0; ti < types.length; ++ti)
              if (types[ti].equalsIgnoreCase("video/avc"))
                if (!knownCodecs.contains(codecInfo.getName()))
                  codecList.add(codecInfo.getName());
          }
          for (int ii = 0; ii < codecCount; ++ii)
          {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(ii);
            if (codecInfo.isEncoder())
              continue;

            String[] types = codecInfo.getSupportedTypes();

            for (int ti = 0; ti < types.length; ++ti)
            {
              if (types[ti].equalsIgnoreCase("video/avc"))
              {
                if (fallbackDecoders.contains(codecInfo.getName()))
                  codecList.add(codecInfo.getName());
                break;
              }
            }
          }
          for (int ii = 0; ii < codecCount; ++ii)
          {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(ii);
            if (codecInfo.isEncoder())
              continue;

            String[] types = codecInfo.getSupportedTypes();

            for (int ti = 0; ti < types.length; ++ti)
            {
              if (types[ti].equalsIgnoreCase("video/avc"))
              {
                if (deprecatedDecoders.contains(codecInfo.getName()))
                  codecList.add(codecInfo.getName());
                break;
              }
            }
          }

          Log.w(TAG, "Codec preference list for video/avc:");
          for (int ii = 0; ii < codecList.size(); ++ii)
            Log.w(TAG, (ii + 1) + ": " + codecList.get(ii));

          // published only once filled, so the unsynchronized check above never sees a partial list
          s_codecList = codecList;
        }
      }
    }

    return s_codecList;
  }

  /**
   * Appends one line to the file, silently ignoring any I/O error.
   */
  private void appendLineToFile(String filePath, String line)
  {
    try
    {
      PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
      out.println(line);
      out.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * True only when construction stopped because every candidate decoder was software.
   */
  public boolean failedBecauseSoftwareDisabled()
  {
    return m_failedBecauseSoftwareDisabled;
  }
}
