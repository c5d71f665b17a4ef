/*
 * Runs one camera frame end to end through the virtual background. The input PNG becomes an I420
 * frame, and the module comes from VirtualBackgroundPackage and is started with a config built
 * from system properties. The frame then goes through the effect that react-native-webrtc's
 * ProcessorProvider holds under EFFECT and comes back as a PNG. Order matters: effect() looks the
 * processor up when it is called, so it must come after startProcessing. The static helpers
 * effect, push, toFrame and toBitmap are also used by VirtualBackgroundModuleTest.
 */
package go.meethour.io.MeetHourSDK.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.oney.WebRTCModule.videoEffects.ProcessorProvider;
import com.oney.WebRTCModule.videoEffects.VideoEffectProcessor;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * Plays the app and the camera for {@link VirtualBackgroundModule} under Robolectric: gets the module
 * from {@link VirtualBackgroundPackage} as React Native does, starts processing as the app's
 * JavaScript would, pushes one camera frame through react-native-webrtc's effect and writes what
 * reaches the sink.
 *
 * <p>Run: {@code mvn test -Dtest=VirtualBackgroundExample -Dexample.frame=in.png
 * -Dexample.background=image -Dexample.imageUri=file:///path/bg.png -Dexample.out=out.png}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VirtualBackgroundExample {
    /** The name under which the module registers its effect with react-native-webrtc. */
    static final String EFFECT = "virtualBackground";

    @Test
    public void run() throws Exception {
        // example.frame must name a readable image; BitmapFactory gives null for a file it cannot
        // decode, and toFrame would then fail on it.
        Bitmap input = BitmapFactory.decodeFile(System.getProperty("example.frame"));
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The package returns a one-element list, so element 0 is the module, built as React
        // Native builds it.
        VirtualBackgroundModule module =
            (VirtualBackgroundModule) new VirtualBackgroundPackage().createNativeModules(context).get(0);

        JavaOnlyMap config = JavaOnlyMap.of("backgroundType", System.getProperty("example.background", "blur"));
        String imageUri = System.getProperty("example.imageUri");
        // When the property is absent the imageUri key is left out of the map entirely rather than
        // set to null.
        if (imageUri != null) {
            config.putString("imageUri", imageUri);
        }
        module.startProcessing(config);
        if (imageUri != null) {
            // The image loads on its own thread; frames use blur until it is there.
            Thread.sleep(1000);
        }

        VideoFrame output = push(effect(), toFrame(input, 0));
        // The output frame stays usable after stopping because push retained it; the release
        // further down balances that retain.
        module.stopProcessing();
        String out = System.getProperty("example.out");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            toBitmap(output).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        output.release();
        System.out.println("Wrote " + out);
    }

    /**
     * Builds the effect as react-native-webrtc does when the app sets it on the camera track.
     */
    static VideoEffectProcessor effect() {
        // The registry is read at call time, so build the effect after startProcessing; after
        // stopProcessing the name gives null.
        return new VideoEffectProcessor(Collections.singletonList(ProcessorProvider.getProcessor(EFFECT)), null);
    }

    /**
     * Pushes a frame through the effect on a worker thread, as the camera's capture thread does, and
     * returns the frame that reaches the sink, retained for the caller.
     */
    static VideoFrame push(VideoEffectProcessor effect, VideoFrame frame) throws InterruptedException {
        AtomicReference<VideoFrame> sunk = new AtomicReference<>();
        effect.setSink(received -> {
            // Retaining keeps the frame alive after onFrameCaptured returns; the caller owes
            // exactly one release for it.
            received.retain();
            sunk.set(received);
        });
        Thread capture = new Thread(() -> effect.onFrameCaptured(frame));
        // join both waits for the frame and makes the sink's write visible here; if the effect
        // never calls the sink, push returns null.
        capture.start();
        capture.join();
        return sunk.get();
    }

    /**
     * Turns a bitmap into an I420 camera frame (limited-range BT.601).
     */
    static VideoFrame toFrame(Bitmap bitmap, int rotation) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounding up keeps odd sizes whole: a 65x49 frame gets 33x25 chroma samples, the last
        // taken from column 64 and row 48.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        ByteBuffer y = ByteBuffer.allocateDirect(width * height);
        ByteBuffer u = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
        ByteBuffer v = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int argb = bitmap.getPixel(col, row);
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                // Integer limited-range BT.601: white (255,255,255) gives (220*255+128)>>8 = 219,
                // plus 16 = 235, and black gives 16; the byte cast keeps the low 8 bits, read back
                // with & 0xFF.
                y.put(row * width + col, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if (row % 2 == 0 && col % 2 == 0) {
                    int index = (row / 2) * chromaWidth + col / 2;
                    // Chroma comes from the top-left pixel of each 2x2 block; grey gives U = V =
                    // 128, and pure blue gives U = 112 + 128 = 240.
                    u.put(index, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    v.put(index, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
        JavaI420Buffer buffer = JavaI420Buffer.wrap(width, height, y, width, u, chromaWidth, v, chromaWidth, null);
        return new VideoFrame(buffer, rotation, System.nanoTime());
    }

    /**
     * Turns an I420 frame back into a bitmap.
     */
    static Bitmap toBitmap(VideoFrame frame) {
        // The processed frame may hold any buffer type, so it is converted first; this reference
        // is owned here and released before returning.
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        int width = i420.getWidth();
        int height = i420.getHeight();
        ByteBuffer dataY = i420.getDataY();
        ByteBuffer dataU = i420.getDataU();
        ByteBuffer dataV = i420.getDataV();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Strides come from the buffer because its rows may be padded. Worked: Y 235 with
                // U = V = 128 gives (298*219+128)>>8 = 255, and Y 16 gives 0, undoing toFrame up
                // to rounding.
                int y = 298 * ((dataY.get(row * i420.getStrideY() + col) & 0xFF) - 16);
                int u = (dataU.get((row / 2) * i420.getStrideU() + col / 2) & 0xFF) - 128;
                int v = (dataV.get((row / 2) * i420.getStrideV() + col / 2) & 0xFF) - 128;
                int r = clamp((y + 409 * v + 128) >> 8);
                int g = clamp((y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((y + 516 * u + 128) >> 8);
                bitmap.setPixel(col, row, 0xFF000000 | (r << 16) | (g << 8) | b);
            }
        }
        i420.release();
        return bitmap;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
