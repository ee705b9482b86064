package air.trendnet.mobile.TRENDnetIPView;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.multimedia.LRDecoderH264;
import org.qtproject.qt5.android.multimedia.LRDecoderJpeg;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: does Android's part in launching the app, under Robolectric, with the native side's
 * stand-in (ShadowMainActivity). The first URI of -Durls=a,b,... launches MainActivity (none: a
 * plain launch); each further one arrives as a new intent. Prints what reached handleUrl.
 * Given -Dframes=a.jpg,b.jpg (and -Dout=file.h264), it then does what the native side does with a
 * camera's MJPEG frames, on the device codec stand-ins (DeviceCodecs), printing each step's result.
 * Run: mvn -q test -Dtest=AppStart -Durls=... -Dframes=... -Dout=...
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws IOException
    {
        String urls = System.getProperty("urls", "").trim();
        String[] uris = urls.isEmpty() ? new String[0] : urls.split(",");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (uris.length > 0)
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(uris[0]));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        System.out.println("MainActivity launched: " + launch);

        for (int ii = 1; ii < uris.length; ++ii)
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uris[ii])));

        for (String received : ShadowMainActivity.receivedUrls())
            System.out.println("native side handleUrl received: " + received);
        if (ShadowMainActivity.receivedUrls().isEmpty())
            System.out.println("native side handleUrl received nothing");

        String frames = System.getProperty("frames", "").trim();
        if (!frames.isEmpty())
            playFrames(controller.get(), frames.split(","), System.getProperty("out", "recording.h264"));
    }

    private static void playFrames(MainActivity activity, String[] files, String out) throws IOException
    {
        // A device's BitmapFactory gives null for bytes it can't decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        DeviceCodecs.FedDecoder h264Codec = DeviceCodecs.addDecoder(DeviceCodecs.DECODER, DeviceCodecs.BUFFER_SIZE);
        DeviceCodecs.addEncoder(DeviceCodecs.ENCODER);

        List<ByteBuffer> jpegs = new ArrayList<ByteBuffer>();
        for (String file : files)
            jpegs.add(ByteBuffer.wrap(Files.readAllBytes(Paths.get(file))));
        Bitmap first = BitmapFactory.decodeByteArray(jpegs.get(0).array(), 0, jpegs.get(0).limit());
        if (first == null)
            throw new IOException(files[0] + " is no JPEG");
        int width = first.getWidth();
        int height = first.getHeight();

        LRDecoderJpeg jpegDecoder = new LRDecoderJpeg(width, height, 1, true);
        float[] matrix = new float[16];
        for (int ii = 0; ii < jpegs.size(); ++ii)
        {
            boolean drawn = jpegDecoder.decodeSample(jpegs.get(ii), width, height, ii * 1000000L);
            jpegDecoder.updateTexImage();
            jpegDecoder.getTransformMatrix(matrix);
            System.out.println("LRDecoderJpeg " + files[ii] + ": drawn " + drawn + ", transform " + Arrays.toString(matrix));
        }
        jpegDecoder.release();

        System.out.println("storage permission: " + (activity.askForExternalStoragePermissionsIfNeeded() ? "granted" : "not granted, request made"));

        JpegToH264Encoder encoder = new JpegToH264Encoder(width, height, 2000000);
        System.out.println("JpegToH264Encoder " + width + "x" + height + " valid: " + encoder.isValid());
        ByteBuffer output = ByteBuffer.allocate(DeviceCodecs.BUFFER_SIZE + 1);
        List<byte[]> encoded = new ArrayList<byte[]>();
        // Frames come one call late: one more call, with the last frame again, flushes the last.
        for (int ii = 0; ii <= jpegs.size(); ++ii)
        {
            boolean written = encoder.transcode(jpegs.get(Math.min(ii, jpegs.size() - 1)), output, width, height);
            String result = "transcode call " + (ii + 1) + ": written " + written;
            if (output.getInt(0) != 0)
            {
                // The buffer's last byte is a key-frame flag, which output.get() below reads, so
                // the frame takes every byte but that one; when the file is written, the frame's
                // first four bytes are dropped and a start code goes in their place.
                byte[] frame = new byte[output.limit() - 1];
                output.get(frame);
                encoded.add(frame);
                result += ", encoded frame of " + frame.length + " bytes, key " + output.get();
            }
            System.out.println(result);
        }

        ByteBuffer config = ByteBuffer.allocate(256);
        if (!encoder.getCodecConfigData(config))
            throw new IOException("the encoder gave no codec config");
        encoder.release();
        byte[] annexB = new byte[config.getInt()];
        config.get(annexB);
        // The config is a four-byte start code, then the SPS, then another 00 00 00 01 and the
        // PPS. The scan from index 4 finds that second start code: for 00 00 00 01 A B 00 00 00 01
        // C it stops at pps = 6, which gives a two-byte SPS (A B) and a one-byte PPS (C).
        int pps = 4;
        while (annexB[pps] != 0 || annexB[pps + 1] != 0 || annexB[pps + 2] != 0 || annexB[pps + 3] != 1)
            ++pps;
        ByteBuffer spsBytes = ByteBuffer.wrap(Arrays.copyOfRange(annexB, 4, pps));
        ByteBuffer ppsBytes = ByteBuffer.wrap(Arrays.copyOfRange(annexB, pps + 4, annexB.length));
        System.out.println("codec config: SPS " + (pps - 4) + " bytes, PPS " + (annexB.length - pps - 4) + " bytes");

        try (FileOutputStream file = new FileOutputStream(out))
        {
            file.write(annexB);
            for (byte[] frame : encoded)
            {
                file.write(new byte[]{0, 0, 0, 1});
                file.write(frame, 4, frame.length - 4);
            }
        }
        String path = new File(out).getAbsolutePath();
        activity.scanMedia(path);
        System.out.println("wrote " + path + " (" + new File(out).length() + " bytes); media scanner asked for " + ShadowMediaScannerConnection.getSavedPaths());

        LRDecoderH264 h264Decoder = new LRDecoderH264(width, height, 2, spsBytes, ppsBytes, ByteBuffer.allocate(0), true);
        System.out.println("LRDecoderH264 valid: " + h264Decoder.isValid());
        for (int ii = 0; ii < encoded.size(); ++ii)
            System.out.println("decodeSample frame " + (ii + 1) + ": " + h264Decoder.decodeSample(ByteBuffer.wrap(encoded.get(ii)), 4, ii * 1000000L));
        h264Decoder.release();
        byte[] fed = h264Codec.allFed();
        System.out.println("decoder stand-in was configured with csd-0 " + (4 + spsBytes.limit()) + " bytes, csd-1 " + (4 + ppsBytes.limit())
            + " bytes, and fed " + fed.length + " bytes: " + Arrays.toString(Arrays.copyOf(fed, Math.min(fed.length, 12))) + "...");
    }
}
