/*
 * Builds a linear pipeline of nodes joined output port to input port, runs data through it, and
 * links pipelines end to end. addNode and insertNode wire the ports and record each node with the
 * port type that feeds it. A name-keyed pool lets callers look nodes up by class or key name.
 * process pushes input into the first node's input port and casts what comes back to the Key's
 * output class. processFull carries the result on through each following chain and passes data
 * unchanged through disabled ones. Structural changes are synchronized on the chain, and release
 * empties it, so later processing fails until nodes are added again.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ReflectionUtils;
import com.sec.android.app.TraceWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The basic class for node pipeline.
 */
public class NodeChain<InputData_T, OutputData_T> {
    private static final CLog.Tag TAG = new CLog.Tag(NodeChain.class.getSimpleName());

    /**
     * Identifies a chain by id and by the port type its first node must accept. The input and
     * output data classes are read through ReflectionUtils from the concrete subclass's generic
     * superclass parameters: index 0 for input, index 1 for output.
     */
    public static abstract class Key<InputData_T, OutputData_T> {
        private final int mId;
        private final Node.PortType<InputData_T> mPortType;
        private final Class<InputData_T> mInputDataClass;
        private final Class<OutputData_T> mOutputDataClass;

        public Key(int id, Node.PortType<InputData_T> portType) {
            this.mId = id;
            this.mPortType = portType;
            this.mInputDataClass = (Class<InputData_T>)ReflectionUtils
                    .getGenericSuperParameterClass(getClass(), 0);
            this.mOutputDataClass = (Class<OutputData_T>)ReflectionUtils
                    .getGenericSuperParameterClass(getClass(), 1);
        }

        public int getId() {
            return mId;
        }

        public Node.PortType<InputData_T> getPortType() {
            return mPortType;
        }

        public Class<InputData_T> getInputDataClass() {
            return mInputDataClass;
        }

        public Class<OutputData_T> getOutputDataClass() {
            return mOutputDataClass;
        }
    }

    /**
     * Pairs a node with the port type that connects its input to the previous node's output; for
     * the first node this equals the Key's port type. insertNode and removeNode reuse it to rewire
     * neighbours.
     */
    private static class NodeConnectionInfo {
        private final Node mNode;
        private final Node.PortType mConnectionPortType;

        public NodeConnectionInfo(Node node, Node.PortType connectionPortType) {
            mNode = node;
            mConnectionPortType = connectionPortType;
        }

        public Node getNode() {
            return mNode;
        }

        public Node.PortType getConnectionPortType() {
            return mConnectionPortType;
        }
    }

    private final Key<InputData_T, OutputData_T> mKey;
    /**
     * List order is pipeline order: each entry's input is wired to the output of the entry before
     * it.
     */
    private final List<NodeConnectionInfo> mNodeConnectionInfoList;
    /**
     * Entry point for process; it is null when the chain is empty or has been released.
     */
    private Node.InputPort<InputData_T> mFirstNodeInputPort;
    /**
     * Concurrent map, so getNode can read it without taking the chain lock. Several names may map
     * to one node, but reusing a name replaces the earlier entry.
     */
    private final Map<String, Node> mNodePool;
    /**
     * When false, process returns null and processFull passes its input through this chain
     * unchanged.
     */
    private boolean mEnabled;

    /**
     * Raw-typed link used by processFull; connectNodeChain checks its input class against this
     * chain's output class.
     */
    private NodeChain mNextNodeChain;

    public NodeChain(Key<InputData_T, OutputData_T> key) {
        mKey = key;
        mNodeConnectionInfoList = new ArrayList<>();
        mNodePool = new ConcurrentHashMap<>();
        mEnabled = true;
    }

    public Key<InputData_T, OutputData_T> getKey() {
        return mKey;
    }

    /**
     * Registers the node under the simple name of nodeClass.
     */
    public <Node_T extends Node, ConnectionPort_T> void addNode(Node_T newNode, Class<? super Node_T> nodeClass, Node.PortType<ConnectionPort_T> connectPortType) {
        addNode(newNode, nodeClass, null, connectPortType);
    }

