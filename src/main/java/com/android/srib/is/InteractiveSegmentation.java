/*
 * Turns a photo and a list of clicks into a black-and-white mask with a TensorFlow Lite model. The
 * constructor loads the model from app assets, and init copies the photo and creates the mask
 * bitmap. init must run before reset or validateEngine, which read those bitmaps. passClicks
 * replaces the stored clicks, and validateEngine then preprocesses them with the photo, runs the
 * model and thresholds its output. It then scales the mask to the photo's size and passes it to
 * the listener.
 */
package com.android.srib.is;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

public class InteractiveSegmentation {
    public static final int INPUT_HEIGHT = 400;
    public static final int INPUT_WIDTH = 400;
    public static final int MODEL_INPUT_WIDTH = 400;
    public static final int MODEL_INPUT_HEIGHT = 400;
    private static final String TAG = "InteractiveSegmentation";
    private static final String HRNET18_MODEl = "model.tflite";
    private Context mContext;
    private SegmentationHelper.InteractiveSegListener mListener;
    private Interpreter mInterpreter;
    private Bitmap mInputBitmap;
    private ArrayList<Click> mClicks;
    private ZoomTransform mTransform;
    private Bitmap mOutputMask;
    private boolean mValidating = false;

    public InteractiveSegmentation(Context context, SegmentationHelper.InteractiveSegListener listener) {
        mClicks = new ArrayList();
        mContext = context;
        mListener = listener;
        Log.d(TAG, "Interactive Segmentation Model Loading Starts");
        /* Initialising model interpreters */
        try {
            // The shape logs sit inside the try; if the asset cannot be read, the IOException is
            // only printed and mInterpreter stays null.
            mInterpreter = new Interpreter(loadModel(HRNET18_MODEl), new Interpreter.Options().setNumThreads(8));
            // The model is logged with two input tensors and one output tensor, matching the two
            // inputs and the single output index 0 used in validateEngine.
            Log.d(TAG, "INPUT 0: " + Arrays.toString(mInterpreter.getInputTensor(0).shape()));
            Log.i(TAG, "INPUT 1: " + Arrays.toString(mInterpreter.getInputTensor(1).shape()));
            Log.i(TAG, "OUTPUT 0: " + Arrays.toString(mInterpreter.getOutputTensor(0).shape()));

        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Interactive Segmentation Model Loading Ends");

        mTransform = new ZoomTransform();
    }

    public void init(Bitmap photo) {
        // Copies into a separate mutable ARGB_8888 bitmap, so the caller's photo is never modified
        // here.
        mInputBitmap = photo.copy(Bitmap.Config.ARGB_8888, true);
        // This 400x400 placeholder lasts only until validateEngine replaces it with a mask at the
        // photo's size.
        mOutputMask = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        reset();
        Log.d(TAG, "Master mask init.");
    }

    public void reset() {
        // Black means background, the same colour validateEngine gives pixels below the threshold.
        mOutputMask.eraseColor(Color.BLACK);
    }

    /**
     * Sizes the buffer from available() and fills it with a single read. The direct buffer uses
     * native byte order and is rewound to position 0, so the interpreter reads the model from its
     * start.
     */
    private ByteBuffer loadModel(String model_filename) throws IOException {
        Log.d(TAG, "Model filename = " + model_filename);
        Log.d(TAG, "Assets path = " + mContext.getAssets().toString());
        AssetManager assetManager = mContext.getAssets();
        InputStream inputStream = assetManager.open(model_filename);
        try {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);
            byteBuffer.order(ByteOrder.nativeOrder()).put(buffer);
            byteBuffer.position(0);
            return byteBuffer;
        } finally {
            inputStream.close();
        }
    }

    public void onDestroy() {
        mInterpreter.close();
    }

