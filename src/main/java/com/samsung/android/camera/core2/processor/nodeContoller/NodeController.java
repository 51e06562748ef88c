/*
 * Maps camera dynamic shot modes to processing-chain keys and holds the node chains that a
 * concrete controller builds for post-processing captured pictures. A static table turns a
 * shot-mode number into a NodeChain.Key and, for a few modes, into the node base class that is
 * handed to NodeFeature to ask about incomplete-merge support. The constructor fills
 * mCreateNodeChainMap with factories; each one, when applied to a capability object, builds a
 * fresh chain for one key. Subclasses implement createNodeChain and configureNodeChain and keep
 * their live chains in mNodeChainMap. Callers look up keys with getNodeChainKey and chains with
 * getNodeChain, then finish with deinitialize and release, which loop over every chain registered
 * in mNodeChainMap.
 */
package com.samsung.android.camera.core2.processor.nodeContoller;

import static com.samsung.android.camera.core2.node.Node.PORT_TYPE_PICTURE;

import android.content.Context;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.SecEffectProcessorNode;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.UwDistortionCorrectionNode;
import com.samsung.android.camera.core2.node.allInFocus.arcsoft.AllInFocusNodeBase;
import com.samsung.android.camera.core2.node.contentsDetector.ContDetectorNodeBase;
import com.samsung.android.camera.core2.node.hifills.HifiLlsNodeBase;
import com.samsung.android.camera.core2.node.highRes.HighResNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.singleInFocus.samsung.SingleInFocusNodeBase;
import com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase;
import com.samsung.android.camera.core2.node.sshdr.SsHdrNodeBase;
import com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase;
import com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase;
import com.samsung.android.camera.core2.node.superResolutionRaw.SuperResolutionRawNodeBase;
import com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase;
import com.samsung.android.camera.core2.node.uwSuperResolution.UwSuperResolutionNodeBase;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Abstract base class. Subclasses decide which chains to create and how to configure them. This
 * class supplies the keys, the shot-mode table, the per-key factories and the lifecycle loops over
 * registered chains.
 */
public abstract class NodeController {
    /**
     * Log tag shared by every CLog and PLog call in this class, including the failure log of the
     * static shot-mode table.
     */
    public static final CLog.Tag TAG = new CLog.Tag(NodeController.class.getSimpleName());

    /**
     * Keys 0 to 12 are the chains a dynamic shot mode can select through
     * DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP. Each key is built from a numeric id and the picture
     * port type. The id is the number that deinitialize logs and the HighRes error message report.
     * Each key is declared as an empty anonymous subclass with fixed ImageBuffer type arguments.
     */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SINGLE = new NodeChain.Key<ImageBuffer, ImageBuffer>(0, Node.PORT_TYPE_PICTURE) {
    }; /* single shot */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_MF_HDR = new NodeChain.Key<ImageBuffer, ImageBuffer>(1, Node.PORT_TYPE_PICTURE) {
    }; /* single/long shot mf hdr*/
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_LL_HDR = new NodeChain.Key<ImageBuffer, ImageBuffer>(2, Node.PORT_TYPE_PICTURE) {
    }; /* single/long shot ll hdr*/
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_HIFI_LLS = new NodeChain.Key<ImageBuffer, ImageBuffer>(3, Node.PORT_TYPE_PICTURE) {
    }; /* hifills */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SUPER_NIGHT = new NodeChain.Key<ImageBuffer, ImageBuffer>(4, Node.PORT_TYPE_PICTURE) {
    }; /* super night*/
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SR = new NodeChain.Key<ImageBuffer, ImageBuffer>(5, Node.PORT_TYPE_PICTURE) {
    }; /* super resolution */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_HIGH_RES = new NodeChain.Key<ImageBuffer, ImageBuffer>(6, Node.PORT_TYPE_PICTURE) {
    }; /* high resolution */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_ALL_IN_FOCUS = new NodeChain.Key<ImageBuffer, ImageBuffer>(7, Node.PORT_TYPE_PICTURE) {
    }; /* all infocus picture */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SIE = new NodeChain.Key<ImageBuffer, ImageBuffer>(8, Node.PORT_TYPE_PICTURE) {
    }; /* SIE */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SS_HDR = new NodeChain.Key<ImageBuffer, ImageBuffer>(9, Node.PORT_TYPE_PICTURE) {
    }; /* SS-HDR */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_UW_SR = new NodeChain.Key<ImageBuffer, ImageBuffer>(10, Node.PORT_TYPE_PICTURE) {
    }; /* uw super resolution */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_RAW_SR = new NodeChain.Key<ImageBuffer, ImageBuffer>(11, Node.PORT_TYPE_PICTURE) {
    }; /* rawSR */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_MULTI_UDC = new NodeChain.Key<ImageBuffer, ImageBuffer>(12, Node.PORT_TYPE_PICTURE) {
    }; /* multi under display camera */


