/*
 * Decodes JPEG frames with BitmapFactory and draws them onto a Surface over a SurfaceTexture bound
 * to a caller's GL texture id. The constructor creates the texture, surface and a reusable
 * ARGB_8888 bitmap. It then probes by reflection for Surface.lockHardwareCanvas; without it,
 * construction either stops (software disallowed) or continues with software canvases.
 * decodeSample copies each sample into a reused buffer, decodes into the reused bitmap and scales
 * it over the whole canvas. Callers then call updateTexImage and getTransformMatrix.
 */
package org.qtproject.qt5.android.multimedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class LRDecoderJpeg implements SurfaceTexture.OnFrameAvailableListener
{
  static final String TAG = "LRDecoderJpeg";

  private int                     m_width;
  private int                     m_height;
  private int                     m_textureId;
  private Surface                 m_surface;
  private SurfaceTexture          m_texture;
  private Paint                   m_paint;

  private boolean                 m_valid                = false;
  /**
   * Once true, decodeSample locks a software canvas directly, and the warning has been logged
   * once.
   */
  private boolean                 m_hardwareMissingReported = false;

  private ByteBuffer              m_buffer               = null;

  private Bitmap                  m_Bitmap               = null;
  private BitmapFactory.Options   m_Options              = null;

  private boolean                 m_allowSoftwareDecoders = true;
  private boolean                 m_failedBecauseSoftwareDisabled = false;

  public LRDecoderJpeg(final int width, final int height, final int textureId, final boolean allowSoftwareDecoders)
  {
    try
    {
      Log.w(TAG, "init: "+width+"x"+height+" "+textureId);

      m_width = width;
      m_height = height;
      m_textureId = textureId;
      m_allowSoftwareDecoders = allowSoftwareDecoders;

      m_texture = new SurfaceTexture(m_textureId);
      m_surface = new Surface(m_texture);
      m_paint = new Paint();
      m_texture.setDefaultBufferSize(m_width, m_height);

      m_texture.setOnFrameAvailableListener(this);

      m_Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      m_Options = new BitmapFactory.Options();

      try
      {
          // getMethod throws NoSuchMethodException rather than returning null, so the catch block
          // handles the usual missing-method case.
          Method m = Surface.class.getMethod("lockHardwareCanvas", (Class[]) null);
          if (m == null)
          {
            if (!m_allowSoftwareDecoders)
            {
              m_failedBecauseSoftwareDisabled = true;
              reportMissingHardware();
              release();
              return;
            }
            reportMissingHardware();
          }
      }
      catch (Exception exc)
      {
        if (!m_allowSoftwareDecoders)
        {
          m_failedBecauseSoftwareDisabled = true;
          reportMissingHardware();
          release();
          return;
        }
        reportMissingHardware();
      }

      m_valid = true;
    }
    catch (final Exception exc)
    {
      Log.w(TAG, "init failed");
      release();
    }
  }

  public boolean decodeSample(final ByteBuffer buffer, final int width, final int height, final long presentationTimeUs)
  {
    if (!m_valid)
    {
      Log.w(TAG, "decodeSample failed: !m_valid");
      return false;
    }

    Canvas canvas = null;
    boolean fallbackDone = false;

    try
    {
      // A size change recycles and recreates the bitmap and resizes the texture's buffers to
      // match.
      if (m_width != width || m_height != height)
      {
        Log.w(TAG, "Frame dimensions has been changed: " + m_width + "x" + m_height + " ==> " + width + "x" + height);
        m_width = width;
        m_height = height;
        m_Bitmap.recycle();
        m_Bitmap = Bitmap.createBitmap(m_width, m_height, Bitmap.Config.ARGB_8888);
        m_texture.setDefaultBufferSize(m_width, m_height);
      }

      // The copy buffer only grows: 10 kB then 8 kB reuses it, 12 kB reallocates; it is
      // heap-allocated, so array() below returns its backing array.
      if (m_buffer == null || m_buffer.limit() < buffer.limit())
      {
        m_buffer = ByteBuffer.allocate(buffer.limit());
      }

      buffer.position(0);
      m_buffer.position(0);
      m_buffer.put(buffer);
      m_buffer.position(0);

      final byte[] array = m_buffer.array();

      if (array == null)
      {
        Log.w(TAG, "bytes == null");
        return false;
      }

      m_Options.inBitmap = m_Bitmap;
      m_Options.inMutable = true;
      m_Options.inSampleSize = 1;
      // Decodes only buffer.limit() bytes, since the reused array may be longer and hold older
      // data past that point.
      Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, buffer.limit(), m_Options);

      if (bitmap == null)
      {
        Log.w(TAG, "bitmap == null");
        return false;
      }

      // The hardware lock is tried until missing hardware is reported; a thrown or null result
      // falls back once to a software canvas in the finally.
      try
      {
        if (!m_hardwareMissingReported)
          canvas = m_surface.lockHardwareCanvas();
        else
          canvas = m_surface.lockCanvas(null);
      }
      catch (Exception exc)
      {
        reportMissingHardware();
      }
      finally
      {
        // fall back to a software canvas when no hardware canvas was obtained
        if (canvas == null && fallbackDone == false)
        {
          reportMissingHardware();
          fallbackDone = true;
          canvas = m_surface.lockCanvas(null);
        }
      }

      if (canvas == null)
      {
        Log.w(TAG, "canvas == null");
        return false;
      }

      try
      {
        // The destination rectangle is the whole canvas, so the bitmap is scaled to the surface
        // size.
        canvas.drawBitmap(bitmap, null, new RectF(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight()), m_paint);
        return true;
      }
      catch (Exception exc)
      {
        Log.w(TAG, "drawBitmap failed: " + exc.toString());
        exc.printStackTrace();
        return false;
      }
      finally
      {
        // Unlocking in finally posts the frame even after a draw failure, so the surface is never
        // left locked.
        m_surface.unlockCanvasAndPost(canvas);
      }
    }
    catch (final Exception exc)
    {
      Log.w(TAG, "decodeSample failed: " + exc.toString());
      exc.printStackTrace();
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

  public void updateTexImage()
  {
    if (m_valid)
      m_texture.updateTexImage();
  }

  /**
   * Also frees what a failed constructor made. Does nothing once released.
   */
  public void release()
  {
    // Keyed on m_texture, so after a first release, or when construction failed before the texture
    // existed, this does nothing.
    if (m_texture != null)
    {
      if (m_paint != null)
      {
        m_paint = null;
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
      if (m_buffer != null)
      {
        m_buffer = null;
      }
      if (m_Bitmap != null)
      {
        m_Bitmap.recycle();
        m_Bitmap = null;
      }
      if (m_Options != null)
      {
        m_Options = null;
      }

      m_valid = false;
    }
  }

  public boolean isValid()
  {
    return m_valid;
  }

  /**
   * Logs the warning at most once; the flag it sets also steers later canvas locking.
   */
  private void reportMissingHardware()
  {
    if (!m_hardwareMissingReported)
    {
      Log.w(TAG, "Hardware canvas not supported");
      m_hardwareMissingReported = true;
    }
  }

  public boolean failedBecauseSoftwareDisabled()
  {
    return m_failedBecauseSoftwareDisabled;
  }
}
