/*
 * Runs captured YUV frames through a node chain right away, one request at a time. The chain is
 * configured from the first frame of each sequence, and the actual processing is handed to the
 * base class. Callers can detect a frame that arrives without a started sequence. After an error,
 * callers can tear down the mode's chain and end the sequence.
 */
package com.samsung.android.camera.core2.processor;

import android.content.Context;
import android.graphics.ImageFormat;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.container.DynamicShotInfo;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.processor.nodeContoller.IppNodeController;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.MemoryUtils;

public class ImmediateProcessor extends ProcessorBase {
    public ImmediateProcessor(CamCapability camCapability, Context context) {
        super(new IppNodeController(context));
        int memoryLevel = MemoryUtils.getDeviceMemoryLevel();
        CLog.i(CLog.PERFORMANCE_TAG, "ImmediateProcessor - DeviceMemoryLevel : " + memoryLevel);

        // The chain is created once here for YUV_420_888 input. Per-request settings are applied
        // later by configureNodeChain inside process.
        mNodeController.createNodeChain(null, ImageFormat.YUV_420_888, null, camCapability);
    }

    public synchronized ProcessResult<ImageBuffer> process(ProcessRequest<ImageBuffer> request) {
        NodeChain.Key key = mNodeController.getNodeChainKey(request.getMode());
        if (request.getUsage() != ProcessRequest.Usage.ERROR) {
            // Only the first frame of a sequence (count 1) configures the chain. Frames 2..N reuse
            // that setup, and ERROR requests skip configuration entirely.
            if (request.getCurrentProcessCount() == 1) {
                mNodeController.configureNodeChain(key, request.getResultFormat(),
                        request.getData().getImageInfo(), request.getCamCapability(), request.getExtraBundle());
            }
        }
        CLog.i(CLog.PERFORMANCE_TAG,
                "Capture - ImmediateProcessor Process(sequenceId %d, processCount %d/%d, mode %s) : Start[%d]",
                request.getSequenceId(),
                request.getCurrentProcessCount(), request.getTotalProcessCount(),
                DynamicShotInfo.DynamicShotMode.getDsModeName(request.getMode()), System.currentTimeMillis());
        ProcessResult<ImageBuffer> result = super.process(key, request, ImageBuffer.class);
        CLog.i(CLog.PERFORMANCE_TAG, "Capture - ImmediateProcessor Process : End[%d]", System.currentTimeMillis());
        return result;
    }

    public synchronized boolean isInvalidSequence(int currentProcessCount) {
        // True when no sequence is active (id -1) but the frame is not the first of one: id -1
        // with count 3 gives true, and id -1 with count 1 gives false.
        return (getCurrentSequenceId() == -1) && (currentProcessCount != 1);
    }

    public synchronized void resetErrorSequence(ProcessRequest<ImageBuffer> request) {
        CLog.i(CLog.PERFORMANCE_TAG, "resetErrorSequence - mode, : " + request.getMode() + ", id :" + request.getSequenceId());
        mNodeController.deinitialize(mNodeController.getNodeChainKey(request.getMode()));
        endSequence();
    }
}
