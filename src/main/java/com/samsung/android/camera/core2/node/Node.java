/*
 * Routes images through a processing node and manages its life cycle and native binding. Each
 * InputPort and OutputPort registers itself by PortType in this node's maps as it is built. set()
 * sends data through an input port's CoreInterface and then on to the linked output port, and from
 * there to a connected input port or a callback. mState moves through State under mStateLock;
 * initialize can run on a Timer thread, and deinitialize or native calls from other threads wait
 * on mInitializedCond for it to finish. Native commands need an initialized node with a native
 * part, while tryNativeCall keeps commands that arrive early and onInitialized replays them.
 */
package com.samsung.android.camera.core2.node;

import android.media.Image;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ReflectionUtils;
import com.samsung.android.camera.core2.util.TimeoutExecutor;
import com.sec.android.app.TraceWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of every processing node. A node owns typed input and output ports; data set on an input
 * port goes through the node's CoreInterface and the result moves on to the linked output port,
 * and from there to the connected input port of the next node or to a data callback.
 * A node that has a native part binds it through NativeNode while it is initialized.
 */
public abstract class Node extends NativeNode {
    public static final boolean DEBUG = false;

    /**
     * Port types match by name and data class together, so PICTURE and BACKGROUND_PREVIEW both
     * carry ImageBuffer but stay separate keys in the port maps.
     */
    public static final PortType<ImageBuffer> PORT_TYPE_PICTURE = new PortType<ImageBuffer>("PICTURE") {};
    public static final PortType<Image> PORT_TYPE_PREVIEW = new PortType<Image>("PREVIEW") {};
    public static final PortType<ImageBuffer> PORT_TYPE_BACKGROUND_PREVIEW = new PortType<ImageBuffer>("BACKGROUND_PREVIEW") {};
    public static final PortType<ImageFile> PORT_TYPE_PICTURE_FILE = new PortType<ImageFile>("PICTURE_FILE") {};
    private static final PortType<ImageBuffer> PORT_TYPE_DEPTHMAP = new PortType<ImageBuffer>("DEPTHMAP") {};

    /**
     * Bounds both the wait in deinitialize and the wait in canCallNative for an initialization
     * running on another thread.
     */
    private static final long INITIALIZED_WAIT_TIMEOUT_SECONDS = 5;

    protected final int mNodeId;
    private final CLog.Tag mNodeTag;
    private final boolean mHasNativeNode;
    /**
     * Created only in initializeInternal and only when mHasNativeNode is set; it is null before
     * that, after a failed init and after release, and canCallNative then refuses every native
     * call.
     */
    private NativeNode mNativeNode;

    protected final ReentrantLock mStateLock = new ReentrantLock();
    protected final Condition mInitializedCond = mStateLock.newCondition();
    protected volatile State mState = State.DEINITIALIZED;
    /**
     * Holds the id of the thread running initializeInternal, or -1 when none is. That thread may
     * make native calls while the state is still INITIALIZING, so onInitialized can replay
     * commands; every other thread waits.
     */
    protected volatile long mInitializingThreadId = -1;
    protected TimeoutExecutor mInitTimeoutExecutor;
    protected TimeoutExecutor mPictureProcessTimeoutExecutor;

    /**
     * Commands whose first argument is a property id: tryNativeCall keeps one pending value per
     * property instead of one per command.
     */
    protected final List<NativeNode.Command<?>> mPropertyTypeCommands = new ArrayList<>();
    /**
     * Guarded by synchronizing on mPendingCommands itself. put on an existing key replaces the
     * args but keeps the key's first position, so a command tried twice is replayed once, with its
     * latest args, in its original order.
     */
    private final Map<NativeNode.Command<?>, Object[]> mPendingCommands = new LinkedHashMap<>();
    /**
     * Per command, maps the first argument (the property id) to the full args. For example, tries
     * (cmd, 3, x), (cmd, 3, y) and (cmd, 5, z) leave {3: [3, y], 5: [5, z]}, and both ids get
     * replayed.
     */
    private final Map<NativeNode.Command<?>, Map<Object, Object[]>> mPendingPropertyCommands = new LinkedHashMap<>();

    /**
     * Keyed by PortType equality, so a later port built with an equal type replaces the earlier
     * entry for lookups.
     */
    private final Map<PortType<?>, InputPort<?>> mInputPorts = new ConcurrentHashMap<>();
    private final Map<PortType<?>, OutputPort<?>> mOutputPorts = new ConcurrentHashMap<>();

