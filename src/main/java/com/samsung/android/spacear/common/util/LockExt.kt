/*
 * Runs an action holding a lock whose wait can be interrupted.
 */
package com.samsung.android.spacear.common.util

import java.util.concurrent.locks.Lock

inline fun <T> Lock.withLockInterruptibly(action: () -> T): T {
    // Locking is outside try, so an interrupt throws before any unlock.
    lockInterruptibly()
    try {
        return action()
    } finally {
        unlock()
    }
}
