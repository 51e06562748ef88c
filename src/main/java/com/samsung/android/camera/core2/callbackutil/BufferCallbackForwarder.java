/*
 * Relays preview and burst frames from the camera into a BufferForwarder and hands the forwarder's
 * copies on to an app-facing MakerInterface callback. Incoming frames go to forward() or notify()
 * on the attached forwarder, which copies them on worker threads and later delivers them in order
 * on its own thread. They reach the ForwardCallback that setBufferForwarder installed, which
 * rebuilds the target's arguments from the ForwardData. Until a forwarder is attached, incoming
 * frames and completion events are dropped without any log.
 */
package com.samsung.android.camera.core2.callbackutil;

import android.graphics.ImageFormat;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;

import com.samsung.android.camera.core2.CamDevice;
import com.samsung.android.camera.core2.MakerInterface;
import com.samsung.android.camera.core2.container.PictureDataInfo;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;

public abstract class BufferCallbackForwarder<Callback_T> {
    private static final CLog.Tag TAG = new CLog.Tag(BufferCallbackForwarder.class.getSimpleName());
    protected final Callback_T mTarget;
    /**
     * Null until setBufferForwarder is called; every entry point checks it, so frames arriving
     * before then are ignored rather than failing.
     */
    protected BufferForwarder mBufferForwarder = null;

    protected BufferCallbackForwarder(Callback_T target) {
        mTarget = target;
    }

    public abstract void setBufferForwarder(BufferForwarder forwarder);

    public static class PreviewBufferCallbackForwarder extends BufferCallbackForwarder<MakerInterface.PreviewCallback> {
        private PreviewBufferCallbackForwarder(MakerInterface.PreviewCallback target) {
            super(target);
        }

        /**
         * Returns null for a null target, so callers must null-check the result instead of
         * expecting an exception.
         */
        public static PreviewBufferCallbackForwarder newInstance(MakerInterface.PreviewCallback target) {
            if (target == null) {
                return null;
            }
            return new PreviewBufferCallbackForwarder(target);
        }

        /**
         * An Image path carries no capture result, so null is passed for it; the frame timestamp
         * and format come from the copied image info instead.
         */
        public void onPreviewFrame(Image buffer, CamDevice camDevice) {
            if (mBufferForwarder != null) {
                mBufferForwarder.forward(buffer, null, camDevice);
            }
        }

        public void onPreviewFrame(ImageBuffer buffer, CamDevice camDevice) {
            if (mBufferForwarder != null) {
                mBufferForwarder.forward(buffer, camDevice);
            }
        }

        @Override
        public void setBufferForwarder(BufferForwarder forwarder) {
            if (forwarder != null) {
                forwarder.setForwardCallback(new BufferForwarder.ForwardCallback() {
                    @Override
                    public void onBufferForward(BufferForwarder.ForwardData forwardData) {
                        // Runs on the forwarder's delivery thread, not the caller's, so the target
                        // sees a copied direct ByteBuffer plus size, timestamp and format taken
                        // from that copy.
                        mTarget.onPreviewFrame(forwardData.forwardBuffer, new MakerInterface.PreviewCallback.DataInfo(forwardData.size, forwardData.timestamp, forwardData.format), forwardData.camDevice);
                    }

                    @Override
                    public void onNotify(BufferForwarder.ForwardData forwardData) {
                    }
                });
            }

            mBufferForwarder = forwarder;
        }
    }

    public static class BurstPictureBufferCallbackForwarder extends BufferCallbackForwarder<MakerInterface.BurstPictureCallback> {
        private BurstPictureBufferCallbackForwarder(MakerInterface.BurstPictureCallback target) {
            super(target);
        }

        public static BurstPictureBufferCallbackForwarder newInstance(MakerInterface.BurstPictureCallback target) {
            if (target == null) {
                return null;
            }
            return new BurstPictureBufferCallbackForwarder(target);
        }

        public void onBurstPictureTaken(Image buffer, TotalCaptureResult captureResult, CamDevice camDevice) {
            if (mBufferForwarder != null) {
                mBufferForwarder.forward(buffer, captureResult, camDevice);
            }
        }

        public void onBurstPictureTaken(ImageBuffer buffer, CamDevice camDevice) {
            if (mBufferForwarder != null) {
                mBufferForwarder.forward(buffer, camDevice);
            }
        }

        public void onBurstPictureCompleted(int sequenceId) {
            if (mBufferForwarder != null) {
                mBufferForwarder.notify(sequenceId);
            }
        }

        @Override
        public void setBufferForwarder(BufferForwarder forwarder) {
            if (forwarder != null) {
                forwarder.setForwardCallback(new BufferForwarder.ForwardCallback() {
                    @Override
                    public void onBufferForward(BufferForwarder.ForwardData forwardData) {
                        // Copies in any format other than YUV_420_888 or JPEG are logged and
                        // dropped here, after the copy was already made, so the target never
                        // receives them.
                        if (forwardData.format != ImageFormat.YUV_420_888 && forwardData.format != ImageFormat.JPEG) {
                            CLog.e(TAG, "BurstPictureBufferCallbackForwarder setBufferForwarder - unsupported pictureFormat %d", forwardData.format);
                            return;
                        }
                        mTarget.onBurstPictureTaken(forwardData.forwardBuffer, new PictureDataInfo(forwardData.format, forwardData.size, forwardData.captureResult), forwardData.camDevice);
                    }

                    @Override
                    public void onNotify(BufferForwarder.ForwardData forwardData) {
                        // notify() accepts any object, so only the Integer sequence id posted by
                        // onBurstPictureCompleted is passed on; notify data is built without a
                        // device, so camDevice is null here.
                        if (forwardData.notifyObject instanceof Integer) {
                            mTarget.onBurstPictureCompleted((Integer) forwardData.notifyObject, forwardData.camDevice);
                        }
                    }
                });
            }
            // Assigned even when forwarder is null, which stops further forwarding from this
            // wrapper.
            mBufferForwarder = forwarder;
        }
    }

    public BufferForwarder getBufferForwarder() {
        return mBufferForwarder;
    }

    public Callback_T getTarget() {
        return mTarget;
    }
}
