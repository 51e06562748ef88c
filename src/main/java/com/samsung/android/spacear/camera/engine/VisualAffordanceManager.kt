/*
 * Shows and hides surface and object-manipulation affordance models in an AR scene that
 * VizARProcessor renders. addVisualAffordanceObjects loads the glTF models once and stores each
 * returned node ID on a VisualAffordanceState constant. setSaucerState picks which of those models
 * is current and hides the previous one. setHitTestModelMatrix then anchors the current model and
 * shows it through setAffordanceVisibility. Showing and hiding go through setGameNodeVisibility,
 * which tweens the node's user scale with CustomValueAnimator; until the models are added, the
 * node IDs stay empty and most calls log an error and return.
 */
package com.samsung.android.spacear.camera.engine

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.Log
import android.view.animation.AccelerateDecelerateInterpolator
import com.samsung.android.arscene.metadata.MetaDataGLTF
import com.samsung.android.arscene.vizar.VizARProcessor
import com.samsung.android.spacear.camera.engine.VisualAffordanceManager.VisualAffordanceState.*
import javax.vecmath.Vector2f
import kotlin.math.sqrt

class VisualAffordanceManager(private val mContext: Context, private val mVizARProcessor: VizARProcessor) {

    /**
     * Enum constants are process-wide singletons, so these mutable node IDs are shared by every
     * manager instance; an empty string means the model has not been added yet.
     */
    enum class VisualAffordanceState(var gameNodeID: String) {
        SURFACE_FOUND(""), OBJ_DRAG(""), OBJ_PLACEMENT(""), OBJ_LIFT(""),
    }

    /**
     * This is the last visibility passed to setGameNodeVisibility and applies to the manager as a
     * whole, not to each node; setAffordanceVisibility uses it to drop repeated requests.
     */
    private var mSaucerVisibility: Boolean = false
    private var mSaucerState: VisualAffordanceState = SURFACE_FOUND
    /**
     * Guards mSaucerState between setSaucerState and getSaucerGameNodeID; the other fields are not
     * guarded by it.
     */
    private val mSaucerStateLock = Any()
    /**
     * getFinalScaleVal clamps the drag model's target scale to these bounds.
     */
    private val mMaxUserScaleVal = 2.0f
    private val mMinUserScaleVal = 0.5f
    /**
     * This value is the scale correction for every model, and it is also the drag target scale
     * when no node is active, where the clamp is not applied.
     */
    private val mDefaultScaleVal = 3.0f

    private var mShowAnimator: CustomValueAnimator? = null
    private var mHideAnimator: CustomValueAnimator? = null
    /**
     * setSaucerState sets this flag, and it decides only whether the next show through
     * setAffordanceVisibility animates.
     */
    private var mShouldPlayAnimation: Boolean = false
    /**
     * The drag hide animation starts from this value so it shrinks from the size it was shown at.
     */
    private var mLastShownScaleVal = 1.0f

