/*
 * Holds shared helpers for camera makers. One is an executor that copies each camera frame into a
 * single reused NV21 buffer and runs a node chain on it on one worker thread. The other is an enum
 * of device session states with checks that enforce allowed transitions. A frame reaches the chain
 * only if the executor is activated, at least one node reports needProcess, and the previous chain
 * run has finished. On release, the worker pool is shut down first, then the buffer is freed, and
 * then the chain is released.
 */
package com.samsung.android.camera.core2.maker;

import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ExecutorServiceEx;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MakerUtils {

    /**
     * Subclasses turn the caller's input into the chain's process data inside execute. The base
     * only holds the chain and forwards release to it.
     */
    public abstract static class NodeChainExecutorBase<InputData_T, ProcessData_T, OutputData_T> {
        protected final NodeChain<ProcessData_T, OutputData_T> mNodeChain;

        public NodeChainExecutorBase(NodeChain<ProcessData_T, OutputData_T> nodeChain) {
            mNodeChain = nodeChain;
        }

        public void release() {
            mNodeChain.release();
        }

        public abstract OutputData_T execute(InputData_T data, ExtraBundle bundle);
    }

    public static class BackgroundNodeChainExecutor extends NodeChainExecutorBase<Image, ImageBuffer, Void> {
        private static final CLog.Tag TAG = new CLog.Tag(BackgroundNodeChainExecutor.class.getSimpleName());
        private final ExecutorServiceEx mThreadPool;
        private final Size mImageSize;
        /**
         * Holds one core interface per node, looked up once in the constructor using the port type
         * of the chain's key. checkAvailableNode polls this list on every frame.
         */
        private final List<Node.CoreInterface<ImageBuffer>> mNodeCoreInterfaceList = new ArrayList<>();
        /**
         * Allocated on the first accepted frame and reused for all later frames. The worker task
         * reads this same buffer, so it is rewritten only after the previous future is done.
         */
        private ImageBuffer mImageBuffer;
        /**
         * Holds the future of the most recently submitted task. A pending future makes execute
         * drop incoming frames.
         */
        private Future<?> mFuture;
        private boolean mIsActivated = true;

        public BackgroundNodeChainExecutor(NodeChain<ImageBuffer, Void> nodeChain, Size imageSize) {
            super(nodeChain);

            // A single-thread executor, so at most one chain run is in progress at any time.
            mThreadPool = new ExecutorServiceEx(Executors.newSingleThreadExecutor());
            mImageSize = imageSize;

            Node.PortType<ImageBuffer> portType = nodeChain.getKey().getPortType();
            for (Node portOfNodeList : nodeChain.getNodeList()) {
                mNodeCoreInterfaceList.add(portOfNodeList.getCoreInterface(portType));
            }
        }

        @Override
        public synchronized Void execute(Image data, ExtraBundle bundle) {
            if (!isActivated() || !checkAvailableNode()) {
                return null;
            }

            // skip this frame while the previous task is still running
            if (mFuture != null && !mFuture.isDone()) {
                return null;
            }

            try {
                // After release has shut the pool down, frames are ignored instead of being
                // submitted.
                if (mThreadPool.isShutdown()) {
                    return null;
                }

                if (mImageBuffer == null) {
                    // Capacity comes from the size given to the constructor, not from the frame. A
                    // later frame larger than that size does not grow the buffer.
                    mImageBuffer = ImageBuffer.allocate(ImageUtils.getNV21BufferSize(mImageSize), new ImageInfo(data, null));
                }
                // Rewinding before every copy makes each frame start at the buffer's beginning and
                // not after the previous frame's data.
                mImageBuffer.rewind();

                // Frames already in packed layout are copied as they are. Any other stride layout
                // is converted into packed NV21 in the same buffer.
                if (new ImageInfo.StrideInfo(data).isPackedFormat()) {
                    mImageBuffer.putAndUpdateImageInfo(data, null);
                } else {
                    ImageUtils.convertFlexibleYuvToPackedNV21(data, mImageBuffer);
                }

                mFuture = mThreadPool.submit(new BackgroundNodeChainTask(bundle));
            } catch (Exception e) {
                CLog.e(TAG, "execute fail - " + e);
            }
            return null;
        }

        @Override
        public void release() {
            mThreadPool.shutdownSafely(TAG, 3L);

            if (mImageBuffer != null) {
                mImageBuffer.release();
                mImageBuffer = null;
            }

            super.release();
        }

        public void setActivate(boolean activate) {
            mIsActivated = activate;
        }

        public boolean isActivated() {
            return mIsActivated;
        }

        /**
         * Returns true as soon as one node needs processing. An empty node list returns false, so
         * execute then ignores every frame.
         */
        private boolean checkAvailableNode() {
            for (Node.CoreInterface<ImageBuffer> coreInterface : mNodeCoreInterfaceList) {
                if (coreInterface.needProcess()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Runs the chain on the shared buffer with the bundle of the frame that filled it.
         */
        private class BackgroundNodeChainTask implements Runnable {
            private final ExtraBundle mBundle;

            private BackgroundNodeChainTask(ExtraBundle extraBundle) {
                mBundle = extraBundle;
            }

            @Override
            public void run() {
                try {
                    mNodeChain.process(mImageBuffer, mBundle);
                } catch (InvalidOperationException e) {
                    CLog.e(TAG, "BackgroundNodeChainTask fail - " + e);
                }
            }
        }
    }

    public enum CamDeviceSessionState {
        DISCONNECTING,
        DISCONNECTED,
        CONNECTING,
        RECONNECTING,
        CONNECTED,
        CONNECT_FAILED,
        DEVICE_CLOSED;

        /**
         * Returns this so calls can be chained. Any state other than the given one throws
         * IllegalStateException.
         */
        public CamDeviceSessionState checkState(final CamDeviceSessionState state) {
            if (this != state) {
                throw new IllegalStateException(String.format(Locale.UK, "checkState is fail - current %s state is not %s state", name(), state.name()));
            }
            return this;
        }

        /**
         * Passes only when the current state is in the list. An empty list always throws.
         */
        public CamDeviceSessionState checkState(final List<CamDeviceSessionState> states) {
            if (!states.contains(this)) {
                throw new IllegalStateException(String.format(Locale.UK, "checkState is fail - current %s state is not in %s states", name(), Arrays.deepToString(states.toArray())));
            }
            return this;
        }

        /**
         * Never returns false: it either returns true or throws. For example, CONNECTED to
         * CONNECTING throws because CONNECTED's list lacks CONNECTING.
         */
        public boolean checkTransitState(final CamDeviceSessionState newState) {
            if (!Rule.POSSIBLE_NEXT_STATES.get(this).contains(newState)) {
                throw new IllegalStateException(String.format(Locale.UK, "checkTransitState is fail - invalid state transition: current %s state -> next %s state", name(), newState.name()));
            }
            return true;
        }

        public boolean compareState(final CamDeviceSessionState state) {
            return this == state;
        }

        /**
         * The table lives in a nested class, so it is filled the first time checkTransitState
         * reads it.
         */
        private static class Rule {
            private static final Map<CamDeviceSessionState, List<CamDeviceSessionState>> POSSIBLE_NEXT_STATES = new HashMap<>();

            static {
                for (CamDeviceSessionState state : CamDeviceSessionState.values()) {
                    List<CamDeviceSessionState> nextStates = null;
                    // Every constant has a case, so no map entry is null. DISCONNECTED,
                    // CONNECT_FAILED and DEVICE_CLOSED can only move to CONNECTING.
                    switch (state) {
                        case DISCONNECTED:
                        case CONNECT_FAILED:
                        case DEVICE_CLOSED:
                            nextStates = Collections.singletonList(CONNECTING);
                            break;
                        case CONNECTING:
                        case RECONNECTING:
                            nextStates = Arrays.asList(DISCONNECTED, CONNECTED, CONNECT_FAILED, DEVICE_CLOSED);
                            break;
                        case CONNECTED:
                            // A connected session that goes to RECONNECTING returns to CONNECTED
                            // through the CONNECTING/RECONNECTING list.
                            nextStates = Arrays.asList(RECONNECTING, DISCONNECTING, DISCONNECTED, DEVICE_CLOSED);
                            break;
                        case DISCONNECTING:
                            nextStates = Arrays.asList(DISCONNECTED, DEVICE_CLOSED);
                            break;
                    }
                    POSSIBLE_NEXT_STATES.put(state, nextStates);
                }
            }
        }
    }
}