    /**
     * Add the dataProcessNode in the nodeChain.
     *
     * @param newNode
     * @param nodeClass
     * @param keyName
     * @param connectPortType InputPort by this connectPortType is connected with outputPort of last node.
     */
    public synchronized <Node_T extends Node, ConnectionPort_T> void addNode(
            Node_T newNode, Class<? super Node_T> nodeClass, String keyName,
            Node.PortType<ConnectionPort_T> connectPortType) {
        Node.InputPort newNodeInputPort = newNode.getInputPort(connectPortType);
        if (newNodeInputPort == null) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "newNode(%s) doesn't have inputPort which corresponds with connectPortType(%s)", newNode, connectPortType));
        }
        // The first node becomes the chain's entry, so its port type must equal the Key's; a Key
        // built with port type P rejects a first node added with any other type.
        if (mNodeConnectionInfoList.isEmpty()) {
            if(!mKey.getPortType().equals(connectPortType)) {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "connectPortType(%s) isn't equal with nodeChain inputPortType(%s)", connectPortType, mKey.getPortType()));
            }
            mFirstNodeInputPort = newNodeInputPort;
        } else {

            // Later nodes are appended after the current last node, whose output port of the same
            // type feeds the new input.
            NodeConnectionInfo lastNodeInfo = mNodeConnectionInfoList.get(mNodeConnectionInfoList.size() - 1);
            Node.OutputPort lastNodeOutputPort = lastNodeInfo.getNode().getOutputPort(
                    connectPortType);
            if (lastNodeOutputPort == null) {
                // Ports are checked before anything is connected, so a failed add leaves the chain
                // unchanged.
                throw new InvalidOperationException(
                        String.format(Locale.UK, "lastNode(%s) doesn't have outputPort which corresponds with connectPortType(%s)", lastNodeInfo.getNode(), connectPortType));
            }
            Node.connectPort(lastNodeOutputPort, newNodeInputPort);
        }
        mNodeConnectionInfoList.add(new NodeConnectionInfo(newNode, connectPortType));
        // With no key name, a node added with class FooNode is stored as "FooNode". A second add
        // under the same name replaces the pool entry, while the list keeps both nodes.
        mNodePool.put(keyName == null || keyName.isEmpty() ? nodeClass.getSimpleName() : keyName, newNode);
    }

    public synchronized  <NNC_InputData_T, NNC_OutputData_T> void connectNodeChain(NodeChain<NNC_InputData_T, NNC_OutputData_T> nextNodeChain) {
        Class<NNC_InputData_T> nextInputDataClass = nextNodeChain.mKey.getInputDataClass();
        Class<OutputData_T> outputDataClass = mKey.getOutputDataClass();

        // Chains join only when the types match exactly: a chain whose output class is A may feed
        // only a chain whose Key input class is A.
        if (!Objects.equals(nextInputDataClass, outputDataClass)) {
            throw new InvalidOperationException(
                    String.format(Locale.UK, "connectNodeChain fail - next nodeChain(key id %d) inputClass(%s) doesn't correspond with this nodeChain(key id %d) outputClass(%s)",
                            nextNodeChain.mKey.getId(), nextInputDataClass, mKey.getId(), outputDataClass));
        }

        // Replaces any earlier link, because only one next chain is kept.
        mNextNodeChain = nextNodeChain;
    }

    public synchronized void enableNodeChain(boolean enable) {
        mEnabled = enable;
    }

    public NodeChain getNextNodeChain() {
        return mNextNodeChain;
    }

    /**
     * Insert another node in the nodeChain.
     *
     * @param preNode          the node object which the another node needs to be connect.
     * @param newNode
     * @param newNodeClass
     * @param connectPortType  the connectionPortType between preNode and newNode.
     */
    public <Node_T extends Node, ConnectionPort_T> void insertNode(Node_T preNode,
            Node_T newNode, Class<? super Node_T> newNodeClass,
            Node.PortType<ConnectionPort_T> connectPortType) {
        insertNode(preNode, newNode, newNodeClass, null, connectPortType);
    }

    /**
     * Insert another node in the nodeChain.
     *
     * @param preNode          the node object which the another node needs to be connect.
     * @param newNode
     * @param newNodeClass
     * @param keyName
     * @param connectPortType  the connectionPortType between preNode and newNode.
     */
    public synchronized <Node_T extends Node, ConnectionPort_T> void insertNode(
            Node_T preNode, Node_T newNode, Class<? super Node_T> newNodeClass, String keyName,
            Node.PortType<ConnectionPort_T> connectPortType) {
        NodeConnectionInfo thisNodeInfo = null;
        NodeConnectionInfo nextNodeInfo = null;
        // One pass finds preNode and the entry right after it; if several entries equal preNode,
        // the first one is used.
        for (NodeConnectionInfo nodeInfo : mNodeConnectionInfoList) {
            if (thisNodeInfo != null) {
                nextNodeInfo = nodeInfo;
                break;
            }

            if (nodeInfo.getNode().equals(preNode)) {
                thisNodeInfo = nodeInfo;
            }
        }

        if (thisNodeInfo == null) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "preNode(%s) doesn't exist in nodeList", preNode));
        }

        // Every needed port is checked before any rewiring, so an invalid insert throws and leaves
        // the chain unchanged.
        Node.InputPort newNodeInputPort = newNode.getInputPort(connectPortType);
        if (newNodeInputPort == null) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "newNode(%s) doesn't have inputPort which corresponds with connectPortType(%s)", newNode, connectPortType));
        }
        Node.OutputPort preNodeOutputPort = preNode.getOutputPort(connectPortType);
        if (preNodeOutputPort == null) {
            throw new IllegalArgumentException(
                    String.format(Locale.UK, "preNode(%s) doesn't have outputPort which corresponds with connectPortType(%s)", preNode, connectPortType));
        }
        Node.OutputPort newNodeOutputPort = null;
        if (nextNodeInfo != null) {
            // The new node must offer an output of the port type the next node was attached with,
            // because that link is rebuilt through the new node.
            newNodeOutputPort = newNode
                    .getOutputPort(nextNodeInfo.getConnectionPortType());
            if (newNodeOutputPort == null) {
                throw new IllegalArgumentException(
                        String.format(Locale.UK, "newNode(%s) doesn't have outputPort which corresponds with connectPortType(%s)", newNode, nextNodeInfo.getConnectionPortType()));
            }
        }
        Node.connectPort(preNodeOutputPort, newNodeInputPort);

        if (nextNodeInfo != null) {
            Node.InputPort nextNodeInputPort = nextNodeInfo.getNode()
                    .getInputPort(nextNodeInfo.getConnectionPortType());
            Node.connectPort(newNodeOutputPort, nextNodeInputPort);
        }

        // Inserted right after preNode so list order keeps matching the wiring; the next node
        // keeps its recorded port type.
        mNodeConnectionInfoList
                .add(mNodeConnectionInfoList.indexOf(thisNodeInfo) + 1,
                        new NodeConnectionInfo(newNode, connectPortType));
        mNodePool.put(keyName == null || keyName.isEmpty() ? newNodeClass.getSimpleName() : keyName, newNode);
    }

    public synchronized void removeNode(Node node) {
        NodeConnectionInfo thisNodeInfo = null;
        NodeConnectionInfo nextNodeInfo = null;
        for (NodeConnectionInfo nodeInfo : mNodeConnectionInfoList) {
            if (thisNodeInfo != null) {
                nextNodeInfo = nodeInfo;
                break;
            }

            if (nodeInfo.getNode().equals(node)) {
                thisNodeInfo = nodeInfo;
            }
        }

        if (thisNodeInfo == null) {
            // Removing a node that is not in the chain does nothing.
            return;
        }

        // disconnect from next node
        if (nextNodeInfo != null) {
            Node.OutputPort thisNodeOutputPort = node.getOutputPort(nextNodeInfo.getConnectionPortType());
            Node.connectPort(thisNodeOutputPort, null);
        }

        int thisNodeIndex = mNodeConnectionInfoList.indexOf(thisNodeInfo);
        // At index 0 the removed node was the entry, so the next node's input of the Key port type
        // becomes the new entry, or null if the chain is now empty.
        if (thisNodeIndex < 1) {
            Node.InputPort nextNodeInputPort = null;
            if (nextNodeInfo != null) {
                nextNodeInputPort = nextNodeInfo.getNode().getInputPort(mKey.getPortType());
                if (nextNodeInputPort == null) {
                    throw new InvalidOperationException(
                            String.format(Locale.UK, "nextNode(%s) of removeNode doesn't have inputPort which corresponds with nodeChain inputPortType(%s)", nextNodeInfo.getNode(), mKey.getPortType()));
                }
            }
            mFirstNodeInputPort = nextNodeInputPort;
        } else {
            // Otherwise the previous node is cut off and joined straight to any next node, using
            // the port type the next node was attached with. For A-B-C, removing B wires A's
            // output to C's input.
            NodeConnectionInfo preNodeInfo = mNodeConnectionInfoList.get(thisNodeIndex - 1);
            Node.OutputPort preNodeOutputPort = preNodeInfo.getNode().getOutputPort(thisNodeInfo.getConnectionPortType());
            Node.connectPort(preNodeOutputPort, null);

            if (nextNodeInfo != null) {
                Node.OutputPort resetOutputPort = preNodeInfo.getNode().getOutputPort(nextNodeInfo.getConnectionPortType());
                if (resetOutputPort == null) {
                    throw new InvalidOperationException(
                            String.format(Locale.UK, "preNode(%s) of removeNode doesn't have outputPort which corresponds with nextNode of removeNode's connectPortType(%s)", preNodeInfo.getNode(), nextNodeInfo.getConnectionPortType()));
                }
                Node.InputPort resetInputPort = nextNodeInfo.getNode().getInputPort(nextNodeInfo.getConnectionPortType());
                Node.connectPort(resetOutputPort, resetInputPort);
            }
        }

        mNodeConnectionInfoList.remove(thisNodeInfo);
        // Drops a pool entry that holds this node, whatever name it was stored under.
        mNodePool.values().remove(thisNodeInfo.getNode());
    }

    public <T extends Node> T getNode(Class<T> nodeClass) {
        return getNode(nodeClass, null);
    }

    /**
     * Looks up keyName, or the class's simple name when keyName is null or empty. A missing name
     * gives null; a node of another class under that name also gives null, because the cast
     * failure is caught.
     */
    public <T extends Node> T getNode(Class<T> nodeClass, String keyName) {
        try {
            return nodeClass.cast(mNodePool.get(keyName == null || keyName.isEmpty() ? nodeClass.getSimpleName() : keyName));
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Returns a new list in pipeline order, so callers can change it without affecting the chain.
     */
    public synchronized List<Node> getNodeList() {
        List<Node> result = new ArrayList<>();
        for(NodeConnectionInfo nodeInfo : mNodeConnectionInfoList) {
            result.add(nodeInfo.getNode());
        }
        return result;
    }
    /**
     * Wraps the call in a trace section and supplies a fresh ExtraBundle.
     */
    public OutputData_T process(InputData_T input) {
        TraceWrapper.traceBegin(TAG + "-process");
        OutputData_T outputState = process(input, new ExtraBundle());
        TraceWrapper.traceEnd();
        return outputState;
    }

    public synchronized OutputData_T process(InputData_T input, ExtraBundle extraBundle) {
        // A disabled chain returns null without running any node.
        if(!mEnabled) {
            return null;
        }
        if(mFirstNodeInputPort == null) {
            throw new InvalidOperationException(String.format(Locale.UK, "any node doesn't exist in nodeChain(key id %d) or released", mKey.getId()));
        }

        try {
            // Node.set feeds the first input port, and its return value is taken as the chain's
            // result.
            Object outputState = Node.set(mFirstNodeInputPort, input, extraBundle);
            Class<OutputData_T> outputClass = mKey.getOutputDataClass();
            // A Void output class always gives null; otherwise a result of the wrong type becomes
            // InvalidOperationException.
            return !outputClass.equals(Void.class) ? outputClass.cast(outputState) : null;
        } catch (ClassCastException e) {
            throw new InvalidOperationException(String.format(Locale.UK, "nodeChain(key id %d) process fail", mKey.getId()), e);
        }
    }

    public <Return_T> Return_T processFull(Class<Return_T> returnClazz, InputData_T input) {
        return processFull(returnClazz, input, new ExtraBundle());
    }

    /**
     * The result of the last chain reached is cast to returnClazz; Void gives null.
     */
    public <Return_T> Return_T processFull(Class<Return_T> returnClazz, InputData_T input, ExtraBundle extraBundle) {
        try {
            Object output = processFullInternal(input, extraBundle);
            return !returnClazz.equals(Void.class) ? returnClazz.cast(output) : null;
        } catch (ClassCastException e) {
            throw new InvalidOperationException(String.format(Locale.UK, "nodeChain(key id %d) processFull fail", mKey.getId()), e);
        }
    }

    private Object processFullInternal(InputData_T input, ExtraBundle extraBundle) {
        NodeChain nextNodeChain;
        // Only this chain's own work and the read of its link run under its lock. The lock is
        // released before the recursive call, so this path never holds two chains' locks at once.
        synchronized (this) {
            if(mEnabled) {
                if (mFirstNodeInputPort == null) {
                    throw new InvalidOperationException(String.format(Locale.UK, "any node doesn't exist in nodeChain(key id %d) or released", mKey.getId()));
                }
                input = (InputData_T) Node.set(mFirstNodeInputPort, input, extraBundle);
            }

            nextNodeChain = mNextNodeChain;
        }

        try {
            // The walk stops at the first null result or at the last chain. With A enabled, B
            // disabled and C enabled, A processes the input, B passes it on unchanged, and C's
            // result is returned.
            boolean ended = input == null || nextNodeChain == null;
            // The value is cast to the next chain's input class before the call; a mismatch is
            // reported with the next chain's key id.
            return ended ? input : nextNodeChain.processFullInternal(nextNodeChain.getKey().getInputDataClass().cast(input), extraBundle);
        } catch (ClassCastException e) {
            throw new InvalidOperationException(String.format(Locale.UK, "nodeChain(key id %d) processFullInternal fail", nextNodeChain.mKey.getId()), e);
        }
    }


    public synchronized void setActivate(boolean activate) {
        for (NodeConnectionInfo nodeInfo : mNodeConnectionInfoList) {
            nodeInfo.getNode().setActivate(activate);
        }
    }

    /**
     * An empty chain counts as initialized; a single uninitialized node makes the result false.
     */
    public synchronized boolean isInitialized() {
        for (NodeConnectionInfo nodeInfo : mNodeConnectionInfoList) {
            if(!nodeInfo.getNode().isInitialized()) {
                return false;
            }
        }
        return true;
    }

    public void initialize(boolean activate) {
        initialize(activate, false);
    }

    public synchronized void initialize(boolean activate, boolean asyncInit) {
        // Nodes are initialized in list order with the same flags.
        for(NodeConnectionInfo nodeInfo : mNodeConnectionInfoList) {
            nodeInfo.getNode().initialize(activate, asyncInit);
        }
    }

    public synchronized void release() {
        // Clearing the entry first makes any later process or processFull on this chain throw
        // until nodes are added again.
        mFirstNodeInputPort = null;
        for(NodeConnectionInfo nodeInfo : mNodeConnectionInfoList) {
            nodeInfo.getNode().release();
        }
        mNodeConnectionInfoList.clear();
        mNodePool.clear();
    }

    public synchronized void deinitialize() {
        for(NodeConnectionInfo nodeInfo : mNodeConnectionInfoList) {
            try {
                // A node whose state rejects deinitialization is skipped, so the remaining nodes
                // are still deinitialized.
                nodeInfo.getNode().deinitialize();
            } catch (IllegalStateException ignore) {
            }
        }
    }

}