    /**
     * Must stay above INPUTPORT_PICTURE, since field initializers run in textual order and the
     * input port takes this output port as its linked port.
     */
    public final OutputPort<ImageBuffer> OUTPUTPORT_PICTURE = new OutputPort<>(PORT_TYPE_PICTURE);
    public final InputPort<ImageBuffer> INPUTPORT_PICTURE = new InputPort<>(PORT_TYPE_PICTURE,
            new CoreInterface<ImageBuffer>() {
                @Override
                public boolean needProcess() {
                    return needProcessPicture();
                }

                @Override
                public Object process(ImageBuffer data, ExtraBundle extra) {
                    // Java picks the ImageBuffer overload of processPicture from the static type;
                    // the file port below gets the ImageFile one. A subclass can swap this whole
                    // interface through setCoreInterface.
                    return processPicture(data, extra);
                }
            }, OUTPUTPORT_PICTURE);

    public final OutputPort<ImageFile> OUTPUTPORT_PICTURE_FILE = new OutputPort<>(PORT_TYPE_PICTURE_FILE);
    public final InputPort<ImageFile> INPUTPORT_PICTURE_FILE = new InputPort<>(PORT_TYPE_PICTURE_FILE,
            new CoreInterface<ImageFile>() {
                @Override
                public boolean needProcess() {
                    return needProcessPicture();
                }

                @Override
                public Object process(ImageFile data, ExtraBundle extra) {
                    return processPicture(data, extra);
                }
            }, OUTPUTPORT_PICTURE_FILE);

    /**
     * Has no linked output port, so set() returns the processed depth map to its caller and
     * nothing moves further.
     */
    public final InputPort<ImageBuffer> INPUTPORT_DEPTHMAP = new InputPort<>(PORT_TYPE_DEPTHMAP,
            new CoreInterface<ImageBuffer>() {
                @Override
                public boolean needProcess() {
                    return needProcessDepthMap();
                }

                @Override
                public Object process(ImageBuffer data, ExtraBundle extra) {
                    return processDepthMap(data, extra);
                }
            }, null);

    /**
     * The preview ports are private, so other code reaches them only through getInputPort or
     * getOutputPort with their port type.
     */
    private final OutputPort<Image> OUTPUTPORT_PREVIEW = new OutputPort<>(PORT_TYPE_PREVIEW);
    private final InputPort<Image> INPUTPORT_PREVIEW = new InputPort<>(PORT_TYPE_PREVIEW,
            new CoreInterface<Image>() {
                @Override
                public boolean needProcess() {
                    return needProcessPreview();
                }

                @Override
                public Object process(Image data, ExtraBundle extra) {
                    return processPreview(data, extra);
                }
            }, OUTPUTPORT_PREVIEW);

    private final OutputPort<ImageBuffer> OUTPUTPORT_BACKGROUND_PREVIEW = new OutputPort<>(PORT_TYPE_BACKGROUND_PREVIEW);
    private final InputPort<ImageBuffer> INPUTPORT_BACKGROUND_PREVIEW = new InputPort<>(PORT_TYPE_BACKGROUND_PREVIEW,
            new CoreInterface<ImageBuffer>() {
                @Override
                public boolean needProcess() {
                    return needProcessBackgroundPreview();
                }

                @Override
                public Object process(ImageBuffer data, ExtraBundle extra) {
                    return processBackgroundPreview(data, extra);
                }
            }, OUTPUTPORT_BACKGROUND_PREVIEW);

    /**
     * A Node is itself a NativeNode, but its native work is delegated to mNativeNode, which exists
     * only while the node is initialized.
     */
    protected Node(int id, CLog.Tag nodeTag, boolean hasNativeNode) {
        super();
        mNodeId = id;
        mNodeTag = nodeTag;
        mHasNativeNode = hasNativeNode;
    }

    public CLog.Tag getNodeTag() {
        return mNodeTag;
    }

    @Override
    public String toString() {
        return String.format(Locale.UK, "%s(id %d, %s)", mNodeTag, mNodeId, mState);
    }

    // ---- ports ----

