/*
 * Builds and configures an image post-processing pipeline made of linked node chains over
 * ImageBuffer. createNodeChain first builds one linear post-processing sequence that starts at the
 * contents-detector chain. It then builds every other registered chain factory and feeds each into
 * the head of that sequence. Finally it maps the SINGLE key straight to that head.
 * configureNodeChain initializes the requested chain, then switches each post-processing node on
 * or off from capture-result metadata and maker private keys. release drops the stored head
 * reference.
 */
package com.samsung.android.camera.core2.processor.nodeContoller;

import android.content.Context;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Pair;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.SecEffectProcessorNode;
import com.samsung.android.camera.core2.node.UwDistortionCorrectionNode;
import com.samsung.android.camera.core2.node.contentsDetector.ContDetectorNodeBase;
import com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase;
import com.samsung.android.camera.core2.node.singleInFocus.samsung.SingleInFocusNodeBase;
import com.samsung.android.camera.core2.node.socialImgEnhance.SocialImgEnhanceNodeBase;
import com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase;
import com.samsung.android.camera.core2.node.udc.samsung.SecUdcNodeBase;
import com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class IppNodeController extends NodeController {
    /**
     * Head of the post-processing sequence (the contents-detector chain), set by
     * createPostProcessingNodeChain; every other chain built in createNodeChain connects its
     * output here, and it is null after release.
     */
    private NodeChain<ImageBuffer, ImageBuffer> mFirstPostProcessingNodeChain;
    /**
     * Link order of the post-processing sequence. The contents-detector key appears here but is
     * skipped in the loop, because it is registered before the loop runs.
     */
    private final List<NodeChain.Key<ImageBuffer, ImageBuffer>> mConnectPostNodeChainList = Arrays.asList(
            NODE_CHAIN_KEY_SINGLE_IN_FOCUS,
            NODE_CHAIN_KEY_SINGLE_UDC,
            NODE_CHAIN_KEY_CONT_DETECTOR,
            NODE_CHAIN_KEY_LOCAL_TM,
            NODE_CHAIN_KEY_SR_DEBLUR,
            NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION,
            NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR
    );

    public IppNodeController(Context context) {
        super(context);

        // Factory for the social image enhance chain. It holds one SocialImgEnhanceNodeBase node
        // on the picture port, built with the capability object cast to CamCapability.
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SIE, cc -> {
            NodeChain<ImageBuffer, ImageBuffer> sieNodeChain = new NodeChain<>(NODE_CHAIN_KEY_SIE);
            sieNodeChain.addNode(NodeFactory.create(SocialImgEnhanceNodeBase.class,
                    new SocialImgEnhanceNodeBase.SocialImgEnhanceParam((CamCapability) cc),
                    new SocialImgEnhanceNodeBase.NodeCallback() {
                        @Override
                        public void onError(ExtraBundle extraObj) {
                            // A node error is turned into an InvalidOperationException naming the
                            // chain id and the process sequence id; Locale.UK fixes how the
                            // numbers are formatted.
                            throw new InvalidOperationException(String.format(Locale.UK,
                                    "error occurred in socialImgEnhanceNode which is in " +
                                            "nodeChain(key id: %d) with sequence(id %d)",
                                    NODE_CHAIN_KEY_SIE.getId(), getProcessSequenceId(extraObj)));
                        }

                        // Progress reports are ignored.
                        @Override
                        public void onProgress(ExtraBundle extraObj, int progress) {
                        }
                    }), SocialImgEnhanceNodeBase.class, Node.PORT_TYPE_PICTURE);

            return sieNodeChain;
        });

        // Factory for the single-frame UDC chain, using the single-YUV-frame restoration type;
        // errors are thrown as InvalidOperationException and progress is ignored.
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SINGLE_UDC, cc -> {
            NodeChain<ImageBuffer, ImageBuffer> singleUdcNodeChain =
                    new NodeChain<>(NODE_CHAIN_KEY_SINGLE_UDC);
            singleUdcNodeChain.addNode(
                    NodeFactory.create(
                            SecUdcNodeBase.class,
                            new SecUdcNodeBase.SecUdcInitParam((CamCapability) cc,
                                    SecUdcNodeBase.RestorationType.SINGLE_YUV_FRAME_RESTORATION_TYPE_1),
                            new SecUdcNodeBase.NodeCallback() {
                                @Override
                                public void onError(ExtraBundle extraBundle) {
                                    throw new InvalidOperationException("error ocurred in UdcNode");
                                }
                                @Override
                                public void onProgress(ExtraBundle extraBundle, int progress) {
                                }
                            }),
                    SecUdcNodeBase.class, Node.PORT_TYPE_PICTURE);
            return singleUdcNodeChain;
        });
    }

    @Override
    public void createNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
                                int maxImageSize, ImageInfo imageInfo, CamCapability cc) {
        CLog.i(CLog.PERFORMANCE_TAG, "IppNodeController - createNodeChain E");

        NodeChain<ImageBuffer, ImageBuffer> nodeChain;

        // The post-processing keys must be registered before the loop below, so the loop skips
        // them and connects only the remaining chains to the head.
        createPostProcessingNodeChain(cc);

        for (Map.Entry<NodeChain.Key<ImageBuffer, ImageBuffer>,
                Function<Object, NodeChain<ImageBuffer, ImageBuffer>>> entry : mCreateNodeChainMap.entrySet()) {
            NodeChain.Key<ImageBuffer, ImageBuffer> key = entry.getKey();

            if (key != NODE_CHAIN_KEY_SINGLE && !containNodeChain(mNodeChainMap, key)) {
                // requireNonNull turns a null factory into a NullPointerException rather than a
                // later null dereference.
                nodeChain = Objects.requireNonNull(entry.getValue()).apply(cc);
                registerNodeChain(mNodeChainMap, key, nodeChain);
                // Example: the SIE chain built here outputs into the contents-detector head and
                // then runs through the whole post-processing sequence.
                nodeChain.connectNodeChain(mFirstPostProcessingNodeChain);
            }
        }

        registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SINGLE, mFirstPostProcessingNodeChain);

        CLog.i(CLog.PERFORMANCE_TAG, "IppNodeController - createNodeChain X");
    }

    private void createPostProcessingNodeChain(CamCapability cc) {

        NodeChain<ImageBuffer, ImageBuffer> nodeChain;

        // The contents-detector factory must exist; a missing one throws NullPointerException
        // before anything else is registered.
        nodeChain = Objects.requireNonNull(mCreateNodeChainMap.get(NODE_CHAIN_KEY_CONT_DETECTOR)).apply(cc);
        registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_CONT_DETECTOR, nodeChain);
        mFirstPostProcessingNodeChain = nodeChain;
        // With nothing registered beforehand, the chains end up linked as contents detector,
        // single in focus, single UDC, local TM, SR deblur, ultra lens distortion, filter effect
        // processor.
        for (NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey: mConnectPostNodeChainList) {
            // An already-registered key is neither rebuilt nor linked, and nodeChain stays
            // unchanged, so the previous chain links straight to the next newly built one.
            if (containNodeChain(mNodeChainMap, nodeChainKey)) { continue; }
            NodeChain<ImageBuffer, ImageBuffer> nextNodeChain =
                    Objects.requireNonNull(mCreateNodeChainMap.get(nodeChainKey)).apply(cc);
            registerNodeChain(mNodeChainMap, nodeChainKey, nextNodeChain);
            nodeChain.connectNodeChain(nextNodeChain);
            // Advancing the tail makes the next built chain connect after this one, giving a
            // linear order.
            nodeChain = nextNodeChain;
        }
    }

    /**
     * Activates the contents-detector node only when the capture result's dynamic-shot extra info
     * asks for it. A missing value is read as 0, and a null result deactivates the node.
     */
    private void configureContDetectorNode(TotalCaptureResult totalResult) {
        NodeChain<ImageBuffer, ImageBuffer>  nodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_CONT_DETECTOR);
        ContDetectorNodeBase contDetectorNode = nodeChain.getNode(ContDetectorNodeBase.class);

        // Returns when the chain holds no such node.
        if (contDetectorNode == null) { return; }

        if (totalResult != null &&
                PublicMetadata.getDsExtraInfoNeedContDet(
                        Optional.ofNullable(
                                SemCaptureResult.get(totalResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                                .orElse(0))) {
            try {
                // If initialize throws IllegalStateException, the method returns and leaves the
                // node's activation unchanged.
                contDetectorNode.initialize(true);
            } catch (IllegalStateException e) {
                return;
            }
        } else {
            contDetectorNode.setActivate(false);
        }
    }

    /**
     * Unlike the other configure steps, this one depends on the requested chain key rather than on
     * capture metadata: the node is initialized only for the all-in-focus key and deactivated for
     * any other key.
     */
    private void configureSingleInFocusNode(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey) {
        NodeChain<ImageBuffer, ImageBuffer>  nodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SINGLE_IN_FOCUS);
        SingleInFocusNodeBase singleInFocusNode = nodeChain.getNode(SingleInFocusNodeBase.class);
        if (singleInFocusNode == null) { return; }
        if (nodeChainKey == NODE_CHAIN_KEY_ALL_IN_FOCUS) {
            try {
                singleInFocusNode.initialize(true, true);
            } catch (IllegalStateException e) {
                return;
            }
        } else {
            singleInFocusNode.setActivate(false);
        }
    }

    /**
     * Same pattern as the contents detector, gated on the local-tone-mapping flag of the
     * dynamic-shot extra info.
     */
    private void configureLocaltmNode(TotalCaptureResult totalResult) {
        NodeChain<ImageBuffer, ImageBuffer>  nodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_LOCAL_TM);
        LocaltmNodeBase localtmNode = nodeChain.getNode(LocaltmNodeBase.class);

        if (localtmNode == null) { return; }

        if (totalResult != null &&
                PublicMetadata.getDsExtraInfoNeedLTM(
                        Optional.ofNullable(
                                SemCaptureResult.get(totalResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                                .orElse(0))) {
            try {
                localtmNode.initialize(true);
            } catch (IllegalStateException e) {
                return;
            }
        } else {
            localtmNode.setActivate(false);
        }
    }

    /**
     * Same pattern, gated on the SR deblur flag of the dynamic-shot extra info.
     */
    private void configureSrDeblurNode(TotalCaptureResult totalResult) {
        NodeChain<ImageBuffer, ImageBuffer>  nodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SR_DEBLUR);
        SrDeblurNodeBase srDeblurNode = nodeChain.getNode(SrDeblurNodeBase.class);

        if (srDeblurNode == null) { return; }

        if (totalResult != null &&
                PublicMetadata.getDsExtraInfoNeedSrDeblur(
                        Optional.ofNullable(
                                SemCaptureResult.get(totalResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                                .orElse(0))) {
            try {
                srDeblurNode.initialize(true);
            } catch (IllegalStateException e) {
                return;
            }
        } else {
            srDeblurNode.setActivate(false);
        }
    }

    /**
     * One activation decision applies to whichever distortion node class the chain holds; a null
     * capture result or any mode other than 1 deactivates it.
     */
    private void configureDistortionCorrectionNode(TotalCaptureResult totalResult) {
        // mode value 1 means lens distortion correction is on
        boolean isDcActivated = totalResult != null &&
                Objects.equals(
                        Integer.valueOf(1),
                        SemCaptureResult.get(totalResult, SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE)
                );

        try {
            // NodeFeature.ENABLE_UWDC_ARC selects which node class is looked up in the
            // ultra-lens-distortion chain; either way an absent node is left alone.
            if (NodeFeature.ENABLE_UWDC_ARC) {
                NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                        getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION);
                UwDistortionCorrectionNode newDc =
                        nodeChain.getNode(UwDistortionCorrectionNode.class);

                if (newDc != null) {
                    if (isDcActivated) { newDc.initialize(true); }
                    else { newDc.setActivate(false); }
                }
            } else {
                NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                        getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION);
                UltraLensDistortionNodeBase distortionCorrectionNode =
                        nodeChain.getNode(UltraLensDistortionNodeBase.class);

                if (distortionCorrectionNode != null) {
                    if (isDcActivated) { distortionCorrectionNode.initialize(true); }
                    else { distortionCorrectionNode.setActivate(false); }
                }
            }
        } catch (IllegalStateException e) {
            return;
        }
    }

    /**
     * Same pattern as the contents detector, gated on the single-UDC flag of the dynamic-shot
     * extra info.
     */
    private void configureSingleUdcNode(TotalCaptureResult totalResult) {
        NodeChain<ImageBuffer, ImageBuffer>  nodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SINGLE_UDC);
        SecUdcNodeBase udcNode = nodeChain.getNode(SecUdcNodeBase.class);

        if (udcNode == null) { return; }

        if (totalResult != null &&
                PublicMetadata.getDsExtraInfoSingleUdc(
                        Optional.ofNullable(
                                SemCaptureResult.get(totalResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO))
                                .orElse(0))) {
            try {
                udcNode.initialize(true);
            } catch (IllegalStateException e) {
                return;
            }
        } else {
            udcNode.setActivate(false);
        }
    }

    /**
     * Reads the filter settings from the maker private keys in the extra bundle and enables or
     * disables the whole filter-effect chain rather than a single node. With no private-key map
     * the chain is left as it was.
     */
    private void configureEffectProcessorNode(ExtraBundle extraBundle) {
        ConcurrentHashMap<MakerPrivateKey<?>, Object> privateKeys =
                extraBundle.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);

        if (privateKeys == null) { return; }

        @SuppressWarnings("unchecked") Pair<String, String> filterID =
                (Pair<String, String>) privateKeys.get(MakerPrivateKey.FILTER_ID);
        // Defaults: intensity 10 and mode 0. Mode 0 disables the chain, so a bundle with FILTER_ID
        // ("a", "b") but no FILTER_MODE entry disables it.
        int filterIntensity = Optional
                .ofNullable((Integer) privateKeys.get(MakerPrivateKey.FILTER_INTENSITY))
                .orElse(10);
        int filterMode = Optional
                .ofNullable((Integer) privateKeys.get(MakerPrivateKey.FILTER_MODE))
                .orElse(0);

        NodeChain<ImageBuffer, ImageBuffer>  nodeChain =
                getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR);


        // The chain is enabled only with a filter id whose first element is non-null and a
        // non-zero mode.
        if (filterID != null && filterID.first != null && filterMode != 0) {
            CLog.i(TAG, "IppNodeController - configureEffectProcessorNode " +
                    "EffectProcessorNode FilterID : " + filterID + ", Intensity : " +
                    filterIntensity + ", Mode " + filterMode);

            try {
                // The chain is initialized with false before the node lookup, and the node is then
                // given mode, effect and intensity before being activated.
                nodeChain.initialize(false);

                SecEffectProcessorNode effectProcessorNode =
                        nodeChain.getNode(SecEffectProcessorNode.class);

                effectProcessorNode.setEffectMode(filterMode);
                effectProcessorNode.setEffect(filterID.first, filterID.second, filterIntensity);
                effectProcessorNode.setActivate(true);

                nodeChain.enableNodeChain(true);
            } catch (IllegalStateException e) {
                // Any IllegalStateException during setup disables the chain, so a half-configured
                // effect is not run.
                nodeChain.enableNodeChain(false);
            }
        } else {
            nodeChain.enableNodeChain(false);
        }
    }

    @Override
    public void configureNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
                                   int maxImageSize, ImageInfo imageInfo, CamCapability cc,
                                   ExtraBundle extraBundle) {

        CLog.i(CLog.PERFORMANCE_TAG, "IppNodeController - configureNodeChain E : " + nodeChainKey.getId());

        // Looks up the requested chain by key.
        NodeChain<ImageBuffer, ImageBuffer>  nodeChain = getNodeChain(mNodeChainMap, nodeChainKey);

        // SINGLE is excluded because it is only an alias of the post-processing head. The per-node
        // steps below handle those nodes one by one. Initialization happens only once per chain.
        if (nodeChain != null && NODE_CHAIN_KEY_SINGLE != nodeChainKey &&
                !nodeChain.isInitialized()) {
            try {
                // An IllegalStateException is swallowed so the per-node configuration below still
                // runs.
                nodeChain.initialize(true, true);
            } catch (IllegalStateException e) {
            }
        }

        // Each step looks up its own chain by key and acts on it alone. All of them run on every
        // call, whatever key was requested, so each call resets every post-processing node's
        // state.
        configureContDetectorNode(imageInfo.getCaptureResult());
        configureSingleInFocusNode(nodeChainKey);
        configureLocaltmNode(imageInfo.getCaptureResult());
        configureSrDeblurNode(imageInfo.getCaptureResult());
        configureDistortionCorrectionNode(imageInfo.getCaptureResult());
        configureEffectProcessorNode(extraBundle);
        configureSingleUdcNode(imageInfo.getCaptureResult());

        CLog.i(CLog.PERFORMANCE_TAG, "IppNodeController - configureNodeChain X");
    }

    @Override
    public void release() {
        // The base class releases its shared state first; the head reference is then cleared so a
        // later createNodeChain sets it again.
        super.release();
        mFirstPostProcessingNodeChain = null;
    }
}
