/*
 * Tests the module the way an app would. Each test gets the module from VirtualBackgroundPackage
 * and configures it with JavaOnlyMap configs. A synthetic scene then goes either through
 * react-native-webrtc's effect via the example's helpers or straight into processFrame on a worker
 * thread. The resulting colours are checked with a tolerance of 24 per channel. The scene is a red
 * rectangle over grey stripes, and the shown Segmenter counts a pixel as the person when a channel
 * differs from the top-left pixel by more than 48, so only the rectangle is the person. Events the
 * module emits land in a queue through an overridden getJSModule, and tearDown stops the module
 * after every test.
 */
package go.meethour.io.MeetHourSDK.android;

import static go.meethour.io.MeetHourSDK.android.VirtualBackgroundExample.EFFECT;
import static go.meethour.io.MeetHourSDK.android.VirtualBackgroundExample.effect;
import static go.meethour.io.MeetHourSDK.android.VirtualBackgroundExample.push;
import static go.meethour.io.MeetHourSDK.android.VirtualBackgroundExample.toBitmap;
import static go.meethour.io.MeetHourSDK.android.VirtualBackgroundExample.toFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.oney.WebRTCModule.videoEffects.ProcessorProvider;
import com.oney.WebRTCModule.videoEffects.VideoEffectProcessor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.VideoFrame;