    public static <T> void connectPort(OutputPort<T> outputPort, InputPort<T> inputPort) {
        // Replaces any earlier connection. A connected input port takes precedence over a data
        // callback in set(OutputPort, ...), so a callback on that output port stops being called.
        outputPort.mConnectedInputPort = inputPort;
    }

    public static <T> void setOutputPortDataCallback(OutputPort<T> outputPort, OutputPort.PortDataCallback<T> callback) {
        outputPort.mPortDataCallback = callback;
    }

    public static <T> Object set(InputPort<T> inputPort, T data) {
        // Gives every stage of the chain a non-null bundle, and the same instance is passed along,
        // so a value one node puts in it is seen by the nodes after it.
        return set(inputPort, data, new ExtraBundle());
    }

    /**
     * Runs data through the port's node: when the node needs it, its CoreInterface processes the
     * data, otherwise the data passes unchanged. A non-null result moves on to the linked output
     * port; the value returned is what the end of the chain returned.
     */
    public static <T> Object set(InputPort<T> inputPort, T data, ExtraBundle extraBundle) {
        // Trace: node A is active and node B is only initialized. Data set on A's
        // INPUTPORT_PICTURE goes through A's processPicture, then to OUTPUTPORT_PICTURE, then to
        // B's INPUTPORT_PICTURE, and B passes it on unchanged. If B's output has a callback, the
        // callback receives the data and the call returns it.
        CoreInterface<T> coreInterface = inputPort.mCoreInterface;
        Object result = data;
        if (coreInterface != null && coreInterface.needProcess()) {
            result = coreInterface.process(data, extraBundle);
        }
        // Raw type, because the processed result is an Object whose type is no longer tied to T.
        OutputPort linkedOutputPort = inputPort.mLinkedOutputPort;
        // A null result ends the chain here, so no later node or callback sees it and the caller
        // gets null.
        if (result == null || linkedOutputPort == null) {
            return result;
        }
        return set(linkedOutputPort, result, extraBundle);
    }