    public void validateEngine() {
        Log.d(TAG, "Validating Engine");
        mValidating = true;

        long start_time = SystemClock.uptimeMillis();
        int nclicks = mClicks.size();

        Log.d(TAG, "Num clicks are " + nclicks);

        Click[] points = new Click[nclicks];
        mClicks.toArray(points);
        for (int i = 0; i < nclicks; i++) {
            Log.i(TAG, "click at " + points[i]);
        }
        // Wraps the clicks as a batch of one, giving shape [1][nclicks].
        Click[][] click_arr = new Click[][]{points};
        Log.d(TAG, "Starting Preprocess " + mContext + " " + nclicks);
        // Slots 0 and 1 hold the image and points tensors. mTransform is passed here and later
        // inverted on the output with the same object.
        Object[] input_arr = Preprocess.preprocess(click_arr, mTransform, mInputBitmap, mContext);
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.clear();
        float[][][][] image_np = (float[][][][]) input_arr[0];
        float[][][][] points_np = (float[][][][]) input_arr[1];
        // Receives the model output for index 0 as a [1][400][400][1] float array.
        float[][][][] labelsNP = new float[1][MODEL_INPUT_HEIGHT][MODEL_INPUT_WIDTH][1];
        outputMap.put(0, labelsNP);

        Log.d(TAG, "PREPROCESS TIME : " + (SystemClock.uptimeMillis() - start_time) + " ms");

        start_time = SystemClock.uptimeMillis();
        Log.d(TAG, "Running on second model");
        Object[] inputs = {image_np, points_np};
        mInterpreter.runForMultipleInputsOutputs(inputs, outputMap);
        Log.d(TAG, "VALIDATE ENGINE TIME : " + (SystemClock.uptimeMillis() - start_time) + " ms");
        Log.d(TAG, "INPUT DIMENS : " + MODEL_INPUT_HEIGHT + " " + MODEL_INPUT_WIDTH);
        int[] segResult = new int[MODEL_INPUT_WIDTH * MODEL_INPUT_HEIGHT];
        // Applies the sigmoid in place to turn raw outputs into values in 0..1; for example, 0
        // becomes 0.5 and 2 becomes about 0.88.
        for (int i = 0; i < MODEL_INPUT_HEIGHT; i++) {
            for (int j = 0; j < MODEL_INPUT_WIDTH; j++) {
                labelsNP[0][i][j][0] = getSigmoid(labelsNP[0][i][j][0]);
            }
        }
        // Runs after the sigmoid and before thresholding, so the transform works on probabilities,
        // in place.
        mTransform.inverseTransform(labelsNP, mContext);

        for (int i = 0; i < MODEL_INPUT_HEIGHT; i++) {
            for (int j = 0; j < MODEL_INPUT_WIDTH; j++) {
                // Exactly 0.5 counts as white, so any raw output of 0 or more ends up as
                // foreground.
                if (labelsNP[0][i][j][0] < 0.5) {
                    segResult[i * MODEL_INPUT_WIDTH + j] = Color.BLACK;
                } else {
                    segResult[i * MODEL_INPUT_WIDTH + j] = Color.WHITE;
                }
            }
        }

        // Pixels are row-major: row i, column j sits at index i * 400 + j.
        Bitmap nbitmap = Bitmap.createBitmap(segResult, MODEL_INPUT_WIDTH, MODEL_INPUT_HEIGHT, Bitmap.Config.ARGB_8888);
        // Filtered scaling interpolates between pixels, so the returned mask can contain grey
        // values along edges.
        mOutputMask = Bitmap.createScaledBitmap(nbitmap, mInputBitmap.getWidth(), mInputBitmap.getHeight(), true);
        Log.d(TAG, "Mask Result updated");
        mListener.onMaskResult(mOutputMask);

        mValidating = false;
    }

    private float getSigmoid(float input) {
        double output;
        // Computes 1 / (1 + e^-input), with e first narrowed to float.
        output = 1 / (1 + Math.pow((float) Math.E, -input));
        return (float) output;
    }

    /**
     * Clears earlier clicks, marks every click as positive and uses its list position as the
     * index. Each point's y is stored before x; for example, Point(50, 20) becomes coords {20,
     * 50}.
     */
    public void passClicks(ArrayList<Point> pointsLabel) {
        Log.d(TAG, "Sending clicks to segmentation modeule.");
        mClicks.clear();
        for (int i = 0; i < pointsLabel.size(); i++) {
            float[] coords = new float[2];
            coords[0] = pointsLabel.get(i).y;
            coords[1] = pointsLabel.get(i).x;
            Click click = new Click(coords, true, i);
            Log.d(TAG, "Click point = " + click.toString());
            mClicks.add(click);
        }
    }
}