    /**
     * Keys from 101 upward are not reachable from any shot mode in the table below. Of these, only
     * 105, 107, 108, 109, 110 and 111 get a factory in the constructor. The rest have to be built
     * by a subclass.
     */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_BEAUTY = new NodeChain.Key<ImageBuffer, ImageBuffer>(101, Node.PORT_TYPE_PICTURE) {
    };
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_CORRECTION_EFFECT_PROCESSOR = new NodeChain.Key<ImageBuffer, ImageBuffer>(102, Node.PORT_TYPE_PICTURE) {
    };
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SINGLE_BOKEH = new NodeChain.Key<ImageBuffer, ImageBuffer>(103, Node.PORT_TYPE_PICTURE) {
    }; /* single bokeh*/
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_DUAL_BOKEH = new NodeChain.Key<ImageBuffer, ImageBuffer>(104, Node.PORT_TYPE_PICTURE) {
    };/* dual bokeh*/
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_LOCAL_TM = new NodeChain.Key<ImageBuffer, ImageBuffer>(105, Node.PORT_TYPE_PICTURE) {
    }; /* local tone mapping*/
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_WATER_MARK = new NodeChain.Key<ImageBuffer, ImageBuffer>(106, Node.PORT_TYPE_PICTURE) {
    };
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION = new NodeChain.Key<ImageBuffer, ImageBuffer>(107, Node.PORT_TYPE_PICTURE) {
    }; /* ultra wide lens distortion */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SR_DEBLUR = new NodeChain.Key<ImageBuffer, ImageBuffer>(108, Node.PORT_TYPE_PICTURE) {
    }; /* SR & DEBLUR */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_CONT_DETECTOR = new NodeChain.Key<ImageBuffer, ImageBuffer>(109, Node.PORT_TYPE_PICTURE) {
    }; /* Contents Detector */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR = new NodeChain.Key<ImageBuffer, ImageBuffer>(110, Node.PORT_TYPE_PICTURE) {
    }; /* Filter Effect Processor*/
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SINGLE_IN_FOCUS = new NodeChain.Key<ImageBuffer, ImageBuffer>(111, Node.PORT_TYPE_PICTURE) {
    }; /* Samsung single in focus */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_FACE_RESTORATION = new NodeChain.Key<ImageBuffer, ImageBuffer>(112, Node.PORT_TYPE_PICTURE) {
    }; /* Face restoration */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SINGLE_UDC = new NodeChain.Key<ImageBuffer, ImageBuffer>(113, Node.PORT_TYPE_PICTURE) {
    }; /* Under display camera */



    //Encoder
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_ENCODER = new NodeChain.Key<ImageBuffer, ImageBuffer>(200, Node.PORT_TYPE_PICTURE) {
    };
    /**
     * The encoder keys 200 and 201 have no factory in mCreateNodeChainMap. The draft JPEG hooks
     * further down do nothing until a subclass overrides them.
     */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_DRAFT_JPEG = new NodeChain.Key<ImageBuffer, ImageBuffer>(201, Node.PORT_TYPE_PICTURE) {
    };

