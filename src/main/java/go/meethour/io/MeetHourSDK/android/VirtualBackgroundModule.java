package go.meethour.io.MeetHourSDK.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.SegmentationMask;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;
import com.oney.WebRTCModule.videoEffects.ProcessorProvider;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

import timber.log.Timber;

/**
 * Virtual Background native module for Android.
 *
 * Pipeline:
 * 1. Receives VideoFrame from WebRTC via registered VideoFrameProcessor
 * 2. Converts I420 YUV → ARGB Bitmap using direct array access
 * 3. Runs ML Kit SelfieSegmentation for alpha mask
 * 4. Composites: bitmap * alpha + background (image or blur)
 * 5. Converts result Bitmap → I420 VideoFrame buffer
 * 
 * Performance measures:
 * - Image loading and downscaling on a background thread
 * - Segmentation throttled to every Nth frame
 * - Fast YUV↔Bitmap conversion using bulk array operations
 * - Soft-edged mask for natural blending
 */
public class VirtualBackgroundModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "VirtualBackgroundModule";
    private static final String TAG = "VirtualBackground";

    private final ReactApplicationContext reactContext;
    private Segmenter segmenter;
    /**
     * Read by the frame processor and written by the React Native methods, hence volatile.
     */
    private volatile boolean isProcessing = false;

    // Background configuration
    private String backgroundType = "blur"; // "blur" or "image"
    private int blurValue = 8;
    private Bitmap backgroundImage; // Loaded image, downscaled if large
    
    // Temporal smoothing to reduce flickering (0.0 = no smoothing, 1.0 = max smoothing)
    private float temporalSmoothing = 0.3f;
    
    // Edge smoothing parameters for natural blending
    private int maskBlurRadius = 8;
    
    // Previous frame's mask for temporal consistency
    private float[] prevMaskConfidences;
    private int prevMaskWidth, prevMaskHeight;
    
    // Reusable bitmaps to avoid GC pressure
    private Bitmap maskBitmap;
    private Paint maskPaint;
    private Paint blurPaint;
    private Bitmap resultBitmap;
    private Canvas resultCanvas;
    private Bitmap foregroundBitmap;
    private Canvas foregroundCanvas;
    private Bitmap scaledMaskBitmap;
    private Canvas scaledMaskCanvas;
    private Bitmap blurSmallBitmap;
    private Canvas blurSmallCanvas;
    
    // Performance optimization: Reusable input bitmap for frame conversion
    private Bitmap inputBitmapPool;

    // Performance optimization: pre-allocated pixel arrays (avoid per-frame allocation)
    private int[] argbPixels;
    private int[] outArgbPixels;
    private int[] maskPixelsArr;
    private byte[] yPlaneArr, uPlaneArr, vPlaneArr;
    private float[] confidencesBuffer;
    private Matrix bgMatrix;
    
    // Performance optimization: ByteBuffer pool to avoid per-frame direct buffer allocation
    private final ConcurrentLinkedQueue<ByteBuffer[]> yuvBufferPool = new ConcurrentLinkedQueue<>();
    
    // Performance optimization: segmentation is not run on every frame
    private int frameCount;
    private static final int SEGMENTATION_INTERVAL = 2; // Run segmentation every N frames
    
    public VirtualBackgroundModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Required for RN event emitter
    }

    @ReactMethod
    public void removeListeners(int count) {
        // Required for RN event emitter
    }

    /**
     * Check if virtual background is supported on this device.
     */
    @ReactMethod
    public void isSupported(Promise promise) {
        // ML Kit SelfieSegmentation requires API 24+
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        promise.resolve(supported);
    }

    /**
     * Start virtual background processing.
     */
    @ReactMethod
    public void startProcessing(ReadableMap config) {
        Timber.d("%s: Starting processing with config: %s", TAG, config.toString());

        // Parse config
        backgroundType = config.hasKey("backgroundType") 
            ? config.getString("backgroundType") : "blur";
        blurValue = config.hasKey("blurValue") 
            ? config.getInt("blurValue") : 8;
        
        temporalSmoothing = config.hasKey("temporalSmoothing")
            ? (float) config.getDouble("temporalSmoothing") : 0.3f;
        maskBlurRadius = config.hasKey("maskBlurRadius")
            ? config.getInt("maskBlurRadius") : 8;

        // Initialize ML segmentation
        initSegmenter();
        initPaints();

        // Get trackId for video frame processing
        String trackId = config.hasKey("trackId") 
            ? config.getString("trackId") : null;

        // Set before the processor is registered so the first intercepted frames are not rejected.
        isProcessing = true;

        // Register video frame processor
        registerVideoProcessor(trackId);

        // Load background image on a background thread; blur is used until it is ready
        if ("image".equals(backgroundType) && config.hasKey("imageUri")) {
            String imageUri = config.getString("imageUri");
            String assetPath = config.hasKey("assetPath") ? config.getString("assetPath") : "";
            
            // Load image with callback to switch to blur if loading fails
            loadBackgroundImage(imageUri, assetPath, success -> {
                // The callback runs on the loader thread, so this write to backgroundType can land
                // while frames are being rendered. Until it does, frames already use blur, because
                // no image is loaded yet.
                if (!success) {
                    // If image loading failed, switch to blur mode
                    backgroundType = "blur";
                    Timber.w("%s: Image load failed — falling back to blur", TAG);
                }
            });
        }
    }

    /**
     * Stop virtual background processing.
     */
    @ReactMethod
    public void stopProcessing() {
        Timber.d("%s: Stopping processing", TAG);
        // Cleared first so frames entering the processor return early before the bitmaps and
        // buffers below are released.
        isProcessing = false;
        unregisterVideoProcessor();
        
        // Close segmenter
        if (segmenter != null) {
            segmenter.close();
            segmenter = null;
        }
        
        // Free all reusable bitmaps. The image is recycled under the renderer's lock, so a frame
        // still drawing it finishes first.
        synchronized (this) {
            recycleBitmap(backgroundImage);
            backgroundImage = null;
        }
        recycleBitmap(maskBitmap);
        maskBitmap = null;
        recycleBitmap(resultBitmap);
        resultBitmap = null;
        resultCanvas = null;
        recycleBitmap(foregroundBitmap);
        foregroundBitmap = null;
        foregroundCanvas = null;
        recycleBitmap(scaledMaskBitmap);
        scaledMaskBitmap = null;
        scaledMaskCanvas = null;
        recycleBitmap(blurSmallBitmap);
        blurSmallBitmap = null;
        blurSmallCanvas = null;
        recycleBitmap(inputBitmapPool);
        inputBitmapPool = null;
        prevMaskConfidences = null;
        confidencesBuffer = null;
        argbPixels = null;
        outArgbPixels = null;
        maskPixelsArr = null;
        yPlaneArr = null;
        uPlaneArr = null;
        vPlaneArr = null;
        bgMatrix = null;
        // Buffer sets still held by in-flight frames can re-enter the pool later through their
        // release callbacks.
        yuvBufferPool.clear();
        frameCount = 0;
    }

    /** Safely recycle a Bitmap to free native memory. */
    private static void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /**
     * Update configuration while processing is active.
     */
    @ReactMethod
    public void updateConfig(ReadableMap config) {
        if (config.hasKey("backgroundType")) {
            backgroundType = config.getString("backgroundType");
        }
        if (config.hasKey("blurValue")) {
            blurValue = config.getInt("blurValue");
        }
        if ("image".equals(backgroundType) && config.hasKey("imageUri")) {
            String imageUri = config.getString("imageUri");
            String assetPath = config.hasKey("assetPath") ? config.getString("assetPath") : "";
            // No callback is passed here, so a failed load does not switch to blur. Any previously
            // loaded image stays in use, and with none the blur branch renders.
            loadBackgroundImage(imageUri, assetPath, null);
        }
    }

    // ─── Internal ─────────────────────────────────────────────

    private void initSegmenter() {
        if (segmenter != null) {
            segmenter.close();
        }

        SelfieSegmenterOptions options = new SelfieSegmenterOptions.Builder()
            .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
            .enableRawSizeMask() // Get raw mask size for better quality
            .build();

        segmenter = Segmentation.getClient(options);
    }

    private void initPaints() {
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the destination scaled by the source alpha. This paint is only used to
        // apply the mask to the foreground layer.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        
        blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Load background image asynchronously on a background thread.
     * Supports: file://, http://, https://, asset://, data: (base64), file:///android_asset/, and drawable resources.
     * 
     * @param uri The image URI to load
     * @param assetPath Optional asset path from RN asset system (e.g., "drawable-xxhdpi/image.jpg")
     * @param callback Optional callback to notify when done: (success: boolean) -> void
     */
    private void loadBackgroundImage(@Nullable String uri, @Nullable String assetPath, @Nullable ImageLoadCallback callback) {
        if (uri == null || uri.isEmpty()) {
            if (callback != null) callback.onComplete(false);
            return;
        }

        // Each load starts its own thread, and the callback runs on that thread. Loads overlapping
        // in time can finish in any order, and the last one to finish sets the image.
        new Thread(() -> {
            try {
                Bitmap loaded = null;

                // 1. Try the provided URI first
                if (uri.startsWith("data:")) {
                    // Handle base64 data URI
                    int commaIdx = uri.indexOf(',');
                    // A data URI needs a header before the comma. Without one, nothing is decoded
                    // here and the fallbacks below are tried.
                    if (commaIdx > 0) {
                        String base64Data = uri.substring(commaIdx + 1);
                        byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
                        loaded = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    }
                } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    InputStream in = new URL(uri).openStream();
                    loaded = BitmapFactory.decodeStream(in);
                    in.close();
                } else if (uri.startsWith("file:///android_asset/")) {
                    // Handle explicit asset URL
                    String assetFilePath = uri.substring("file:///android_asset/".length());
                    ReactApplicationContext ctx = getReactApplicationContext();
                    InputStream in = ctx.getAssets().open(assetFilePath);
                    loaded = BitmapFactory.decodeStream(in);
                    in.close();
                } else if (uri.startsWith("asset://")) {
                    // Custom asset URI format
                    String assetFilePath = uri.substring("asset://".length());
                    // AssetManager paths are relative to the assets root, so a leading slash is
                    // removed.
                    if (assetFilePath.startsWith("/")) {
                        assetFilePath = assetFilePath.substring(1);
                    }
                    loaded = loadFromAssetManager(assetFilePath);
                    
                    // If still not found, try drawable resources
                    if (loaded == null && assetFilePath.contains("drawable")) {
                        loaded = loadFromDrawableResource(assetFilePath);
                    }
                } else if (uri.startsWith("file://")) {
                    // Handle file:// URI
                    loaded = BitmapFactory.decodeFile(uri.substring(7));
                } else if (uri.contains("drawable")) {
                    // Try to load as drawable resource
                    loaded = loadFromDrawableResource(uri);
                } else {
                    // Try as absolute file path
                    loaded = BitmapFactory.decodeFile(uri);
                }

                // 2. Try the RN asset path as fallback
                if (loaded == null && assetPath != null && !assetPath.isEmpty()) {
                    loaded = loadFromAssetManager(assetPath);
                }

                // 3. Last resort: try common asset locations
                if (loaded == null) {
                    loaded = loadFromAssetsFallback(uri);
                }

                if (loaded != null) {
                    // Scale down large images (beyond 1280x720) on background thread → avoids per-frame allocation
                    if (loaded.getWidth() > 1280 || loaded.getHeight() > 720) {
                        float scale = Math.min(1280f / loaded.getWidth(),
                                               720f / loaded.getHeight());
                        Bitmap scaled = Bitmap.createScaledBitmap(loaded,
                                (int) (loaded.getWidth() * scale),
                                (int) (loaded.getHeight() * scale),
                                true);
                        loaded.recycle();
                        loaded = scaled;
                    }
                    // The old image is recycled under the same lock the renderer takes, so a frame
                    // never draws a recycled bitmap.
                    synchronized (this) {
                        // Recycle old image before replacing to avoid native memory leak
                        if (backgroundImage != null && !backgroundImage.isRecycled()) {
                            backgroundImage.recycle();
                        }
                        backgroundImage = loaded;
                    }
                    Timber.d("%s: Background image loaded successfully", TAG);
                    if (callback != null) callback.onComplete(true);
                } else {
                    Timber.w("%s: Failed to decode background image from %s", TAG, uri);
                    sendErrorEvent("Failed to decode background image");
                    if (callback != null) callback.onComplete(false);
                }
            } catch (Exception e) {
                Timber.e(e, "%s: Failed to load background image from %s", TAG, uri);
                sendErrorEvent("Failed to load background image");
                if (callback != null) callback.onComplete(false);
            }
        }).start();
    }

    /**
     * Load image from assets using the Android AssetManager.
     * @param assetPath Path relative to assets folder (e.g., "drawable-xxhdpi/image.jpg")
     * @return Bitmap or null if not found
     */
    @Nullable
    private Bitmap loadFromAssetManager(String assetPath) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            InputStream in = ctx.getAssets().open(assetPath);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            return bmp;
        } catch (Exception e) {
            Timber.d("%s: Could not load from assets: %s", TAG, assetPath);
            return null;
        }
    }

    /**
     * Load image from Android drawable resources by name.
     * Handles paths like "drawable/image.jpg" or just resource names
     * @param path Path or resource name (e.g., "drawable/image.jpg")
     * @return Bitmap or null if not found
     */
    @Nullable
    private Bitmap loadFromDrawableResource(String path) {
        try {
            // Extract resource name from path (remove extension)
            String resourceName = path;
            int slashIdx = resourceName.lastIndexOf('/');
            if (slashIdx >= 0) {
                resourceName = resourceName.substring(slashIdx + 1);
            }
            // Remove extension
            int dotIdx = resourceName.lastIndexOf('.');
            if (dotIdx >= 0) {
                resourceName = resourceName.substring(0, dotIdx);
            }
            
            ReactApplicationContext ctx = getReactApplicationContext();
            int resId = ctx.getResources().getIdentifier(resourceName, "drawable", ctx.getPackageName());
            
            // getIdentifier returns 0 when no resource with that name exists.
            if (resId != 0) {
                return BitmapFactory.decodeResource(ctx.getResources(), resId);
            }
            return null;
        } catch (Exception e) {
            Timber.d("%s: Could not load from drawable resources: %s", TAG, path);
            return null;
        }
    }

    /**
     * Fallback method to try common asset locations based on URI.
     * Useful when the exact asset path isn't available.
     * @param uri The original image URI
     * @return Bitmap or null
     */
    @Nullable
    private Bitmap loadFromAssetsFallback(String uri) {
        // Extract just the filename from URI
        String filename = uri;
        int lastSlash = filename.lastIndexOf('/');
        if (lastSlash >= 0) {
            filename = filename.substring(lastSlash + 1);
        }
        // Remove query parameters
        int queryIdx = filename.indexOf('?');
        if (queryIdx >= 0) {
            filename = filename.substring(0, queryIdx);
        }
        
        // Try common asset subdirectories
        String[] pathsToTry = {
            "images/virtual-background/" + filename,
            filename,
            "virtual-background/" + filename
        };
        
        ReactApplicationContext ctx = getReactApplicationContext();
        for (String path : pathsToTry) {
            try {
                InputStream in = ctx.getAssets().open(path);
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                if (bmp != null) {
                    Timber.d("%s: Loaded image from fallback path: %s", TAG, path);
                    return bmp;
                }
            } catch (Exception ignored) {
                // Continue to next path
            }
        }
        
        // Try loading from drawable resources
        String resName = filename;
        int dotIdx = resName.lastIndexOf('.');
        if (dotIdx >= 0) {
            resName = resName.substring(0, dotIdx);
        }
        // Convert filename to resource name (replace dashes with underscores)
        resName = resName.replace('-', '_');
        
        try {
            int resId = ctx.getResources().getIdentifier(resName, "drawable", ctx.getPackageName());
            if (resId != 0) {
                Timber.d("%s: Loaded image from drawable resource: %s", TAG, resName);
                return BitmapFactory.decodeResource(ctx.getResources(), resId);
            }
        } catch (Exception ignored) {}
        
        return null;
    }

    /**
     * Process a single video frame. Called from WebRTC pipeline.
     */
    @Nullable
    public Bitmap processFrame(@NonNull Bitmap inputBitmap, int frameRotation) {
        // Returns null before startProcessing, after stopProcessing, or when no segmenter exists.
        if (!isProcessing || segmenter == null) {
            return null;
        }

        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();

        // ─── Run segmentation (on full-res, but throttled for performance) ────
        // By only running segmentation every Nth frame and reusing the last mask
        // for intermediate frames, ML Kit load is reduced.
        // Temporal smoothing blends masks for consistency.
        frameCount++;
        
        int maskWidth, maskHeight;
        
        // Check if we should run segmentation on this frame
        boolean runSegmentation = prevMaskConfidences == null || frameCount % SEGMENTATION_INTERVAL == 0;
        
        if (runSegmentation) {
            InputImage inputImage = InputImage.fromBitmap(inputBitmap, 0);
            
            // Synchronous segmentation (on worker thread)
            SegmentationMask mask;
            try {
                // Tasks.await blocks the calling thread until ML Kit finishes, so this must not
                // run on the main thread.
                mask = Tasks.await(segmenter.process(inputImage));
            } catch (Exception e) {
                Timber.w(e, "%s: Segmentation failed", TAG);
                // Return null if we have no previous mask to fall back on
                if (prevMaskConfidences == null) return null;
                mask = null;
            }

            if (mask != null) {
                ByteBuffer maskBuffer = mask.getBuffer();
                maskWidth = mask.getWidth();
                maskHeight = mask.getHeight();

                // Reuse pre-allocated confidences buffer to avoid per-frame allocation
                int maskSize = maskWidth * maskHeight;
                if (confidencesBuffer == null || confidencesBuffer.length != maskSize) {
                    confidencesBuffer = new float[maskSize];
                }
                for (int i = 0; i < maskSize; i++) {
                    confidencesBuffer[i] = maskBuffer.getFloat();
                }
                // Rewinds the mask buffer to position 0 after the float reads.
                maskBuffer.rewind();

                // Apply temporal smoothing to reduce flickering
                if (prevMaskConfidences != null && prevMaskConfidences.length == maskSize &&
                    prevMaskWidth == maskWidth && prevMaskHeight == maskHeight) {
                    float s = temporalSmoothing;
                    float sInv = 1.0f - s;
                    for (int i = 0; i < maskSize; i++) {
                        // Exponential moving average weighted by temporalSmoothing. With s=0.3, a
                        // pixel that was 1.0 and now reads 0.0 becomes 0.3, so a single-frame
                        // dropout fades instead of flashing.
                        confidencesBuffer[i] = s * prevMaskConfidences[i] + sInv * confidencesBuffer[i];
                    }
                }
                
                // Store for temporal smoothing in next frame (reuse array)
                if (prevMaskConfidences == null || prevMaskConfidences.length != maskSize) {
                    prevMaskConfidences = new float[maskSize];
                }
                // After a successful run, prevMaskConfidences holds the same smoothed values as
                // confidencesBuffer. The next frame blends against the smoothed result, not the
                // raw one.
                System.arraycopy(confidencesBuffer, 0, prevMaskConfidences, 0, maskSize);
                prevMaskWidth = maskWidth;
                prevMaskHeight = maskHeight;
            }
        }
        
        // Use previous mask if segmentation wasn't run or failed
        if (prevMaskConfidences == null) {
            return null;
        }
        
        maskWidth = prevMaskWidth;
        maskHeight = prevMaskHeight;
        
        int maskSize = maskWidth * maskHeight;
        
        // ─── Build high-quality alpha mask ─────────────────────
        if (maskBitmap == null || maskBitmap.getWidth() != maskWidth || maskBitmap.getHeight() != maskHeight) {
            recycleBitmap(maskBitmap);
            maskBitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
        }
        
        // Create alpha mask without blur
        if (maskPixelsArr == null || maskPixelsArr.length != maskSize) {
            maskPixelsArr = new int[maskSize];
        }
        // Both arrays hold identical contents after a successful run, and a failed run changes
        // neither, so either choice yields the last stored mask.
        float[] conf = runSegmentation ? confidencesBuffer : prevMaskConfidences;
        for (int i = 0; i < maskSize; i++) {
            float v = conf[i];
            int a;
            // Confidences at or below 0.20 map to alpha 0 and those at or above 0.70 to alpha 255.
            // The band between is remapped to t in [0,1] and passed through smoothstep t*t*(3-2t).
            // Example: v=0.45 gives t=0.5, s=0.5, alpha 128.
            if (v <= 0.20f) {
                // Definite background - completely transparent
                a = 0;
            } else if (v >= 0.70f) {
                // Definite person - fully opaque
                a = 255;
            } else {
                // Smooth feathering with S-curve
                float t = (v - 0.20f) / 0.50f;
                float s = t * t * (3.0f - 2.0f * t); // S-curve
                a = Math.round(s * 255);
            }
            // Only the alpha byte matters because the mask is applied with DST_IN. RGB is set to
            // white just to keep the mask bitmap visibly opaque.
            maskPixelsArr[i] = (a << 24) | 0x00FFFFFF; // WHITE with alpha
        }
        maskBitmap.setPixels(maskPixelsArr, 0, maskWidth, 0, 0, maskWidth, maskHeight);
        
        // Apply fast 2-pass box blur on mask pixels for natural edge blending
        if (maskBlurRadius > 0) {
            // The mask blur uses half the configured radius, never less than 1. A maskBlurRadius
            // of 8 gives 4, and 1 gives 1. At 0 the mask keeps its hard smoothstep edge.
            applyBoxBlurToMask(maskBitmap, maskPixelsArr, maskWidth, maskHeight, Math.max(1, maskBlurRadius / 2));
        }

        // Scale mask to input bitmap dimensions if needed
        if (scaledMaskBitmap == null || scaledMaskBitmap.getWidth() != width || scaledMaskBitmap.getHeight() != height) {
            recycleBitmap(scaledMaskBitmap);
            scaledMaskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            scaledMaskCanvas = new Canvas(scaledMaskBitmap);
        }
        scaledMaskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Matrix maskScale = new Matrix();
        // The raw-size mask can differ from the frame size, so it is stretched per axis. A 256x256
        // mask on a 640x480 frame scales by 2.5 and 1.875. blurPaint filters bilinearly, which
        // also softens the enlarged edges.
        maskScale.setScale((float) width / maskWidth, (float) height / maskHeight);
        scaledMaskCanvas.drawBitmap(maskBitmap, maskScale, blurPaint);

        // ─── Initialize reusable canvas ──────────────────────────
        if (resultBitmap == null || resultBitmap.getWidth() != width || resultBitmap.getHeight() != height) {
            recycleBitmap(resultBitmap);
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            resultCanvas = new Canvas(resultBitmap);
        }
        
        if (foregroundBitmap == null || foregroundBitmap.getWidth() != width || foregroundBitmap.getHeight() != height) {
            recycleBitmap(foregroundBitmap);
            foregroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            foregroundCanvas = new Canvas(foregroundBitmap);
        }
        
        resultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // ─── Draw background ─────────────────────────────────────
        if ("image".equals(backgroundType) && backgroundImage != null) {
            // The same lock guards the loader thread's recycle-and-replace, so the bitmap cannot
            // be recycled while it is being drawn.
            synchronized (this) {
                // Double-check image wasn't recycled while waiting for lock
                if (backgroundImage != null && !backgroundImage.isRecycled()) {
                    // Use Matrix scaling for rotation support
                    if (bgMatrix == null) bgMatrix = new Matrix();
                    float imgW = backgroundImage.getWidth();
                    float imgH = backgroundImage.getHeight();
                    // Math.abs folds negative angles, so -90 and 90 both count as a quarter turn.
                    int absRot = Math.abs(frameRotation) % 360;
                    // Effective image dimensions after WebRTC rotates the frame
                    float effectiveW = (absRot == 90 || absRot == 270) ? imgH : imgW;
                    float effectiveH = (absRot == 90 || absRot == 270) ? imgW : imgH;
                    // max() makes the image cover the whole frame and crops the overflow. A
                    // 1280x720 image on a 640x480 frame at rotation 0 scales by max(0.5, 0.667) =
                    // 0.667 to 853x480, so about 106 px are cropped on each side.
                    float scale = Math.max(width / effectiveW, height / effectiveH);
                    // Center original image, undo frame rotation (inverse), scale, and center to viewport
                    bgMatrix.setTranslate(-imgW / 2f, -imgH / 2f);
                    if (frameRotation != 0) {
                        bgMatrix.postRotate(-frameRotation);
                    }
                    bgMatrix.postScale(scale, scale);
                    bgMatrix.postTranslate(width / 2f, height / 2f);
                    resultCanvas.drawBitmap(backgroundImage, bgMatrix, null);
                }
            }
        } else {
            // Optimized blur: downscale with bilinear filtering for smoother results
            int smallW = Math.max(4, width / 4);
            int smallH = Math.max(4, height / 4);
            
            if (blurSmallBitmap == null || blurSmallBitmap.getWidth() != smallW || blurSmallBitmap.getHeight() != smallH) {
                recycleBitmap(blurSmallBitmap);
                blurSmallBitmap = Bitmap.createBitmap(smallW, smallH, Bitmap.Config.ARGB_8888);
                blurSmallCanvas = new Canvas(blurSmallBitmap);
            }
            blurSmallCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            
            // Downscale with bilinear filtering for better blur quality
            Matrix downscale = new Matrix();
            downscale.setScale((float) smallW / width, (float) smallH / height);
            blurSmallCanvas.drawBitmap(inputBitmap, downscale, blurPaint);
            
            // Apply additional software blur for smoother effect
            int blurRadius = Math.max(2, Math.min(blurValue / 2, smallW / 4));
            applyBoxBlurToRGB(blurSmallBitmap, smallW, smallH, blurRadius);
            
            // Upscale with bilinear filtering
            Matrix upscale = new Matrix();
            upscale.setScale((float) width / smallW, (float) height / smallH);
            resultCanvas.drawBitmap(blurSmallBitmap, upscale, blurPaint);
        }

        // ─── Composite foreground ────────────────────────────────
        foregroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        foregroundCanvas.drawBitmap(inputBitmap, 0, 0, null);
        // DST_IN keeps the frame pixels already drawn and multiplies them by the mask's alpha,
        // leaving only the person. The frame must be drawn first, and the layer must be cleared
        // beforehand because it is reused.
        foregroundCanvas.drawBitmap(scaledMaskBitmap, 0, 0, maskPaint);
        
        // The cut-out person is drawn with normal source-over onto the background already in
        // resultBitmap, so the partial alpha at the mask edges blends the two.
        resultCanvas.drawBitmap(foregroundBitmap, 0, 0, null);

        // The same resultBitmap is returned on every call and overwritten on the next one. Callers
        // must finish reading it before processing another frame.
        return resultBitmap;
    }
    
    /**
     * Fast 2-pass box blur on mask pixels. Operates on integer alpha values directly.
     */
    private void applyBoxBlurToMask(Bitmap bitmap, int[] pixels, int w, int h, int radius) {
        if (radius <= 0) return;
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[pixels.length];
        
        // Two box passes approximate a triangle-shaped falloff on the mask alpha. Integer division
        // truncates, so a blurred alpha can only round down.
        for (int pass = 0; pass < 2; pass++) {
            // Horizontal pass
            for (int y = 0; y < h; y++) {
                int rowStart = y * w;
                int sum = 0, count = 0;
                // The window starts with pixels 0..radius. count tracks the real number of
                // samples, so edge pixels average fewer values instead of treating out-of-range
                // pixels as zero. Radius 2 averages 3 pixels at x=0 and 5 in the interior.
                for (int x = 0; x <= radius && x < w; x++) {
                    sum += (pixels[rowStart + x] >>> 24);
                    count++;
                }
                for (int x = 0; x < w; x++) {
                    int a = sum / count;
                    tmp[rowStart + x] = (a << 24) | 0x00FFFFFF;
                    int addX = x + radius + 1;
                    int remX = x - radius;
                    if (addX < w) { sum += (pixels[rowStart + addX] >>> 24); count++; }
                    if (remX >= 0) { sum -= (pixels[rowStart + remX] >>> 24); count--; }
                }
            }
            // Vertical pass
            for (int x = 0; x < w; x++) {
                int sum = 0, count = 0;
                for (int y = 0; y <= radius && y < h; y++) {
                    sum += (tmp[y * w + x] >>> 24);
                    count++;
                }
                for (int y = 0; y < h; y++) {
                    int a = sum / count;
                    pixels[y * w + x] = (a << 24) | 0x00FFFFFF;
                    int addY = y + radius + 1;
                    int remY = y - radius;
                    if (addY < h) { sum += (tmp[addY * w + x] >>> 24); count++; }
                    if (remY >= 0) { sum -= (tmp[remY * w + x] >>> 24); count--; }
                }
            }
            if (pass < 1) System.arraycopy(pixels, 0, tmp, 0, pixels.length);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
    
    // blur scratch buffers
    private int[] blurPixels;
    private int[] blurTmp;
    
    /**
     * Fast software box blur for smooth background blur effect.
     * Uses 3-pass horizontal + vertical for high-quality results.
     */
    private void applyBoxBlurToRGB(Bitmap bitmap, int w, int h, int radius) {
        if (radius <= 0) return;
        
        int size = w * h;
        // Reuse pre-allocated buffers to avoid per-frame GC pressure
        if (blurPixels == null || blurPixels.length != size) {
            blurPixels = new int[size];
        }
        if (blurTmp == null || blurTmp.length != size) {
            blurTmp = new int[size];
        }
        
        bitmap.getPixels(blurPixels, 0, w, 0, 0, w, h);
        
        // 3-pass blur for higher quality
        for (int pass = 0; pass < 3; pass++) {
            // Horizontal pass
            for (int y = 0; y < h; y++) {
                int rowOff = y * w;
                int sumR = 0, sumG = 0, sumB = 0, count = 0;
                
                // Initialize window
                for (int x = 0; x <= radius && x < w; x++) {
                    int c = blurPixels[rowOff + x];
                    sumR += (c >> 16) & 0xFF;
                    sumG += (c >> 8) & 0xFF;
                    sumB += c & 0xFF;
                    count++;
                }
                
                for (int x = 0; x < w; x++) {
                    int r = sumR / count;
                    int g = sumG / count;
                    int b = sumB / count;
                    blurTmp[rowOff + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                    
                    // Slide window
                    int addX = x + radius + 1;
                    int remX = x - radius;
                    if (addX < w) {
                        int c = blurPixels[rowOff + addX];
                        sumR += (c >> 16) & 0xFF;
                        sumG += (c >> 8) & 0xFF;
                        sumB += c & 0xFF;
                        count++;
                    }
                    if (remX >= 0) {
                        int c = blurPixels[rowOff + remX];
                        sumR -= (c >> 16) & 0xFF;
                        sumG -= (c >> 8) & 0xFF;
                        sumB -= c & 0xFF;
                        count--;
                    }
                }
            }
            
            // Vertical pass
            for (int x = 0; x < w; x++) {
                int sumR = 0, sumG = 0, sumB = 0, count = 0;
                
                // Initialize window
                for (int y = 0; y <= radius && y < h; y++) {
                    int c = blurTmp[y * w + x];
                    sumR += (c >> 16) & 0xFF;
                    sumG += (c >> 8) & 0xFF;
                    sumB += c & 0xFF;
                    count++;
                }
                
                for (int y = 0; y < h; y++) {
                    int r = sumR / count;
                    int g = sumG / count;
                    int b = sumB / count;
                    blurPixels[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                    
                    int addY = y + radius + 1;
                    int remY = y - radius;
                    if (addY < h) {
                        int c = blurTmp[addY * w + x];
                        sumR += (c >> 16) & 0xFF;
                        sumG += (c >> 8) & 0xFF;
                        sumB += c & 0xFF;
                        count++;
                    }
                    if (remY >= 0) {
                        int c = blurTmp[remY * w + x];
                        sumR -= (c >> 16) & 0xFF;
                        sumG -= (c >> 8) & 0xFF;
                        sumB -= c & 0xFF;
                        count--;
                    }
                }
            }
        }
        
        bitmap.setPixels(blurPixels, 0, w, 0, 0, w, h);
    }

    // ─── WebRTC Video Frame Processing ──────────────────────────

    /**
     * Register a video frame processor with WebRTC to intercept frames.
     * Uses the 2-parameter VideoFrameProcessor.process().
     */
    private void registerVideoProcessor(@Nullable String trackId) {
        try {
            ProcessorProvider.addProcessor(
                "virtualBackground",
                () -> (frame, textureHelper) -> {
                    if (!isProcessing) return null;

                    try {
                        // Convert VideoFrame buffer to Bitmap with proper color conversion
                        VideoFrame.Buffer buffer = frame.getBuffer();
                        // Use I420 for best compatibility
                        VideoFrame.I420Buffer i420Buffer = buffer.toI420();

                        int frameWidth = i420Buffer.getWidth();
                        int frameHeight = i420Buffer.getHeight();

                        // Reuse input bitmap to reduce GC pressure
                        if (inputBitmapPool == null || 
                            inputBitmapPool.getWidth() != frameWidth || 
                            inputBitmapPool.getHeight() != frameHeight) {
                            recycleBitmap(inputBitmapPool);
                            inputBitmapPool = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                        }
                        
                        // Convert I420 YUV to ARGB bitmap using the fast path
                        yuvToBitmap(i420Buffer, inputBitmapPool);
                        // The pixels are already copied into the bitmap, so the I420 buffer from
                        // toI420() can be released before compositing.
                        i420Buffer.release();

                        // Process the frame
                        Bitmap processed = processFrame(inputBitmapPool, frame.getRotation());
                        if (processed == null) return null;

                        // Convert bitmap back to VideoFrame buffer
                        VideoFrame.Buffer outputBuffer = bitmapToVideoBuffer(processed, frame.getTimestampNs());
                        return new VideoFrame(outputBuffer, frame.getRotation(), frame.getTimestampNs());
                    } catch (Exception e) {
                        Timber.w(e, "%s: Frame processing error", TAG);
                        return null;
                    }
                }
            );
        } catch (Exception e) {
            Timber.e(e, "%s: Failed to register video processor", TAG);
            sendErrorEvent("Failed to register video frame processor");
        }
    }

    private void unregisterVideoProcessor() {
        try {
            ProcessorProvider.removeProcessor("virtualBackground");
        } catch (Exception e) {
            Timber.w(e, "%s: Failed to unregister video processor", TAG);
        }
    }

    /**
     * Convert VideoFrame.I420Buffer to ARGB Bitmap by directly writing
     * pixels to the provided bitmap (which is reused across frames).
     * Uses pre-allocated bulk arrays.
     */
    private void yuvToBitmap(VideoFrame.I420Buffer i420, Bitmap output) {
        int width = i420.getWidth();
        int height = i420.getHeight();
        int pixelCount = width * height;

        // Reuse pre-allocated pixel array
        if (argbPixels == null || argbPixels.length != pixelCount) {
            argbPixels = new int[pixelCount];
        }

        ByteBuffer yBuf = i420.getDataY();
        ByteBuffer uBuf = i420.getDataU();
        ByteBuffer vBuf = i420.getDataV();
        int yStride = i420.getStrideY();
        int uStride = i420.getStrideU();
        int vStride = i420.getStrideV();

        // Copy planes to byte arrays for faster random access (avoid ByteBuffer overhead)
        int yBufSize = yBuf.remaining();
        // These plane arrays only grow (< check), unlike the ARGB arrays, which are resized on any
        // size change. Reads use the stride offsets, so each array must hold the whole plane
        // including row padding.
        if (yPlaneArr == null || yPlaneArr.length < yBufSize) {
            yPlaneArr = new byte[yBufSize];
        }
        yBuf.position(0);
        yBuf.get(yPlaneArr, 0, yBufSize);
        yBuf.rewind();

        int uBufSize = uBuf.remaining();
        if (uPlaneArr == null || uPlaneArr.length < uBufSize) {
            uPlaneArr = new byte[uBufSize];
        }
        uBuf.position(0);
        uBuf.get(uPlaneArr, 0, uBufSize);
        uBuf.rewind();

        int vBufSize = vBuf.remaining();
        if (vPlaneArr == null || vPlaneArr.length < vBufSize) {
            vPlaneArr = new byte[vBufSize];
        }
        vBuf.position(0);
        vBuf.get(vPlaneArr, 0, vBufSize);
        vBuf.rewind();

        // YUV → ARGB conversion using integer arithmetic
        for (int row = 0; row < height; row++) {
            int yRowOff = row * yStride;
            // In I420 each chroma sample covers a 2x2 block, so rows 2k and 2k+1 (and columns
            // likewise) share the same U/V index.
            int uvRow = row >> 1; // row / 2
            int uRowOff = uvRow * uStride;
            int vRowOff = uvRow * vStride;
            int pixelOff = row * width;

            for (int col = 0; col < width; col++) {
                // Luma is limited range, so 16 is black. Chroma is centered on 128.
                int y = (yPlaneArr[yRowOff + col] & 0xFF) - 16;
                int uvCol = col >> 1; // col / 2
                int u = (uPlaneArr[uRowOff + uvCol] & 0xFF) - 128;
                int v = (vPlaneArr[vRowOff + uvCol] & 0xFF) - 128;

                // Fixed-point arithmetic (<<8 scaling, avoids float→int conversions)
                int c298 = 298 * y;
                // Limited-range BT.601 YUV to RGB in 8.8 fixed point: each coefficient is the
                // float factor times 256, and +128 rounds before the shift. Worked example: Y=235,
                // U=V=128 gives y=219, 298*219+128=65390, >>8 = 255 for all three channels.
                int r = (c298 + 409 * v + 128) >> 8;
                int g = (c298 - 100 * u - 208 * v + 128) >> 8;
                int b = (c298 + 516 * u + 128) >> 8;

                // Clamp to [0, 255]
                if (r < 0) r = 0; else if (r > 255) r = 255;
                if (g < 0) g = 0; else if (g > 255) g = 255;
                if (b < 0) b = 0; else if (b > 255) b = 255;

                argbPixels[pixelOff + col] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }

        // Write all pixels at once — much faster than per-pixel setPixel()
        output.setPixels(argbPixels, 0, width, 0, 0, width, height);
    }

    /**
     * Convert ARGB Bitmap to VideoFrame I420Buffer.
     * Uses a pre-allocated bulk pixel array.
     * Reuses ByteBuffer pool to avoid per-frame direct buffer allocation.
     */
    private VideoFrame.Buffer bitmapToVideoBuffer(Bitmap bitmap, long timestampNs) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int pixelCount = width * height;

        // Reuse pre-allocated output pixel array
        if (outArgbPixels == null || outArgbPixels.length != pixelCount) {
            outArgbPixels = new int[pixelCount];
        }
        bitmap.getPixels(outArgbPixels, 0, width, 0, 0, width, height);

        // Compute I420 plane sizes
        // Reuse pooled ByteBuffers when sizes match to avoid per-frame direct buffer allocation
        int ySize = width * height;
        // Chroma planes round up so odd sizes still get a sample for the last column and row. For
        // width 641, uvWidth is 321, and even columns 0..640 also number 321, so exactly uvSize
        // bytes are written to each chroma buffer.
        int uvWidth = (width + 1) / 2;
        int uvHeight = (height + 1) / 2;
        int uvSize = uvWidth * uvHeight;

        ByteBuffer[] yuv = yuvBufferPool.poll();
        // A pooled set is reused only if its capacities match the current frame; otherwise it is
        // dropped and a new set is allocated. U and V are always allocated together at the same
        // size, so checking yuv[1] covers yuv[2].
        if (yuv == null || yuv[0].capacity() != ySize || yuv[1].capacity() != uvSize) {
            yuv = new ByteBuffer[]{
                ByteBuffer.allocateDirect(ySize),
                ByteBuffer.allocateDirect(uvSize),
                ByteBuffer.allocateDirect(uvSize)
            };
        }
        // clear() resets position and limit so the put() calls below overwrite from index 0.
        yuv[0].clear();
        yuv[1].clear();
        yuv[2].clear();

        ByteBuffer yBuf = yuv[0];
        ByteBuffer uBuf = yuv[1];
        ByteBuffer vBuf = yuv[2];

        // ARGB → YUV conversion using integer arithmetic
        for (int row = 0; row < height; row++) {
            int rowOffset = row * width;
            boolean uvRow = (row % 2 == 0);

            for (int col = 0; col < width; col++) {
                int argb = outArgbPixels[rowOffset + col];
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;

                // Integer-scaled BT.601
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yBuf.put((byte) clamp(y, 0, 255));

                // Subsample U/V (2x2)
                if (uvRow && col % 2 == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    uBuf.put((byte) clamp(u, 0, 255));
                    vBuf.put((byte) clamp(v, 0, 255));
                }
            }
        }
        // flip() sets limit to the bytes written and position to 0, which is what the wrapped I420
        // buffer reads.
        yBuf.flip();
        uBuf.flip();
        vBuf.flip();

        // Return ByteBuffers to pool when the buffer is released
        ByteBuffer[] poolReturn = yuv;
        // The planes are tightly packed, so the Y stride is width and the U/V stride is uvWidth.
        // The release callback puts this buffer set back in the pool once the frame's last
        // reference is released, so the buffers must not be touched after this method returns.
        return JavaI420Buffer.wrap(width, height, yBuf, width, uBuf, uvWidth, vBuf, uvWidth, () -> {
            yuvBufferPool.offer(poolReturn);
        });
    }

    private static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }

    /**
     * Send error event to JS via DeviceEventEmitter.
     */
    private void sendErrorEvent(String message) {
        // The map is built outside the try block, so only the emitter lookup and emit are guarded.
        WritableMap params = Arguments.createMap();
        params.putString("message", message);
        try {
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter = 
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
            emitter.emit("VirtualBackgroundError", params);
        } catch (Exception e) {
            Timber.w(e, "%s: Failed to send error event to JS", TAG);
        }
    }

    // ─── Callback Interface ─────────────────────────────────────

    /**
     * Callback for async image load completion.
     */
    private interface ImageLoadCallback {
        void onComplete(boolean success);
    }
}
