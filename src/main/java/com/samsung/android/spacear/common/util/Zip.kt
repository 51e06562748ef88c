/*
 * Packs files and directory trees into a zip archive and unpacks one into an existing directory.
 * zip walks each source recursively, writing a directory's entry before its children, so a source
 * directory photos holding a.jpg gives entries photos/ and photos/a.jpg at the archive root. unzip
 * streams entries in order, checking each resolved path against the destination before anything is
 * written.
 */
package com.samsung.android.spacear.common.util

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object Zip {
    private const val PATH_SEPARATOR = "/"

    @JvmStatic
    fun zip(
        sources: List<File>,
        destination: File
    ): File {
        // use closes the stream even when a source throws, leaving a partial archive at
        // destination.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(destination)))
            .use { zipOut ->
                sources.forEach {
                    doZipRecursively(
                        zipOut,
                        it.normalize(),
                        ""
                    )
                }
            }
        return destination
    }

    @JvmStatic
    fun unzip(source: File, destinationDirectory: File): File {
        if (!destinationDirectory.exists()) {
            throw IllegalArgumentException("$destinationDirectory doesn't exist")
        }
        if (!destinationDirectory.isDirectory) {
            throw IllegalArgumentException("$destinationDirectory is not a directory")
        }

        // The canonical form resolves .. segments and links, so an entry named ../x resolves
        // outside and fails the check below.
        val destinationPath = destinationDirectory.canonicalFile.toPath()
        ZipInputStream(BufferedInputStream(FileInputStream(source), 8 * 1024)).use { zipInput ->
            var entry: ZipEntry? = zipInput.nextEntry
            while (entry != null) {
                val currentFile = File(destinationDirectory, entry.name)
                if (!currentFile.canonicalFile.toPath().startsWith(destinationPath)) {
                    throw IllegalArgumentException("${entry.name} is outside of $destinationDirectory")
                }
                if (entry.isDirectory) {
                    Files.createDirectories(currentFile.toPath())
                } else {
                    // Parent directories are created even when the archive holds no entry for
                    // them.
                    currentFile.parentFile?.let {
                        Files.createDirectories(it.toPath())
                    }

                    // copyTo reads only the current entry up to its end; an existing file is
                    // overwritten.
                    BufferedOutputStream(FileOutputStream(currentFile), 8 * 1024).use { it ->
                        zipInput.copyTo(it)
                    }
                }

                entry = zipInput.nextEntry
            }
        }

        return destinationDirectory
    }

    private fun doZipRecursively(zipOut: ZipOutputStream, file: File, relativePath: String) {
        if (!file.exists()) {
            throw IllegalArgumentException("$file doesn't exist")
        }

        if (file.name.isEmpty()) {
            throw IllegalArgumentException("$file has no name")
        }

        // Hidden files and hidden directories, with all their contents, are left out.
        if (file.isHidden) {
            return
        }

        if (!file.isDirectory) {
            zipOut.putNextEntry(ZipEntry("$relativePath${file.name}"))
            file.inputStream().use { fis ->
                BufferedInputStream(fis, 8 * 1024).copyTo(zipOut)
            }
            zipOut.closeEntry()
            return
        }

        // Directories get their own entry with a trailing separator before their children
        val currPath = "$relativePath${file.name}${PATH_SEPARATOR}"
        zipOut.putNextEntry(ZipEntry(currPath))
        zipOut.closeEntry()
        file.listFiles()?.forEach {
            doZipRecursively(
                zipOut,
                it,
                currPath
            )
        }
    }
}