    /**
     * Table from shot-mode number to chain key, filled once by an instance initializer on an
     * anonymous HashMap subclass. Only the SR, UW_SR and SUPER_NIGHT entries record a base class.
     * Every other entry uses the one-argument constructor and so leaves baseClass null. Modes
     * missing from the table, such as 27 or 36, are not errors: getNodeChainKey sends them to
     * NODE_CHAIN_KEY_SINGLE.
     */
    protected static final Map<Integer, DynamicShotNodeChainInfo> DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP = new HashMap<Integer, DynamicShotNodeChainInfo>() {
        {
            // All puts share one try block. If a Class.forName lookup throws, that entry and every
            // put after it are skipped, and only a log line remains. For example, a failure at
            // mode 70 leaves 0 through 60 mapped but drops 70 and everything listed after it,
            // including 130, 160, the high-res, super night, multi-UDC and SIE modes. Keep this
            // order in mind when adding entries that need a class lookup.
            try {
                // Mode 0 is the plain single-shot chain, the same key getNodeChainKey returns for
                // any unmapped mode.
                put(0, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SINGLE));
                // HIFI_LLS=================================
                put(10, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIFI_LLS));
                put(11, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIFI_LLS));
                put(12, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIFI_LLS));
                put(13, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIFI_LLS));
                put(14, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIFI_LLS));
                put(15, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIFI_LLS));

                // mfhdr============================================
                put(20, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
                put(21, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
                put(22, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
                put(23, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
                put(24, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
                put(25, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
                put(26, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
                put(28, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
                put(29, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));

                // ll-hdr============================================
                put(30, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
                put(31, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
                put(32, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
                put(33, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
                put(34, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
                put(35, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
                put(37, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
                put(38, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
                put(39, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
                put(60, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));

                // SuperResolution===================================
                put(70, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SR, Class.forName("com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase")));
                put(71, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SR, Class.forName("com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase")));
                put(75, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SR, Class.forName("com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase")));

                // UwSuperResolution===================================
                put(130, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_UW_SR, Class.forName("com.samsung.android.camera.core2.node.uwSuperResolution.UwSuperResolutionNodeBase")));

                // RawSuperResolution===================================
                put(160, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_RAW_SR));

                // High resolution===================================
                put(90, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIGH_RES));
                put(91, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIGH_RES));
                // All-In-Focus======================================
                put(110, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_ALL_IN_FOCUS));

                // SS HDR============================================
                put(150, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SS_HDR));

                //Super Night===================================
                put(80, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SUPER_NIGHT, Class.forName("com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase")));
                put(81, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SUPER_NIGHT, Class.forName("com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase")));
                put(82, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SUPER_NIGHT, Class.forName("com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase")));
                put(83, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SUPER_NIGHT, Class.forName("com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase")));
                put(84, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SUPER_NIGHT, Class.forName("com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase")));
                put(85, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SUPER_NIGHT, Class.forName("com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase")));
                put(86, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SUPER_NIGHT, Class.forName("com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase")));
                // Mode 45 lies outside the 80 to 86 run but selects the same super night chain and
                // base class.
                put(45, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SUPER_NIGHT, Class.forName("com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase")));
                // Multi-UDC===================================
                put(140, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MULTI_UDC));
                put(141, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MULTI_UDC));
                // High resolution===================================
                put(100, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIGH_RES));
                put(101, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIGH_RES));
                // SIE
                put(120, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SIE));
                put(121, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SIE));
                put(122, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SIE));
            } catch (Exception e) {
                // Logs the exception and leaves the table partly filled. The class still loads,
                // and lookups for the skipped modes then fall back as unmapped modes do.
                CLog.e(TAG, "Fail to map BASE NODE CLASS - %s", e);
            }
        }
    };

    /**
     * Live chains registered by subclasses, keyed by chain key. ConcurrentHashMap rejects null
     * keys and values, so a get, put or remove with null here throws NullPointerException. release
     * empties this map; both deinitialize methods leave the entries in place.
     */
    protected final Map<NodeChain.Key, NodeChain> mNodeChainMap = new ConcurrentHashMap<>();
    /**
     * Factories per chain key. Each takes the capability object, casts it where the node's init
     * parameter needs a CamCapability, and returns a new chain every time it is applied. Nothing
     * in this class puts that result into mNodeChainMap.
     */
    protected final Map<NodeChain.Key<ImageBuffer, ImageBuffer>, Function<Object, NodeChain<ImageBuffer, ImageBuffer>>> mCreateNodeChainMap
            = new ConcurrentHashMap<>();

    /**
     * Shared by both HEIF nodes of the filter effect chain. A reported error becomes an
     * InvalidOperationException thrown on the thread that reports it. Thumbnails and progress are
     * ignored.
     */
    protected final SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {
        @Override
        public void onError(int HeifErrorcode) {
            throw new InvalidOperationException("SecHeifNode.NodeCallback throws Error");
        }

        @Override
        public void onThumbnail(DirectBuffer data, int dataSize, Size res) {
        }

        @Override
        public void onProgress(int percent) {
        }
    };

    /**
     * Shared by both JPEG nodes of the filter effect chain. Errors throw
     * InvalidOperationException; thumbnail and progress calls do nothing.
     */
    protected final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {

        @Override
        public void onError(int JpegserrorCode) {
            throw new InvalidOperationException("JpegNodeBase.NodeCallback mJpegNodeCallback throws Error");
        }

        @Override
        public void onThumbnail(DirectBuffer data, int type, Size size) {
        }

        @Override
        public void onProgress(int percent) {
        }
    };

    /**
     * Used by the SEF node of the filter effect chain. Any reported error throws
     * InvalidOperationException.
     */
    protected final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            throw new InvalidOperationException("SecHeifNode.NodeCallback throws Error");
        }
    };

    /**
     * Handed to the two nodes that are constructed directly with a Context: the UW distortion
     * correction node and the effect processor node.
     */
    protected final Context mContext;

    /**
     * Only registers factories. No node is created until a factory is applied. The lambdas read
     * mContext and the callback fields at that later time; those fields are final and already set
     * before this body runs.
     */
    public NodeController(Context context) {
        mContext = context;

        // Most factories follow this shape: one node from NodeFactory with a capability-based init
        // param, and a callback whose onError throws InvalidOperationException and whose
        // onProgress does nothing. Passing an object that is not a CamCapability fails with
        // ClassCastException, but only when the factory runs.
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_MF_HDR, (cameraCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_MF_HDR);
            nodeChain.addNode(NodeFactory.create(MfHdrNodeBase.class,
                    new MfHdrNodeBase.MfHdrInitParam(((CamCapability) cameraCapabilities)),
                    new MfHdrNodeBase.NodeCallback() {
                        @Override
                        public void onError(ExtraBundle result) {
                            throw new InvalidOperationException("error occurred in MfHdrNode");
                        }

                        @Override
                        public void onProgress(ExtraBundle result, int percent) {
                        }
                    }), MfHdrNodeBase.class, PORT_TYPE_PICTURE);
            return nodeChain;
        });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_LL_HDR, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_LL_HDR);
            nodeChain.addNode(NodeFactory.create(LlHdrNodeBase.class,
                    new LlHdrNodeBase.LlHdrInitParam(((CamCapability) cameracCapabilities)),
                    new LlHdrNodeBase.NodeCallback() {
                        @Override
                        public void onError(ExtraBundle result) {
                            throw new InvalidOperationException("error occurred in LlHdrNode");
                        }

                        @Override
                        public void onProgress(ExtraBundle result, int percent) {
                        }
                    }), LlHdrNodeBase.class, PORT_TYPE_PICTURE);
            return nodeChain;
        });
        // HiFi LLS factory, reached by shot modes 10 to 15 through the table.
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_HIFI_LLS, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_HIFI_LLS);

            nodeChain.addNode(NodeFactory.create(HifiLlsNodeBase.class,
                    new HifiLlsNodeBase.HifiLlsInitParam(((CamCapability) cameracCapabilities)),
                    new HifiLlsNodeBase.NodeCallback() {
                        @Override
                        public void onError(ExtraBundle result) {
                            throw new InvalidOperationException("error occurred in HifiLlsNode");
                        }

                        @Override
                        public void onProgress(ExtraBundle result, int percent) {
                        }
                    }), HifiLlsNodeBase.class, PORT_TYPE_PICTURE);
            return nodeChain;
        });

        // Super resolution factory for modes 70, 71 and 75. Its error message is the same text
        // used by the UW and raw SR factories below.
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SR, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_SR);
            nodeChain.addNode(NodeFactory.create(SuperResolutionNodeBase.class,
                    new SuperResolutionNodeBase.SuperResolutionInitParam(((CamCapability) cameracCapabilities)),
                    new SuperResolutionNodeBase.NodeCallback() {
                        @Override
                        public void onError(ExtraBundle result) {
                            throw new InvalidOperationException("error occurred in SuperResolution");
                        }

                        @Override
                        public void onProgress(ExtraBundle result, int percent) {
                        }
                    }), SuperResolutionNodeBase.class, Node.PORT_TYPE_PICTURE);
            return nodeChain;
        });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_UW_SR, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_UW_SR);
            nodeChain.addNode(NodeFactory.create(UwSuperResolutionNodeBase.class,
                    new UwSuperResolutionNodeBase.UwSuperResolutionInitParam(((CamCapability) cameracCapabilities)),
                    new UwSuperResolutionNodeBase.NodeCallback() {
                        @Override
                        public void onError(ExtraBundle result) {
                            throw new InvalidOperationException("error occurred in SuperResolution");
                        }

                        @Override
                        public void onProgress(ExtraBundle result, int percent) {

                        }
                    }), UwSuperResolutionNodeBase.class, Node.PORT_TYPE_PICTURE);
            return nodeChain;
        });

        // Builds a SuperResolutionRawNodeBase under the RAW_SR key. Mode 160 reaches this key
        // without a recorded base class.
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_RAW_SR, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_RAW_SR);
            nodeChain.addNode(NodeFactory.create(SuperResolutionRawNodeBase.class,
                    new SuperResolutionRawNodeBase.SuperResolutionRawInitParam(((CamCapability) cameracCapabilities)),
                    new SuperResolutionRawNodeBase.NodeCallback() {
                        @Override
                        public void onError(ExtraBundle result) {
                            throw new InvalidOperationException("error occurred in SuperResolution");
                        }

                        @Override
                        public void onProgress(ExtraBundle result, int percent) {

                        }
                    }), SuperResolutionRawNodeBase.class, Node.PORT_TYPE_PICTURE);
            return nodeChain;
        });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_HIGH_RES, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_HIGH_RES);

            nodeChain.addNode(NodeFactory.create(HighResNodeBase.class,
                    new HighResNodeBase.HighResInitParam(((CamCapability) cameracCapabilities)),
                    new HighResNodeBase.NodeCallback() {
                        @Override
                        public void onError(ExtraBundle result) {
                            // The message includes the chain id, which is 6, and the sequence id
                            // from the error bundle. With no bundle or no id it ends
                            // "nodeChain(key id: 6) with sequence(id -1)". Locale.UK fixes the
                            // number formatting whatever the device locale is.
                            throw new InvalidOperationException(String.format(
                                    Locale.UK, "error occurred in HighResNodeBase which is in nodeChain(key id: %d) with sequence(id %d)",
                                    NODE_CHAIN_KEY_HIGH_RES.getId(), getProcessSequenceId(result)));
                        }

                        @Override
                        public void onProgress(ExtraBundle result, int percent) {
                        }
                    }), HighResNodeBase.class, PORT_TYPE_PICTURE);
            return nodeChain;
        });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_ALL_IN_FOCUS, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_ALL_IN_FOCUS);
            // The all-in-focus node gets no callback, so this factory passes only the init param,
            // and node errors are not turned into exceptions here.
            nodeChain.addNode(NodeFactory.create(AllInFocusNodeBase.class,
                    new AllInFocusNodeBase.AllInFocusInitParam(((CamCapability) cameracCapabilities))),
                    AllInFocusNodeBase.class, Node.PORT_TYPE_PICTURE);
            return nodeChain;
        });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SINGLE_IN_FOCUS, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_SINGLE_IN_FOCUS);
            // The capability argument is ignored; the node is created without an init param or
            // callback.
            nodeChain.addNode(NodeFactory.create(SingleInFocusNodeBase.class),
                    SingleInFocusNodeBase.class, PORT_TYPE_PICTURE);
            return nodeChain;
        });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_LOCAL_TM, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_LOCAL_TM);
            // The capability object is passed through without a cast. The callback's onError is
            // empty, so local tone-mapping errors are not turned into exceptions, unlike the HDR
            // factories above.
            nodeChain.addNode(NodeFactory.create(LocaltmNodeBase.class,
                    cameracCapabilities, new LocaltmNodeBase.NodeCallback() {
                        @Override
                        public void onError(int code) {
                        }
                    }), LocaltmNodeBase.class, PORT_TYPE_PICTURE);
            return nodeChain;
        });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION);
            // NodeFeature.ENABLE_UWDC_ARC picks the implementation at the time the factory runs.
            // When it is true, a UwDistortionCorrectionNode is constructed directly with the cast
            // capability and mContext. Otherwise NodeFactory creates an
            // UltraLensDistortionNodeBase from the uncast capability. Both callbacks throw on
            // error.
            if (NodeFeature.ENABLE_UWDC_ARC) {
                nodeChain.addNode(new UwDistortionCorrectionNode(((CamCapability) cameracCapabilities), mContext,
                        new UwDistortionCorrectionNode.NodeCallback() {
                            @Override
                            public void onError(int errorCode) {
                                throw new InvalidOperationException("UwDistortionCorrectionNode.NodeCallback mUltraLensDistortionCallback throws Error");
                            }
                        }), UwDistortionCorrectionNode.class,
                        PORT_TYPE_PICTURE);
            } else {
                nodeChain.addNode(NodeFactory.create(UltraLensDistortionNodeBase.class,
                        cameracCapabilities, new UltraLensDistortionNodeBase.NodeCallback() {
                            @Override
                            public void onError(int errorCode) {
                                throw new InvalidOperationException("UltraLensDistortionNodeBase.NodeCallback mUltraLensDistortionCallback throws Error");
                            }
                        }), UltraLensDistortionNodeBase.class,
                        PORT_TYPE_PICTURE);
            }
            return nodeChain;
        });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SR_DEBLUR, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_SR_DEBLUR);
            // As with local TM, errors reported by the deblur node reach an empty onError and do
            // not throw.
            nodeChain.addNode(NodeFactory.create(SrDeblurNodeBase.class,
                    cameracCapabilities, new SrDeblurNodeBase.NodeCallback() {
                        @Override
                        public void onError(int code) {
                        }
                    }), SrDeblurNodeBase.class,
                    PORT_TYPE_PICTURE);
            return nodeChain;
        });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_CONT_DETECTOR, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_CONT_DETECTOR);
            // The contents detector also gets an empty onError, so its errors do not stop
            // processing.
            nodeChain.addNode(NodeFactory.create(ContDetectorNodeBase.class,
                    cameracCapabilities, new ContDetectorNodeBase.NodeCallback() {
                        @Override
                        public void onError(int error) {
                        }
                    }), ContDetectorNodeBase.class,
                    PORT_TYPE_PICTURE);
            return nodeChain;
        });

        // Builds a six-node chain, the only multi-node chain in this class. Two JPEG nodes and two
        // HEIF nodes are made from the same classes and share the controller-level callbacks. The
        // effect processor node gets its own throwing callback plus mContext.
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR);
            JpegNodeBase originJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
            JpegNodeBase processedJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
            SecHeifNode originHeifNode = new SecHeifNode(((CamCapability) cameracCapabilities), mHeifNodeCallback);
            SecHeifNode processedHeifNode = new SecHeifNode(((CamCapability) cameracCapabilities), mHeifNodeCallback);
            SefNode sefNode = new SefNode(mSefNodeCallback);
            SecEffectProcessorNode secEffectProcessorNode = new SecEffectProcessorNode(((CamCapability) cameracCapabilities)
                    , new SecEffectProcessorNode.NodeCallback() {
                @Override
                public void onError(int errorCode) {
                    throw new InvalidOperationException("SecEffectProcessorNode.NodeCallback mEffectProcessorNodeCallback throws Error");
                }
            }
                    , mContext);
            // The extra string argument gives each of the two JpegNodeBase and the two SecHeifNode
            // nodes its own name under the same class. Nodes are added in this order: the origin
            // encoders, then the effect processor, then the processed encoders, then SEF.
            nodeChain.addNode(originJpegNode, JpegNodeBase.class, "originJpeg", PORT_TYPE_PICTURE);
            nodeChain.addNode(originHeifNode, SecHeifNode.class, "originHeif", PORT_TYPE_PICTURE);
            nodeChain.addNode(secEffectProcessorNode, SecEffectProcessorNode.class, PORT_TYPE_PICTURE);
            nodeChain.addNode(processedJpegNode, JpegNodeBase.class, "processedJpeg", PORT_TYPE_PICTURE);
            nodeChain.addNode(processedHeifNode, SecHeifNode.class, "processedHeif", PORT_TYPE_PICTURE);
            nodeChain.addNode(sefNode, SefNode.class, PORT_TYPE_PICTURE);
            return nodeChain;
        });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SS_HDR, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_SS_HDR);
            // SS-HDR factory for shot mode 150, same throwing-error pattern as MF and LL HDR.
            nodeChain.addNode(NodeFactory.create(SsHdrNodeBase.class,
                    new SsHdrNodeBase.SsHdrInitParam(((CamCapability) cameracCapabilities)),
                    new SsHdrNodeBase.NodeCallback() {
                        @Override
                        public void onError(ExtraBundle result) {
                            throw new InvalidOperationException("error occurred in SsHdrNode");
                        }

                        @Override
                        public void onProgress(ExtraBundle result, int percent) {
                        }
                    }), SsHdrNodeBase.class, PORT_TYPE_PICTURE);
            return nodeChain;
        });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SUPER_NIGHT, (cameracCapabilities) -> {
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_SUPER_NIGHT);
            // Super night factory, reached through the table by modes 80 to 86 and 45.
            nodeChain.addNode(NodeFactory.create(SuperNightNodeBase.class,
                    new SuperNightNodeBase.SuperNightInitParam(((CamCapability) cameracCapabilities)),
                    new SuperNightNodeBase.NodeCallback() {
                        @Override
                        public void onError(ExtraBundle result) {
                            throw new InvalidOperationException("error occurred in SuperNightNode");
                        }

                        @Override
                        public void onProgress(ExtraBundle result, int percent) {
                        }
                    }), SuperNightNodeBase.class, PORT_TYPE_PICTURE);
            return nodeChain;
        });
    }

    /**
     * Get whether this shot mode support incomplete image merge
     *
     * @param dsMode dynamic shot mode
     * @return support incomplete image merge
     */
    public static boolean isSupportIncompleteMerge(int dsMode) {
        // Returns false unless the mode is in the table with a base class. For example, mode 80
        // maps to SuperNightNodeBase and the answer comes from NodeFeature. Mode 20 has a null
        // baseClass and an unmapped mode has no entry, so both return false without logging.
        boolean result = false;
        DynamicShotNodeChainInfo info = DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.get(dsMode);
        if (info != null && info.baseClass != null) {
            result = NodeFeature.isSupportIncompleteMerge(info.baseClass);
            PLog.v(TAG, "isSupportIncompleteMerge(" + info.baseClass.getSimpleName() + ") = " + result);
        }
        return result;
    }

    /**
     * Reads the multi-picture sequence id from a node's result bundle. It returns -1 when the
     * bundle is null, when the value is absent, or when the lookup throws
     * IllegalArgumentException. The HighRes error message uses this value.
     */
    protected static int getProcessSequenceId(ExtraBundle extra) {
        int id = -1;
        if (extra == null) {
            return id;
        }
        try {
            Integer temp = extra.get(ExtraBundle.MULTI_PICTURE_INFO_SEQUENCE_ID);
            if (temp != null) {
                id = temp;
            }
        } catch (IllegalArgumentException e) {
            // no sequence id available, keep -1
        }
        return id;
    }

    /**
     * Generic helpers over a caller-supplied map, so subclasses can keep chains in maps other than
     * mNodeChainMap. The type arguments are not checked. A chain stored under a key with other
     * parameters comes back with an unchecked cast and fails only where its data is used.
     */
    @SuppressWarnings("unchecked")
    protected <InputData_T, OutputData_T> NodeChain<InputData_T, OutputData_T> getNodeChain(
            Map<NodeChain.Key, NodeChain> targetMap,
            NodeChain.Key<InputData_T, OutputData_T> nodeChainKey) {
        return targetMap.get(nodeChainKey);
    }

    @SuppressWarnings("unchecked")
    protected <InputData_T, OutputData_T> void registerNodeChain(
            Map<NodeChain.Key, NodeChain> targetMap,
            NodeChain.Key<InputData_T, OutputData_T> nodeChainKey,
            NodeChain<InputData_T, OutputData_T> nodeChain) {
        // Replaces any chain already registered under the key, without releasing or deinitializing
        // the one it replaces.
        targetMap.put(nodeChainKey, nodeChain);
    }

    protected <InputData_T, OutputData_T> boolean containNodeChain(
            Map<NodeChain.Key, NodeChain> targetMap,
            NodeChain.Key<InputData_T, OutputData_T> nodeChainKey) {
        // Membership test only. It says nothing about whether the chain is initialized.
        return targetMap.containsKey(nodeChainKey);
    }

    protected <InputData_T, OutputData_T> void removeNodeChain(
            Map<NodeChain.Key, NodeChain> targetMap,
            NodeChain.Key<InputData_T, OutputData_T> nodeChainKey) {
        // Drops the entry without calling release or deinitialize on the removed chain.
        targetMap.remove(nodeChainKey);
    }

    @SuppressWarnings("unchecked")
    public <InputData_T, OutputData_T> NodeChain<InputData_T, OutputData_T> getNodeChain(NodeChain.Key<InputData_T, OutputData_T> nodeChainKey) {
        // Looks only in mNodeChainMap. Returns null when nothing is registered for the key,
        // including after release.
        return mNodeChainMap.get(nodeChainKey);
    }

    /**
     * Never returns null. A mode missing from the table, such as 27, logs a warning and yields
     * NODE_CHAIN_KEY_SINGLE. Mode 45 yields NODE_CHAIN_KEY_SUPER_NIGHT.
     */
    public NodeChain.Key<ImageBuffer, ImageBuffer> getNodeChainKey(int shotMode) {
        DynamicShotNodeChainInfo info = DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.get(shotMode);
        if (info == null) {
            CLog.w(TAG, "getNodeChainKey - invalid key : " + shotMode);
            return NODE_CHAIN_KEY_SINGLE;
        } else {
            return info.nodeChainKey;
        }
    }

    /**
     * Releases each registered chain, then empties the map. Afterwards getNodeChain returns null
     * for every key until a subclass registers chains again. An exception from one chain's release
     * stops the loop before the clear.
     */
    public void release() {
        for (NodeChain nodeChain : mNodeChainMap.values()) {
            nodeChain.release();
        }
        mNodeChainMap.clear();
    }

    /**
     * Subclasses build the chain for the given key and register it. The shot mode, input image
     * info and capability are available for choosing or initializing nodes.
     */
    public abstract void createNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, int dsMode, ImageInfo inputInfo, CamCapability camCapability);

    /**
     * Subclasses configure an already created chain for the given key, using the shot mode, input
     * info, capability and extra parameters.
     */
    public abstract void configureNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, int dsMode, ImageInfo inputInfo, CamCapability output, ExtraBundle param);

    /**
     * Deinitializes every registered chain but keeps it in the map, so release can still run
     * later. Each chain is logged on entry and exit with its key id. An exception from one chain
     * stops the loop for the rest.
     */
    public void deinitialize() {
        for (NodeChain nodeChain : mNodeChainMap.values()) {
            CLog.i(TAG, "deinitialize nodeChain(key id " + nodeChain.getKey().getId() + ") : E");
            nodeChain.deinitialize();
            CLog.i(TAG, "deinitialize nodeChain(key id " + nodeChain.getKey().getId() + ") : X");
        }
    }

    public void deinitialize(NodeChain.Key<ImageBuffer, ImageBuffer> key) {
        // Does nothing when the key is not registered. A null key makes ConcurrentHashMap.get
        // throw NullPointerException.
        Optional.ofNullable(mNodeChainMap.get(key)).ifPresent(NodeChain::deinitialize);
    }

    public boolean isInitialized() {
        // Returns true as soon as any one chain reports itself initialized. Returns false when the
        // map is empty or no chain is initialized.
        for (NodeChain nodeChain : mNodeChainMap.values()) {
            if (nodeChain.isInitialized()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Create DraftJpeg processing nodeChain
     *
     * Derived class should re-implement this for DraftJpeg usage.
     *
     * @param camCapability camera capability
     */
    public void createDraftJpegProcessingNodeChain(CamCapability camCapability) {
        // To be defined by derived class
        return;
    }

    /**
     * Configure DraftJpeg processing nodeChain
     *
     * @param imageInfo input image info
     * @param output camera capability
     * @param param extra parameters
     * @return whether the nodeChain was configured
     */
    public boolean configureDraftJpegProcessingNodeChain(ImageInfo imageInfo, CamCapability output, ExtraBundle param) {
        // The default reports that nothing was configured. Callers get false unless a subclass
        // overrides this together with createDraftJpegProcessingNodeChain.
        return false;
    }

    /**
     * One table entry: the chain key a shot mode selects and an optional node base class used for
     * the incomplete-merge query.
     */
    public static class DynamicShotNodeChainInfo {
        public NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey;
        /**
         * Raw Class, null when the one-argument constructor is used. isSupportIncompleteMerge
         * treats null as no support.
         */
        public Class baseClass;

        public DynamicShotNodeChainInfo(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey) {
            this(nodeChainKey, null);
        }

        public DynamicShotNodeChainInfo(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, Class baseClass) {
            this.nodeChainKey = nodeChainKey;
            this.baseClass = baseClass;
        }

        @Override
        public String toString() {
            // Reads nodeChainKey.getId(), so a null key throws NullPointerException here. A null
            // baseClass prints as "null".
            return "DynamicShotNodeChainInfo{" +
                    "nodeChainKey Id=" + nodeChainKey.getId() +
                    ", baseClass=" + baseClass +
                    '}';
        }
    }
}
