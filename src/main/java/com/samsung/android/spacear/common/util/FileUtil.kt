/*
 * Deletes files under a directory, either emptying it in place or removing it whole.
 */
package com.samsung.android.spacear.common.util

import java.io.File

object FileUtil {
    @JvmStatic
    fun clearContents(dir: File) {
        // listFiles is null for a non-directory, so nothing is deleted then.
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory)
                file.deleteRecursively()
            else
                file.delete()
        }
    }

    @JvmStatic
    fun deleteRecursively(dir: File): Boolean {
        return dir.deleteRecursively()
    }
}
