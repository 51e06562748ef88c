/*
 * Builds a node instance by reflection, choosing the class to construct through NodeFeature. The
 * constructor signature is taken from the runtime classes of the arguments, with anonymous or
 * private classes widened to their first interface or their superclass. Classes are tried in
 * order: the primary target, the alternative if the primary fails and one exists, otherwise the
 * default class, and otherwise a dummy built with no arguments. Exceptions thrown inside a
 * constructor become InvalidOperationException carrying the target exception; other reflection
 * failures become IllegalArgumentException. Each attempt is wrapped in a trace section that is
 * closed on both success and failure.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.sec.android.app.TraceWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

public class NodeFactory {
    private static final CLog.Tag TAG = new CLog.Tag(NodeFactory.class.getSimpleName());

    /**
     * Every argument must be non-null, because its class is read to find the constructor, and the
     * constructor must declare exactly those classes. For example, an argument whose class is a
     * public subclass of a parameter type does not match.
     */
    public static <Node_T> Node_T create(Class<Node_T> nodeClass, Object... nodeArgs) {
        ConditionChecker.checkNotNull(nodeClass, "nodeClass");
        ConditionChecker.checkArrayElementsNotNull(nodeArgs, "nodeArgs");

        Class[] argsClass = new Class[nodeArgs.length];
        for (int i = 0; i < nodeArgs.length; i++) {
            argsClass[i] = nodeArgs[i].getClass();
            // An anonymous class cannot be named in a constructor signature. It is replaced by its
            // interface, or by its superclass when it implements none. For example, an anonymous
            // NodeCallback resolves to NodeCallback. A private class is handled the same way.
            if (argsClass[i].isAnonymousClass() || Modifier.isPrivate(argsClass[i].getModifiers())) {
                Class[] classes = argsClass[i].getInterfaces();
                if (classes.length > 0) {
                    // When several interfaces are implemented, only the first is used, so the
                    // constructor must declare that one.
                    argsClass[i] = classes[0];
                } else {
                    argsClass[i] = argsClass[i].getSuperclass();
                }
            }
        }

        NodeFeature.TargetNodeClasses targetNodeClasses = NodeFeature.getTargetNodeClasses(nodeClass);
        // A target entry takes priority. The default and dummy classes are tried only when there
        // is no target entry at all.
        if (targetNodeClasses != null) {
            try {
                TraceWrapper.traceBegin(targetNodeClasses.primary.getSimpleName() + "-createNodeInstance");
                Node_T instance = (Node_T) targetNodeClasses.primary.getDeclaredConstructor(argsClass).newInstance(nodeArgs);
                TraceWrapper.traceEnd();
                return instance;
            } catch (InvocationTargetException e) {
                TraceWrapper.traceEnd();
                // A failed primary is rethrown unless an alternative exists, in which case control
                // falls through to the next try block.
                if (targetNodeClasses.alternative == null) {
                    throw new InvalidOperationException("create fail - " + e.getTargetException());
                }
            } catch (Exception e) {
                TraceWrapper.traceEnd();
                if (targetNodeClasses.alternative == null) {
                    throw new IllegalArgumentException("create fail - " + e);
                }
            }

            try {
                TraceWrapper.traceBegin(targetNodeClasses.alternative.getSimpleName() + "-createNodeInstance(alternative)");
                // The alternative is constructed with the same argument classes and arguments as
                // the primary.
                Node_T instance = (Node_T) targetNodeClasses.alternative.getDeclaredConstructor(argsClass).newInstance(nodeArgs);
                TraceWrapper.traceEnd();
                return instance;
            } catch (InvocationTargetException e) {
                TraceWrapper.traceEnd();
                throw new InvalidOperationException("create fail - " + e.getTargetException());
            } catch (Exception e) {
                TraceWrapper.traceEnd();
                throw new IllegalArgumentException("create fail - " + e);
            }
        } else {
            Class defaultNodeClass = NodeFeature.getDefaultNodeClass(nodeClass);
            if (defaultNodeClass != null) {
                try {
                    TraceWrapper.traceBegin(defaultNodeClass.getSimpleName() + "-createNodeInstance(default)");
                    Node_T instance = (Node_T) defaultNodeClass.getDeclaredConstructor(argsClass).newInstance(nodeArgs);
                    TraceWrapper.traceEnd();
                    return instance;
                } catch (InvocationTargetException e) {
                    TraceWrapper.traceEnd();
                    throw new InvalidOperationException("create fail - " + e.getTargetException());
                } catch (Exception e) {
                    TraceWrapper.traceEnd();
                    throw new IllegalArgumentException("create fail - " + e);
                }
            }

            // Reached only when no default class exists.
            Class dummyNodeClass = NodeFeature.getDummyNodeClass(nodeClass);
            if (dummyNodeClass != null) {
                CLog.w(TAG, "creating dummyNode which is instance of " + dummyNodeClass.getCanonicalName());
                try {
                    TraceWrapper.traceBegin(dummyNodeClass.getSimpleName() + "-createNodeInstance(dummy)");
                    // The dummy is built with its no-argument constructor, so nodeArgs are
                    // ignored.
                    Node_T instance = (Node_T) dummyNodeClass.getDeclaredConstructor().newInstance();
                    TraceWrapper.traceEnd();
                    return instance;
                } catch (InvocationTargetException e) {
                    TraceWrapper.traceEnd();
                    throw new InvalidOperationException("create fail - " + e.getTargetException());
                } catch (Exception e) {
                    TraceWrapper.traceEnd();
                    throw new IllegalArgumentException("create fail - " + e);
                }
            }
        }

        // Thrown when no target, default or dummy class is registered for the requested class.
        throw new IllegalArgumentException("create fail - can't find any target node classes from " + nodeClass.getCanonicalName());
    }
}