    public static <T> Object set(OutputPort<T> outputPort, T data, ExtraBundle extraBundle) {
        InputPort<T> connectedInputPort = outputPort.mConnectedInputPort;
        if (connectedInputPort != null) {
            return set(connectedInputPort, data, extraBundle);
        }
        OutputPort.PortDataCallback<T> callback = outputPort.mPortDataCallback;
        if (callback != null) {
            callback.onDataReceived(data, extraBundle);
        }
        // With neither a connection nor a callback, the data just returns to the caller.
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T> InputPort<T> getInputPort(PortType<T> portType) {
        // Returns null when this node made no port of the given type; the cast matches because
        // each port registers under its own PortType.
        return (InputPort<T>) mInputPorts.get(portType);
    }

    @SuppressWarnings("unchecked")
    public <T> OutputPort<T> getOutputPort(PortType<T> portType) {
        return (OutputPort<T>) mOutputPorts.get(portType);
    }

    public <T> CoreInterface<T> getCoreInterface(PortType<T> portType) {
        InputPort<T> inputPort = getInputPort(portType);
        return inputPort != null ? inputPort.mCoreInterface : null;
    }

    // ---- processing hooks: an active node processes, the defaults pass data through ----

    public boolean needProcessPicture() {
        // By default only an ACTIVATED node processes; an INITIALIZED but inactive node passes
        // data through set() unchanged.
        return isActivated();
    }

    public boolean needProcessPreview() {
        return isActivated();
    }

    public boolean needProcessBackgroundPreview() {
        return isActivated();
    }

    public boolean needProcessCustom() {
        return isActivated();
    }

    public boolean needProcessDepthMap() {
        return isActivated();
    }

    protected ImageBuffer processPicture(ImageBuffer picture, ExtraBundle extraBundle) {
        return picture;
    }

    protected ImageFile processPicture(ImageFile picture, ExtraBundle extraBundle) {
        return picture;
    }

    protected Image processPreview(Image preview, ExtraBundle extraBundle) {
        return preview;
    }

    protected ImageBuffer processBackgroundPreview(ImageBuffer preview, ExtraBundle extraBundle) {
        return preview;
    }

    protected ImageBuffer processCustom(ImageBuffer data, ExtraBundle extraBundle) {
        return data;
    }

    protected ImageBuffer processDepthMap(ImageBuffer depthMap, ExtraBundle extraBundle) {
        return depthMap;
    }

    // ---- life cycle ----

    public boolean isInitialized() {
        // ACTIVATED counts as initialized, since activation is a sub-state of an initialized node.
        return mState == State.INITIALIZED || mState == State.ACTIVATED;
    }

    public boolean isInitializing() {
        return mState == State.INITIALIZING;
    }

    public boolean isDeInitialized() {
        return mState == State.DEINITIALIZED;
    }

    public boolean isActivated() {
        return mState == State.ACTIVATED;
    }

    public void initializeNode(Boolean enable, boolean asyncInit) {
        // enable is unboxed, so a null value throws NullPointerException; a true value always asks
        // for an active node.
        if (enable) {
            initialize(true, asyncInit);
        } else {
            deinitialize();
        }
    }

    public void initialize(boolean activate) {
        initialize(activate, false);
    }

    public void initialize(boolean activate, boolean asyncInit) {
        initialize(activate, asyncInit, 0);
    }

    public void initialize(boolean activate, boolean asyncInit, long delay) {
        mStateLock.lock();
        try {
            CLog.i(getNodeTag(), "initialize - activate %b, asyncInit %b(delay %dms)", activate, asyncInit, delay);
            // A call made while an initialization is running is dropped, even one asking for a
            // different activation.
            if (isInitializing()) {
                CLog.w(getNodeTag(), "initialize - already node is initializing, ignore");
                return;
            }
            // An initialized node is not initialized again; the call only changes its activation
            // if that differs.
            if (isInitialized()) {
                if (isActivated() != activate) {
                    setActivate(activate);
                }
                return;
            }

            // Allows only DEINITIALIZED here, so a call during deinitialization throws, rewrapped
            // below with the node tag.
            mState.checkTransitState(State.INITIALIZING);
            if (asyncInit) {
                // The caller is not the initializing thread, so its own native calls have to wait
                // like any other thread's.
                mInitializingThreadId = -1;
                // The state is set before the lock is released, so a deinitialize or native call
                // that comes in before the timer fires already sees INITIALIZING and waits.
                mState = State.INITIALIZING;
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A one-shot schedule; cancelling from inside run lets the Timer's thread
                        // end after this task.
                        timer.cancel();
                        mInitializingThreadId = Thread.currentThread().getId();

                        initializeInternal(activate);

                        mStateLock.lock();
                        try {
                            // If initializeInternal failed, the state is DEINITIALIZED and
                            // setActivate ignores the request. signalAll still wakes the waiters
                            // so they can see the failure.
                            setActivate(activate);
                            mInitializedCond.signalAll();
                        } finally {
                            mStateLock.unlock();
                        }
                    }
                }, delay);
                return;
            }
            mInitializingThreadId = Thread.currentThread().getId();
            mState = State.INITIALIZING;
        } catch (IllegalStateException e) {
            throw new IllegalStateException(String.format(Locale.UK, "%s: initialize fail - state transition error, %s", getNodeTag(), e));
        } finally {
            mStateLock.unlock();
        }

        // Runs without mStateLock held; threads that call in meanwhile see INITIALIZING and wait
        // on mInitializedCond, which releases the lock.
        initializeInternal(activate);

        mStateLock.lock();
        try {
            setActivate(activate);
            mInitializedCond.signalAll();
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Loads the native node and runs onInitialized with the commands tried before; runs in the
     * INITIALIZING state. Success leaves the node initialized and inactive; a failure releases the
     * native node and leaves it deinitialized.
     */
    protected void initializeInternal(boolean activate) {
        TraceWrapper.traceBegin(getNodeTag().toString() + "-initializeInternal");
        try {
            if (mHasNativeNode) {
                mNativeNode = new NativeNode(mNodeId);
            }
            // Takes a snapshot of the pending commands and clears them under one lock, so commands
            // kept while this runs are neither lost nor replayed twice. Plain commands come first,
            // then the property commands.
            Map<NativeNode.Command<?>, Object[]> pendingCommands = new LinkedHashMap<>();
            synchronized (mPendingCommands) {
                pendingCommands.putAll(mPendingCommands);
                for (Map.Entry<NativeNode.Command<?>, Map<Object, Object[]>> entry : mPendingPropertyCommands.entrySet()) {
                    // values().toArray() yields an Object[] whose elements are the args arrays,
                    // which is why onInitialized casts each element back to Object[].
                    pendingCommands.put(entry.getKey(), entry.getValue().values().toArray());
                }
                mPendingCommands.clear();
                mPendingPropertyCommands.clear();
            }
            onInitialized(pendingCommands);
            // Leaves the node initialized but inactive; the caller then applies the requested
            // activation under the lock.
            mState = State.INITIALIZED;
        } catch (RuntimeException e) {
            CLog.e(getNodeTag(), "initialize fail - " + e);
            // The pending commands were already cleared above, so they are not kept for a later
            // initialize.
            releaseNativeNode();
            mState = State.DEINITIALIZED;
        } finally {
            mInitializingThreadId = -1;
            TraceWrapper.traceEnd();
        }
    }

    /**
     * Sends the commands tried while the node was not initialized, in the order they came.
     * Subclasses call it after their own native init.
     */
    protected void onInitialized(Map<NativeNode.Command<?>, Object[]> commands) {
        for (Map.Entry<NativeNode.Command<?>, Object[]> entry : commands.entrySet()) {
            if (mPropertyTypeCommands.contains(entry.getKey())) {
                // For the example {3: [3, y], 5: [5, z]}, this makes nativeCall(cmd, 3, y) and
                // then nativeCall(cmd, 5, z).
                for (Object args : entry.getValue()) {
                    // Passes canCallNative because this thread is the recorded initializing
                    // thread. A node without a native part never keeps commands, so the map is
                    // empty there.
                    nativeCall(entry.getKey(), (Object[]) args);
                }
            } else {
                nativeCall(entry.getKey(), entry.getValue());
            }
        }
    }

    protected void onDeinitialized() {
    }

    public void setActivate(boolean activate) {
        mStateLock.lock();
        try {
            // Only INITIALIZED and ACTIVATED may change activation; in any other state the request
            // is only logged.
            if (!isInitialized()) {
                CLog.w(getNodeTag(), "setActivate(%b) ignored - state %s", activate, mState);
                return;
            }
            mState = activate ? State.ACTIVATED : State.INITIALIZED;
        } finally {
            mStateLock.unlock();
        }
    }

    public void deinitialize() {
        mStateLock.lock();
        try {
            CLog.i(getNodeTag(), "deinitialize");
            if (isDeInitialized()) {
                return;
            }
            // await releases mStateLock while waiting. The state check and the signal both happen
            // under that lock, so the signal can't slip in between the check and the wait.
            if (mState.compareState(State.INITIALIZING)) {
                try {
                    if (!mInitializedCond.await(INITIALIZED_WAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        throw new InvalidOperationException(
                                String.format(Locale.UK, "%s: deinitialize fail - waiting time for node initializing is expired", getNodeTag()));
                    }
                } catch (InterruptedException e) {
                    throw new InvalidOperationException(String.format(Locale.UK, "%s: deinitialize fail - get interrupt during waiting for node initializing, %s", getNodeTag(), e));
                }
                // The initialization woke us but failed, so there is nothing left to release.
                if (isDeInitialized()) {
                    return;
                }
            }
            // Throws during a concurrent deinitialize, since DEINITIALIZING can only be entered
            // from INITIALIZED or ACTIVATED.
            mState.checkTransitState(State.DEINITIALIZING);
            mState = State.DEINITIALIZING;
        } catch (IllegalStateException e) {
            throw new IllegalStateException(String.format(Locale.UK, "%s: deinitialize fail - state transition error, %s", getNodeTag(), e));
        } finally {
            mStateLock.unlock();
        }

        TraceWrapper.traceBegin(getNodeTag().toString() + "-onDeinitialized");
        // Runs without the lock while the state is DEINITIALIZING, a state in which canCallNative
        // still allows native calls, so subclasses can send final commands here.
        onDeinitialized();
        TraceWrapper.traceEnd();
        mStateLock.lock();
        try {
            releaseNativeNode();
            mState = State.DEINITIALIZED;
        } finally {
            mStateLock.unlock();
        }
    }

    protected void releaseNativeNode() {
        // The null check makes a second release do nothing, which covers both a failed init and a
        // later deinitialize.
        if (mNativeNode != null) {
            mNativeNode.releaseNode();
            mNativeNode = null;
        }
    }

    public void release() {
        if (!isDeInitialized()) {
            deinitialize();
        }
    }

    protected void printDummyMethodCallingMessage(String methodName) {
        CLog.w(getNodeTag(), "%s is called on a dummy node", methodName);
    }

    // ---- native binding ----

    /**
     * Calls the native node; throws InvalidOperationException when the node is not initialized.
     */
    @Override
    public <RET> RET nativeCall(NativeNode.Command<RET> command, Object... args) {
        // Passes this node's own lock and condition, so native calls share the lifecycle lock and
        // wait out an initialization the same way.
        return nativeCallInternal("nativeCall", mStateLock, mInitializedCond, command, args);
    }

    /**
     * Like nativeCall, but on a node that is not initialized it keeps the arguments for
     * onInitialized and returns null.
     */
    protected <RET> RET tryNativeCall(NativeNode.Command<RET> command, Object... args) {
        return tryNativeCallInternal("tryNativeCall", mStateLock, mInitializedCond, command, args);
    }

    @Override
    public void setNativeCallback(NativeNode.NativeCallback nativeCallback) {
        if (mNativeNode == null) {
            throw new InvalidOperationException(String.format(Locale.UK, "%s: setNativeCallback fail - no native node", getNodeTag()));
        }
        mNativeNode.setNativeCallback(nativeCallback);
    }

    /**
     * Callers must hold lock, because cond.await needs it and releases it while waiting. An
     * interrupt or a timeout falls through to the check below: if another thread is still
     * initializing, the answer is false; if the init failed, mNativeNode is null and the answer is
     * also false.
     */
    private boolean canCallNative(String name, ReentrantLock lock, Condition cond) {
        if (mState == State.INITIALIZING && mInitializingThreadId != Thread.currentThread().getId()) {
            try {
                cond.await(INITIALIZED_WAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                CLog.w(getNodeTag(), "%s - interrupted while waiting initialization", name);
            }
        }
        State state = mState;
        return mNativeNode != null && (state == State.INITIALIZED || state == State.ACTIVATED
                || state == State.DEINITIALIZING
                || (state == State.INITIALIZING && mInitializingThreadId == Thread.currentThread().getId()));
    }

    protected <RET> RET nativeCallInternal(String name, ReentrantLock lock, Condition cond,
                                           NativeNode.Command<RET> command, Object... args) {
        // The lock is held for the whole native call, so native calls on one node run one at a
        // time and lifecycle changes wait for them.
        lock.lock();
        try {
            if (!canCallNative(name, lock, cond)) {
                throw new InvalidOperationException(String.format(Locale.UK, "%s: %s(%s) fail - state %s",
                        getNodeTag(), name, command, mState));
            }
            return mNativeNode.nativeCall(command, args);
        } finally {
            lock.unlock();
        }
    }

    protected <RET> RET tryNativeCallInternal(String name, ReentrantLock lock, Condition cond,
                                              NativeNode.Command<RET> command, Object... args) {
        lock.lock();
        try {
            if (!canCallNative(name, lock, cond)) {
                // A node without a native part keeps nothing, so such calls just return null.
                if (mHasNativeNode) {
                    synchronized (mPendingCommands) {
                        // args[0] is the property id key, so a property command with no arguments
                        // goes into the plain map instead.
                        if (mPropertyTypeCommands.contains(command) && args.length > 0) {
                            mPendingPropertyCommands.computeIfAbsent(command, k -> new LinkedHashMap<>()).put(args[0], args);
                        } else {
                            mPendingCommands.put(command, args);
                        }
                    }
                }
                CLog.v(getNodeTag(), "%s(%s) - node is not initialized, kept for initialization", name, command);
                // A caller that expects a value receives null whenever the command was only kept.
                return null;
            }
            return mNativeNode.nativeCall(command, args);
        } finally {
            lock.unlock();
        }
    }

    // ---- nested types ----

    public enum State {
        DEINITIALIZED,
        INITIALIZING,
        INITIALIZED,
        ACTIVATED,
        DEINITIALIZING;

        public boolean compareState(State state) {
            // Identity test; it has the same effect as ==.
            return this == state;
        }

        /**
         * DEINITIALIZED -> INITIALIZING -> INITIALIZED <-> ACTIVATED -> DEINITIALIZING -> DEINITIALIZED.
         */
        public void checkTransitState(State next) {
            boolean allowed;
            switch (next) {
                case INITIALIZING:
                    allowed = this == DEINITIALIZED;
                    break;
                case INITIALIZED:
                case ACTIVATED:
                    // Also allows INITIALIZED or ACTIVATED as a source, so repeated activation
                    // changes pass. Only initialize and deinitialize call this check; other state
                    // writes are direct.
                    allowed = this == INITIALIZING || this == INITIALIZED || this == ACTIVATED;
                    break;
                case DEINITIALIZING:
                    allowed = this == INITIALIZED || this == ACTIVATED;
                    break;
                default:
                    // The remaining target is DEINITIALIZED, allowed from INITIALIZING so that a
                    // failed initialization can fall back.
                    allowed = this == DEINITIALIZING || this == INITIALIZING;
                    break;
            }
            if (!allowed) {
                throw new IllegalStateException(String.format(Locale.UK, "can't transit state from %s to %s", this, next));
            }
        }
    }

    /**
     * A port type is made as an anonymous subclass, {@code new PortType<ImageBuffer>("NAME") {}}, so
     * that its data class can be read back. Two port types with the same name and data class are
     * equal, so ports made by different nodes can be linked.
     */
    public abstract static class PortType<T> {
        private final String mName;
        private final Class<T> mType;

        @SuppressWarnings("unchecked")
        public PortType(String name) {
            mName = name;
            // getClass() returns the anonymous subclass, whose generic superclass, such as
            // PortType<ImageBuffer>, holds the data class at index 0.
            mType = (Class<T>) ReflectionUtils.getGenericSuperParameterClass(getClass(), 0);
        }

        public Class<T> getType() {
            return mType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PortType)) {
                return false;
            }
            PortType<?> other = (PortType<?>) o;
            // Objects.equals covers a null data class. Two separate anonymous
            // PortType<ImageBuffer>("PICTURE") instances compare equal here and also hash alike
            // below.
            return mName.equals(other.mName) && Objects.equals(mType, other.mType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mName, mType);
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "PortType(%s, %s)", mName, mType == null ? null : mType.getSimpleName());
        }
    }

    /**
     * needProcess is checked before process. process may return a value of another type, and set()
     * forwards it through a raw output port.
     */
    public interface CoreInterface<T> {
        boolean needProcess();

        Object process(T data, ExtraBundle extraBundle);
    }

    /**
     * Input side of a node; made inside a node, it registers itself with that node by its type.
     */
    public class InputPort<T> {
        private final PortType<T> mPortType;
        /**
         * Not final, so that a subclass can replace the processing through setCoreInterface after
         * the port is built.
         */
        private CoreInterface<T> mCoreInterface;
        private OutputPort<T> mLinkedOutputPort;

        public InputPort(PortType<T> portType, CoreInterface<T> coreInterface, OutputPort<T> linkedOutputPort) {
            mPortType = portType;
            mCoreInterface = coreInterface;
            mLinkedOutputPort = linkedOutputPort;
            // Registration happens while the Node's fields are initialized, so every port already
            // exists when a subclass constructor runs.
            mInputPorts.put(portType, this);
        }

        public PortType<T> getPortType() {
            return mPortType;
        }

        public void setCoreInterface(CoreInterface<T> coreInterface) {
            mCoreInterface = coreInterface;
        }

        public void connectOutputPort(OutputPort<T> outputPort) {
            // Sets the output port that set() forwards this port's processed result to. The
            // downstream connection of an output port is made by Node.connectPort instead.
            mLinkedOutputPort = outputPort;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "InputPort(%s) of %s", mPortType, Node.this);
        }
    }

    /**
     * Output side of a node; made inside a node, it registers itself with that node by its type.
     */
    public class OutputPort<T> {
        private final PortType<T> mPortType;
        /**
         * Volatile, so a connection or callback set on one thread is seen by the threads that call
         * set().
         */
        private volatile InputPort<T> mConnectedInputPort;
        private volatile PortDataCallback<T> mPortDataCallback;

        public OutputPort(PortType<T> portType) {
            mPortType = portType;
            mOutputPorts.put(portType, this);
        }

        public PortType<T> getPortType() {
            return mPortType;
        }

        @Override
        public String toString() {
            return String.format(Locale.UK, "OutputPort(%s) of %s", mPortType, Node.this);
        }

        public interface PortDataCallback<T> {
            /**
             * Called on the thread that called set(), with the same ExtraBundle that went through
             * the chain.
             */
            void onDataReceived(T data, ExtraBundle extraBundle);
        }
    }
}