    /**
     * Wraps one 500 ms ValueAnimator that drives the user scale of a single node; a new wrapper is
     * created for every animation.
     */
    inner class CustomValueAnimator(nodeId: String) {
        var mAnimator: ValueAnimator? = null
        var mAnimatingNodeID: String = nodeId

        fun startAnimation(
            fromVal: Float, toVal: Float, onAnimationEndFun: (() -> Unit)? = null
        ) {
            mAnimator = ValueAnimator.ofFloat(fromVal, toVal).apply {
                duration = 500
                interpolator = AccelerateDecelerateInterpolator()

                addUpdateListener { animation: ValueAnimator ->
                    val newScaleVal = animation.animatedValue as Float
                    mVizARProcessor.setGameNodeUserScale(mAnimatingNodeID, newScaleVal)
                }

                // The optional callback runs on both end and cancel, so a hide animation that is
                // interrupted still hides its node.
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        onAnimationEndFun?.invoke()
                        mAnimator = null
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        onAnimationEndFun?.invoke()
                        mAnimator = null
                    }
                })
                start()
            }
        }

        /**
         * Cancelling fires the listener above, which runs any end callback before the field is
         * cleared.
         */
        fun cancel() {
            mAnimator?.let { animator ->
                animator.cancel()
            }
            mAnimator = null
        }

        fun isRunning(): Boolean {
            return mAnimator?.isRunning() ?: false
        }

        /**
         * setGameNodeVisibility uses this to avoid restarting a hide that is already shrinking the
         * same node.
         */
        fun isRunningOnTarget(nodeId: String): Boolean {
            return isRunning() && nodeId == mAnimatingNodeID
        }
    }

    /**
     * Because the IDs live on the shared enum, constructing a new manager clears them for every
     * existing instance too.
     */
    init {
        reset()
    }

    fun addVisualAffordanceObjects() {
        // Only OBJ_DRAG is checked because all four models are added together in one pass.
        if (OBJ_DRAG.gameNodeID.isEmpty()) {
            MetaDataGLTF.Builder().setPackageAssetPath(
                mContext, "com.samsung.android.spacear", "glTFModels/Saucer/found",
                "Surface found.gltf"
            ).setAnchorType(1).setScaleCorrection(mDefaultScaleVal)
                .setSelectable(false).setAutoScale(false)
                .setAnimationFrequency(1).build().let { metaDataGLTF ->
                mVizARProcessor.addObject(metaDataGLTF, Vector2f(0F, 0F))
                // The ID is read from the metadata after addObject and stored on the state
                // constant, which makes the model addressable by state from then on.
                SURFACE_FOUND.gameNodeID = metaDataGLTF.gameNodeID
                Log.d(TAG, "addVisualAffordanceObject(SURFACE_FOUND): ${metaDataGLTF.gameNodeID}")
            }

            MetaDataGLTF.Builder().setPackageAssetPath(
                mContext, "com.samsung.android.spacear", "glTFModels/Saucer/drag",
                "Object drag mesh.gltf"
            ).setAnchorType(1).setScaleCorrection(mDefaultScaleVal)
                .setSelectable(false).setAutoScale(false).build().let { metaDataGLTF ->
                    mVizARProcessor.addObject(metaDataGLTF, Vector2f(0F, 0F))
                    OBJ_DRAG.gameNodeID = metaDataGLTF.gameNodeID
                    Log.d(TAG, "addVisualAffordanceObject(OBJ_DRAG): ${metaDataGLTF.gameNodeID}")
                }

            MetaDataGLTF.Builder().setPackageAssetPath(
                mContext, "com.samsung.android.spacear", "glTFModels/Saucer/lift",
                "lifting VI.gltf"
            ).setAnchorType(1).setScaleCorrection(mDefaultScaleVal)
                .setSelectable(false).setAutoScale(false)
                .setAnimationFrequency(1).build().let { metaDataGLTF ->
                    mVizARProcessor.addObject(metaDataGLTF, Vector2f(0F, 0F))
                    // OBJ_PLACEMENT and OBJ_LIFT load the same asset as separate nodes; only this
                    // one sets an animation frequency.
                    OBJ_PLACEMENT.gameNodeID = metaDataGLTF.gameNodeID
                    Log.d(
                        TAG, "addVisualAffordanceObject(OBJ_PLACEMENT): ${metaDataGLTF.gameNodeID}"
                    )
                }

            MetaDataGLTF.Builder().setPackageAssetPath(
                mContext, "com.samsung.android.spacear", "glTFModels/Saucer/lift",
                "lifting VI.gltf"
            ).setAnchorType(1).setScaleCorrection(mDefaultScaleVal)
                .setSelectable(false).setAutoScale(false).build().let { metaDataGLTF ->
                    mVizARProcessor.addObject(metaDataGLTF, Vector2f(0F, 0F))
                    OBJ_LIFT.gameNodeID = metaDataGLTF.gameNodeID
                    Log.d(TAG, "addVisualAffordanceObject(OBJ_LIFT): ${metaDataGLTF.gameNodeID}")
                }
        }
    }

    private fun getSaucerGameNodeID(): String = synchronized(mSaucerStateLock) {
        mSaucerState.gameNodeID
    }

    fun setAffordanceVisibility(visibility: Boolean) {
        // If the flag already matches, nothing is re-shown, even when the current state has
        // changed since the last show.
        if (mSaucerVisibility == visibility) return

        val gameNodeId: String = getSaucerGameNodeID()
        Log.d(
            TAG,
            "setSaucerVisibility.. $visibility, state = $gameNodeId mShouldPlayAnimation: $mShouldPlayAnimation"
        )

        if (gameNodeId.isEmpty()) {
            Log.e(TAG, "setSaucerVisibility:: Not created. Empty GameNodeId")
            return
        }

        // The animate flag comes from the last setSaucerState call.
        setGameNodeVisibility(gameNodeId, visibility, mShouldPlayAnimation)
    }

    fun setHitTestModelMatrix(hitTestModelMatrix: FloatArray) {
        val gameNodeId: String = getSaucerGameNodeID()
        if (gameNodeId.isEmpty()) {
            Log.e(TAG, "setHitTestModelMatrix:: Saucer Not created. Empty GameNodeId")
            return
        }

        // Updates the affordance anchor data of given type.
        mVizARProcessor.updateAnchorMatrix(gameNodeId, hitTestModelMatrix)

        // Shows saucer affordance after updating anchor matrix with the first found hit test matrix.
        if (!mSaucerVisibility && mVizARProcessor.visiblityAffordance) {
            // This runs only on the first matrix after the affordance was hidden; later matrices
            // just move the anchor.
            setAffordanceVisibility(true)
        }
    }

    /**
     * Switching state hides the old model with an animation but does not show the new one. The
     * hide clears mSaucerVisibility, so the next setHitTestModelMatrix shows the new model.
     */
    fun setSaucerState(state: VisualAffordanceState, shouldPlayAnim: Boolean) {
        if (mSaucerState != state) {
            Log.d(TAG, "setSaucerState: $state")

            // Set animation flag
            mShouldPlayAnimation = shouldPlayAnim

            // Hide the last state model with animation
            setGameNodeVisibility(mSaucerState.gameNodeID, false, true)

            synchronized(mSaucerStateLock) {
                mSaucerState = state
            }
        }
    }

    /**
     * The placement model is hidden as soon as its animation finishes; other nodes are ignored
     * here.
     */
    fun onAnimationCompleted(gameNodeID: String) {
        Log.d(TAG, "onAnimationCompleted.. $gameNodeID")
        if (gameNodeID == VisualAffordanceState.OBJ_PLACEMENT.gameNodeID) {
            mVizARProcessor.nHideGameNode(gameNodeID)
        }
    }

    fun reset() {
        SURFACE_FOUND.gameNodeID = ""
        OBJ_DRAG.gameNodeID = ""
        OBJ_PLACEMENT.gameNodeID = ""
        OBJ_LIFT.gameNodeID = ""
    }

    private fun setGameNodeVisibility(gameNodeID: String, visibility: Boolean, doAnimate: Boolean) {
        // The flag is set before any animation starts, so a later request sees the new value even
        // while a hide is still running.
        mSaucerVisibility = visibility

        if (visibility) {
            // Cancelling a running hide runs its end callback and hides that node. If it is the
            // same node, nShowGameNode below shows it again.
            mShowAnimator?.cancel()
            mHideAnimator?.cancel()
            mShowAnimator = null
            mHideAnimator = null

            // Hide the placement model
            if (gameNodeID != VisualAffordanceState.OBJ_PLACEMENT.gameNodeID) {
                mVizARProcessor.nHideGameNode(VisualAffordanceState.OBJ_PLACEMENT.gameNodeID)
            }

            if (doAnimate) {
                // The drag model grows from 0 to the active object's clamped scale. For example, a
                // scale of 3 is clamped to 2.0, and 0.3 is raised to 0.5.
                if (gameNodeID == VisualAffordanceState.OBJ_DRAG.gameNodeID) {
                    mVizARProcessor.setGameNodeUserScale(gameNodeID, 0.0f)
                    mLastShownScaleVal = getFinalScaleVal()
                    playShowAnimation(gameNodeID, 0.0f, mLastShownScaleVal)
                } else if (gameNodeID == VisualAffordanceState.OBJ_LIFT.gameNodeID) {
                    mVizARProcessor.setGameNodeUserScale(gameNodeID, 0.0f)
                    playShowAnimation(gameNodeID, 0.0f, 1.0f)
                }
            } else {
                mVizARProcessor.setGameNodeUserScale(gameNodeID, 1.0f)
                mLastShownScaleVal = 1.0f
            }
            // Show the given model
            mVizARProcessor.nShowGameNode(gameNodeID)
        } else {
            if (gameNodeID == VisualAffordanceState.OBJ_DRAG.gameNodeID
                || gameNodeID == VisualAffordanceState.OBJ_LIFT.gameNodeID
            ) {
                if (doAnimate) {
                    // The hide is skipped if the same node is already shrinking; a hide for a
                    // different node is replaced.
                    if (mHideAnimator == null || !mHideAnimator!!.isRunningOnTarget(gameNodeID)) {
                        if (gameNodeID == VisualAffordanceState.OBJ_DRAG.gameNodeID) {
                            playHideAnimation(gameNodeID, mLastShownScaleVal, 0.0f)
                        } else {
                            playHideAnimation(gameNodeID, 1.0f, 0.0f)
                        }
                    }
                } else {
                    mVizARProcessor.nHideGameNode(gameNodeID)
                }
            } else if (gameNodeID == VisualAffordanceState.SURFACE_FOUND.gameNodeID) {
                mVizARProcessor.nHideGameNode(gameNodeID)
            }
        }
    }

    /**
     * Takes the length of the vector formed by elements 0, 4 and 8 of the active node's user
     * transform. For example, values 0.6, 0.8 and 0 give 1.0, which lies inside the clamp range.
     */
    private fun getFinalScaleVal(): Float {
        var finalScaleVal = mDefaultScaleVal
        val selectedGameNodeId = mVizARProcessor.activeGameNodeID
        if (selectedGameNodeId.isNotEmpty()) {
            val matrix: FloatArray = mVizARProcessor.getUserTransformMatrix(selectedGameNodeId)
            val userScalingFact =
                sqrt((matrix[0] * matrix[0] + matrix[4] * matrix[4] + matrix[8] * matrix[8]).toDouble())
            Log.d(
                TAG, "getFinalScaleVal.. userScalingFact of $selectedGameNodeId:: $userScalingFact"
            )
            finalScaleVal = userScalingFact.toFloat()
            if (finalScaleVal < mMinUserScaleVal) {
                finalScaleVal = mMinUserScaleVal
            } else if (finalScaleVal > mMaxUserScaleVal) {
                finalScaleVal = mMaxUserScaleVal
            }
        }

        return finalScaleVal
    }

    private fun playShowAnimation(gameNodeID: String, fromVal: Float, toVal: Float) {
        mShowAnimator = CustomValueAnimator(gameNodeID)
        mShowAnimator?.startAnimation(fromVal, toVal)
    }

    private fun playHideAnimation(gameNodeID: String, fromVal: Float, toVal: Float) {
        mHideAnimator = CustomValueAnimator(gameNodeID)
        // The node is hidden only when the shrink ends or is cancelled, not when it starts.
        mHideAnimator?.startAnimation(fromVal, toVal) {
            mVizARProcessor.nHideGameNode(gameNodeID)
        }
    }

    companion object {
        private const val TAG = "VisualAffordanceManager"
    }
}