/**
 * The module as an app uses it: the module comes from {@link VirtualBackgroundPackage}, and
 * camera frames go through react-native-webrtc's effect on a worker thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VirtualBackgroundModuleTest.ShadowArguments.class, instrumentedPackages = "com.facebook.react.bridge")
public class VirtualBackgroundModuleTest {
    /**
     * Red 220 is 110 away from the grey corner, far past the Segmenter's 48, so this rectangle
     * counts as the person.
     */
    private static final int PERSON = Color.rgb(220, 30, 30);
    /** The colour of every test image. */
    private static final int BLUE = Color.rgb(30, 60, 200);
    /**
     * Fills the right half of the image in the rotation test.
     */
    private static final int GREEN = Color.rgb(40, 180, 60);
    /**
     * The path is relative, so the tests must run from the project root.
     */
    private static final File BLUE_FILE = new File("src/test/assets/backgrounds/blue.png");

    /**
     * Holds {name, data} pairs from emit. It is a blocking queue because errors arrive
     * asynchronously and the test waits on them with a timeout.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * At 64x48 the person covers x 16 to 47 and y 12 to 35, so (32,24) is person and (1,1) is
     * background.
     */
    private final Bitmap scene = scene(64, 48);
    private ReactApplicationContext context;
    private VirtualBackgroundModule module;

    /** Stands in for React Native's native maps, which cannot load on a JVM. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        /**
         * The module's maps become JavaOnlyMap, which the test reads back as ReadableMap;
         * instrumentedPackages on the class lets this shadow reach the bridge package.
         */
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    @Before
    public void setUp() {
        // Every getJSModule request gets an emitter that records into events, so nothing needs a
        // JavaScript runtime.
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // Spelled in full: inside a ReactContext the short name is ReactContext's own interface.
                return (T) new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                    @Override
                    public void emit(String name, Object data) {
                        events.add(new Object[]{name, data});
                    }
                };
            }
        };
        module = (VirtualBackgroundModule) new VirtualBackgroundPackage().createNativeModules(context).get(0);
    }

    @After
    public void tearDown() {
        // This also runs after tests that already stopped or never started, so stopProcessing has
        // to cope with an idle module.
        module.stopProcessing();
    }

    // ─── The React Native methods and the frame effect ──────────

    @Test
    public void packageRegistersModuleWithItsMethods() {
        assertEquals("VirtualBackgroundModule", module.getName());
        assertTrue(new VirtualBackgroundPackage().createViewManagers(context).isEmpty());
        Set<String> methods = new HashSet<>();
        // getMethods includes inherited public methods, and the set must match exactly, so any new
        // @ReactMethod has to be added below.
        for (Method method : VirtualBackgroundModule.class.getMethods()) {
            if (method.isAnnotationPresent(ReactMethod.class)) {
                methods.add(method.getName());
            }
        }
        assertEquals(Set.of("addListener", "removeListeners", "isSupported", "startProcessing",
            "stopProcessing", "updateConfig"), methods);
    }

    @Test
    public void isSupportedResolvesTrue() {
        // An array lets the lambda store the value; if neither callback runs, it stays null and
        // the check fails.
        Object[] resolved = new Object[1];
        module.isSupported(new PromiseImpl(args -> resolved[0] = args[0], args -> fail()));
        assertEquals(true, resolved[0]);
    }

    @Test
    public void blurKeepsPersonAndEvensOutBackground() throws Exception {
        // The extra keys are only passed along; the checks are the same as for plain blur.
        module.startProcessing(JavaOnlyMap.of("backgroundType", "blur", "blurValue", 8,
            "temporalSmoothing", 0.3, "maskBlurRadius", 8, "trackId", "camera"));
        Bitmap out = toBitmap(push(effect(), toFrame(scene, 0)));
        assertColor(PERSON, out.getPixel(32, 24));
        assertBlurred(out);
    }

    @Test
    public void imageIsDrawnBehindPerson() throws Exception {
        Bitmap out = imageBehindPerson(BLUE_FILE, 0);
        assertColor(BLUE, out.getPixel(1, 1));
        assertColor(PERSON, out.getPixel(32, 24));
    }

    @Test
    public void failedLoadReportsErrorAndFallsBackToBlur() throws Exception {
        module.startProcessing(JavaOnlyMap.of("backgroundType", "image", "imageUri", "file:///nowhere/missing.png"));
        // Loading is asynchronous, so the test waits up to five seconds; poll gives null on
        // timeout, which assertNotNull catches.
        Object[] event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals("VirtualBackgroundError", event[0]);
        assertEquals("Failed to decode background image", ((ReadableMap) event[1]).getString("message"));
        assertBlurred(toBitmap(push(effect(), toFrame(scene, 0))));
    }

    @Test
    public void updateConfigSwitchesFromBlurToImage() throws Exception {
        module.startProcessing(JavaOnlyMap.of("backgroundType", "blur"));
        // One effect object serves both configs, so the change must reach an effect that is
        // already built.
        VideoEffectProcessor effect = effect();
        assertBlurred(toBitmap(push(effect, toFrame(scene, 0))));
        module.updateConfig(JavaOnlyMap.of("backgroundType", "image", "imageUri", fileUri(BLUE_FILE)));
        // The new image loads asynchronously while blur is still drawn, so rendering repeats until
        // it shows.
        assertColor(BLUE, untilImageShows(() -> toBitmap(push(effect, toFrame(scene, 0)))).getPixel(1, 1));
    }

    @Test
    public void stopProcessingUnregistersEffectAndPassesFramesThrough() throws Exception {
        module.startProcessing(JavaOnlyMap.of("backgroundType", "blur"));
        VideoEffectProcessor effect = effect();
        // The effect is built before stopping. Afterwards the provider no longer knows the name,
        // and the effect hands on the very same frame object.
        module.stopProcessing();
        assertNull(ProcessorProvider.getProcessor(EFFECT));
        VideoFrame frame = toFrame(scene, 0);
        assertSame(frame, push(effect, frame));
    }

    @Test
    public void processFrameCompositesOnlyWhileProcessing() throws Exception {
        // Before startProcessing, processFrame returns null.
        assertNull(onWorker(() -> module.processFrame(scene, 0)));
        module.startProcessing(JavaOnlyMap.of("backgroundType", "blur"));
        Bitmap out = onWorker(() -> module.processFrame(scene, 0));
        assertColor(PERSON, out.getPixel(32, 24));
        assertBlurred(out);
    }

    // ─── Image loading, rotation and frame sizes ─────────────────

    /** Each URI form and fallback of the image loader brings the blue test image. */
    @Test
    public void imageLoadsFromEachUriFormAndFallback() throws Exception {
        byte[] png = Files.readAllBytes(BLUE_FILE.toPath());
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        // Each entry is {imageUri, assetPath}; for the missing file, the assetPath names the
        // bundled copy to fall back to.
        String[][] sources = {
            {"data:image/png;base64," + Base64.getEncoder().encodeToString(png), ""},
            {"http://127.0.0.1:" + server.getAddress().getPort() + "/blue.png", ""},
            {"file:///android_asset/backgrounds/blue.png", ""},
            {"asset:///backgrounds/blue.png", ""},
            // No such file: the file name leads to the drawable beach_view.
            {"/nowhere/beach-view.png", ""},
            {"file:///nowhere/missing.png", "backgrounds/blue.png"},
            // No comma: the file name is found in a common asset folder.
            {"data:/blue-sky.png", ""},
        };
        try {
            for (String[] source : sources) {
                // Each source starts processing afresh and is stopped before the next, so every
                // load begins from an idle module.
                module.startProcessing(JavaOnlyMap.of("backgroundType", "image", "imageUri", source[0],
                    "assetPath", source[1]));
                Bitmap out = untilImageShows(() -> onWorker(() -> module.processFrame(scene, 0)));
                // The URI serves as the failure message, naming the source that did not bring
                // blue.
                assertTrue(source[0], near(BLUE, out.getPixel(1, 1)));
                module.stopProcessing();
            }
        } finally {
            // finally stops the server even when an assertion fails midway through the loop.
            server.stop(0);
        }
    }

    /** The image is turned back against the frame's rotation: at 90 degrees its left half shows at the bottom. */
    @Test
    public void imageIsTurnedBackAgainstFrameRotation() throws Exception {
        // An 8x8 image with columns 0 to 3 blue and columns 4 to 7 green.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(GREEN);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 8; y++) {
                image.setPixel(x, y, BLUE);
            }
        }
        File file = File.createTempFile("halves", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only the frame's rotation field is 90; toFrame leaves the pixels unturned, so the scene
        // is unchanged and only the image's placement moves.
        Bitmap out = imageBehindPerson(file, 90);
        // Both points lie in the background left of the person, one near the top and one near the
        // bottom of the 48 rows.
        assertColor(GREEN, out.getPixel(1, 1));
        assertColor(BLUE, out.getPixel(1, 46));
    }

    /** A frame of odd width and height comes out whole, its last row and column included. */
    @Test
    public void oddSizedFrameGoesThroughI420() throws Exception {
        module.startProcessing(JavaOnlyMap.of("backgroundType", "blur"));
        // 65x49 gives 33x25 chroma planes; the person covers x 16 to 47 and y 12 to 35, so (32,24)
        // is still inside it.
        VideoFrame frame = toFrame(scene(65, 49), 0);
        VideoFrame processed = push(effect(), frame);
        // Unlike the stopped case, processing yields a new frame here.
        assertNotSame(frame, processed);
        Bitmap out = toBitmap(processed);
        assertEquals(65, out.getWidth());
        assertEquals(49, out.getHeight());
        assertColor(PERSON, out.getPixel(32, 24));
        // The last column and row fall in partial 2x2 chroma blocks; that pixel must come out
        // close to its diagonal neighbour in the blurred background.
        assertColor(out.getPixel(63, 47), out.getPixel(64, 48));
    }

    // ─── Helpers ──────────────────────────────────────────────

    /** A red person before vertical grey stripes that the stand-in segmenter counts as background. */
    private static Bitmap scene(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The person is the middle half in each direction, with bounds rounded down by
                // integer division.
                boolean person = x >= width / 4 && x < width * 3 / 4 && y >= height / 4 && y < height * 3 / 4;
                // Stripes are 4 pixels wide and start at 110 on x = 0, so the corner the Segmenter
                // compares against is 110 and the 140 stripes differ by only 30, under its 48.
                int grey = (x / 4) % 2 == 0 ? 110 : 140;
                bitmap.setPixel(x, y, person ? PERSON : Color.rgb(grey, grey, grey));
            }
        }
        return bitmap;
    }

    /** The stripes are 30 apart; blurred, neighbours along the top row differ by little. */
    private static void assertBlurred(Bitmap out) {
        for (int x = 1; x < out.getWidth(); x++) {
            // Row 1 lies above the person. Unblurred, green jumps by 30 every 4 pixels; after
            // blurring, every step must stay under 8.
            int step = Math.abs(Color.green(out.getPixel(x, 1)) - Color.green(out.getPixel(x - 1, 1)));
            assertTrue("step of " + step + " at x=" + x, step < 8);
        }
    }

    private static void assertColor(int expected, int actual) {
        // Alpha is masked off so the message shows six hex digits.
        assertTrue(String.format("expected #%06X, got #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF),
            near(expected, actual));
    }

    private static boolean near(int expected, int actual) {
        // Each channel must differ by strictly less than 24, allowing for the losses of the I420
        // round trip.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24
            && Math.abs(Color.green(expected) - Color.green(actual)) < 24
            && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    /** Starts processing with the image as background; returns the first frame through the effect that shows it. */
    private Bitmap imageBehindPerson(File image, int rotation) throws Exception {
        module.startProcessing(JavaOnlyMap.of("backgroundType", "image", "imageUri", fileUri(image)));
        VideoEffectProcessor effect = effect();
        return untilImageShows(() -> toBitmap(push(effect, toFrame(scene, rotation))));
    }

    /** Renders until the top-left corner shows a test image (no longer grey) or five seconds pass. */
    private static Bitmap untilImageShows(Callable<Bitmap> render) throws Exception {
        // After five seconds it gives up and returns the last render, leaving the caller's colour
        // check to fail.
        long deadline = System.currentTimeMillis() + 5000;
        Bitmap out = render.call();
        // Red above 80 means the corner is still grey (110, 140, or a blur between them); the blue
        // and green test colours have red 30 and 40.
        while (Color.red(out.getPixel(1, 1)) > 80 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            out = render.call();
        }
        return out;
    }

    /** Runs off the main thread, where ML Kit's Tasks.await may block. */
    private static <T> T onWorker(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        // Each call starts a new thread; get blocks until the task ends and rethrows any failure
        // wrapped in ExecutionException.
        new Thread(future).start();
        return future.get();
    }

    private static String fileUri(File file) {
        // An absolute path begins with a slash, so the result starts with three slashes after
        // "file:".
        return "file://" + file.getAbsolutePath();
    }
}
