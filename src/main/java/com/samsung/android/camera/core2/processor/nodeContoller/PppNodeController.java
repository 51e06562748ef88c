/*
 * Builds node chains lazily and caches them in mNodeChainMap by key. The encoder chain is built
 * once and shared: each processing chain connects its output to it, and the single-shot key points
 * at that same object. configureNodeChain looks chains up and never creates them, so
 * createNodeChain must run first for the encoder chain to exist. Configuring compares the input
 * format with the result format to switch the JPEG node on or off. Drafts use their own encoder
 * chain instance, so configuring a draft never changes the shared encoder.
 */
package com.samsung.android.camera.core2.processor.nodeContoller;

import android.content.Context;
import android.graphics.ImageFormat;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Objects;

import static com.samsung.android.camera.core2.node.Node.PORT_TYPE_PICTURE;

/**
 * Node chains of the post processor (PPP). A sequence runs through the processing chain of its
 * dynamic shot mode, and then through the encoder chain, which turns the result into a JPEG. The
 * single-shot mode has no processing of its own: its key maps to the encoder chain itself. Drafts
 * are encoded by a separate chain (NODE_CHAIN_KEY_DRAFT_JPEG).
 */
public class PppNodeController extends NodeController {
    public PppNodeController(Context context) {
        super(context);
    }

    /**
     * @param resultFormat the image format of the result (callers pass the request's result format)
     */
    @Override
    public void createNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
                                int resultFormat, ImageInfo imageInfo, CamCapability cc) {
        CLog.i(CLog.PERFORMANCE_TAG, "PppNodeController - createNodeChain E : " + nodeChainKey.getId());

        // The encoder chain is built on the first call only; every later key reuses it.
        if (!containNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ENCODER)) {
            registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ENCODER, createEncoderNodeChain(NODE_CHAIN_KEY_ENCODER));
        }
        NodeChain<ImageBuffer, ImageBuffer> encoderNodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ENCODER);

        // Keys are compared by identity. The single key is registered on every call with no
        // contains check, and its value is always the shared encoder chain, so it has nothing of
        // its own to connect.
        if (nodeChainKey == NODE_CHAIN_KEY_SINGLE) {
            registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SINGLE, encoderNodeChain);
        } else if (!containNodeChain(mNodeChainMap, nodeChainKey)) {
            // requireNonNull throws NullPointerException when no factory is registered for this
            // key, instead of storing a null chain; the factory builds the chain from cc.
            NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                    Objects.requireNonNull(mCreateNodeChainMap.get(nodeChainKey)).apply(cc);
            registerNodeChain(mNodeChainMap, nodeChainKey, nodeChain);
            // Connecting sends the processing chain's output into the shared encoder, so a
            // processed result is encoded whenever encoding is enabled.
            nodeChain.connectNodeChain(encoderNodeChain);
        }

        CLog.i(CLog.PERFORMANCE_TAG, "PppNodeController - createNodeChain X");
    }

    @Override
    public void configureNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
                                   int resultFormat, ImageInfo imageInfo, CamCapability cc,
                                   ExtraBundle extraBundle) {
        CLog.i(CLog.PERFORMANCE_TAG, "PppNodeController - configureNodeChain E : " + nodeChainKey.getId());

        NodeChain<ImageBuffer, ImageBuffer> nodeChain = getNodeChain(mNodeChainMap, nodeChainKey);
        // The single key is skipped because its chain is the encoder, which
        // configureEncoderNodeChain initializes only when encoding is needed. A processing chain
        // is initialized once; later calls leave it as it is.
        if (nodeChain != null && nodeChainKey != NODE_CHAIN_KEY_SINGLE && !nodeChain.isInitialized()) {
            nodeChain.initialize(true, false);
        }
        // The encoder is configured for every key, processing keys included, because their output
        // passes through it.
        configureEncoderNodeChain(getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ENCODER), resultFormat, imageInfo, cc);

        CLog.i(CLog.PERFORMANCE_TAG, "PppNodeController - configureNodeChain X");
    }

    @Override
    public void createDraftJpegProcessingNodeChain(CamCapability cc) {
        // Only the first call builds the draft chain; a repeated call keeps the existing one.
        if (!containNodeChain(mNodeChainMap, NODE_CHAIN_KEY_DRAFT_JPEG)) {
            registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_DRAFT_JPEG, createEncoderNodeChain(NODE_CHAIN_KEY_DRAFT_JPEG));
        }
    }

    @Override
    public boolean configureDraftJpegProcessingNodeChain(ImageInfo imageInfo, CamCapability cc, ExtraBundle extraBundle) {
        NodeChain<ImageBuffer, ImageBuffer> nodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_DRAFT_JPEG);
        // false tells the caller the draft chain was never created.
        if (nodeChain == null) {
            return false;
        }
        // Drafts always target JPEG, so a JPEG input skips encoding and any other format is
        // compressed.
        configureEncoderNodeChain(nodeChain, ImageFormat.JPEG, imageInfo, cc);
        return true;
    }

    private NodeChain<ImageBuffer, ImageBuffer> createEncoderNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> key) {
        NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(key);
        // The chain holds one node: the JPEG node from NodeFactory, on the picture port, reporting
        // to mJpegNodeCallback.
        nodeChain.addNode(NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback), JpegNodeBase.class, PORT_TYPE_PICTURE);
        return nodeChain;
    }

    /**
     * Input that is already in the result format passes the encoder chain unchanged.
     */
    private void configureEncoderNodeChain(NodeChain<ImageBuffer, ImageBuffer> encoderNodeChain, int resultFormat,
                                           ImageInfo imageInfo, CamCapability cc) {
        // Example: a YUV_420_888 input with a JPEG result gives true, so the chain is enabled; a
        // JPEG input with a JPEG result gives false, so the chain is disabled.
        boolean needEncode = imageInfo.getFormat() != resultFormat;
        encoderNodeChain.enableNodeChain(needEncode);
        if (needEncode) {
            // Initialization waits until encoding is first needed, so a chain that only passes
            // data through never initializes its JPEG node.
            if (!encoderNodeChain.isInitialized()) {
                encoderNodeChain.initialize(true, false);
            }
            // A new compress configuration is built from cc and imageInfo on each call, so a size
            // or format change between requests takes effect.
            encoderNodeChain.getNode(JpegNodeBase.class)
                    .setCompressConfiguration(new JpegNodeBase.CompressConfiguration(cc, imageInfo));
        }
    }
}
