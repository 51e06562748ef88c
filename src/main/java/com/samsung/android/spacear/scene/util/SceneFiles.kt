/*
 * Builds the paths where a scene's files live, without touching the disk: a directory named after
 * the scene id under the app's internal files directory, holding a thumbnail and a video with
 * fixed names. The files directory is fetched once from the Koin global container and cached, so
 * Koin must be started before the first call. Each File getter has a Path twin that returns its
 * path string. The one-argument overloads give Java callers a one-argument form. The
 * Context-taking overloads are deprecated, and all of them except the directory one ignore the
 * context.
 */
package com.samsung.android.spacear.scene.util

import android.content.Context
import java.io.File
import org.koin.core.context.GlobalContext

/**
 * It returns internal file paths of AR scene.
 */
object SceneFiles {

  const val DEFAULT_SCENE_DIRECTORY_NAME = "viz_ar_scene"
  const val THUMBNAIL_IMAGE_FILE_NAME = "thumbnail.jpg"
  const val VIDEO_FILE_NAME = "video.mp4"

  /**
   * Resolved on first access and then kept for the object's lifetime; if Koin has not been
   * started, GlobalContext.get() throws and the lazy initializer runs again on the next access.
   */
  private val FILES_DIRECTORY by lazy {
    GlobalContext.get().get<Context>().filesDir
  }

  /**
   * Example: sceneId "abc" gives <filesDir>/abc; nothing is created or checked, so the directory
   * may not exist yet.
   */
  @JvmStatic
  fun sceneDirectory(sceneId: String): File =
      File(FILES_DIRECTORY, sceneId)

  @JvmStatic
  fun sceneDirectoryPath(sceneId: String): String =
      sceneDirectory(sceneId).path

  /**
   * When dir is passed, sceneId is not used, so the thumbnail sits in dir whatever the id is.
   */
  @JvmStatic
  fun thumbnailImageFile(sceneId: String,
      dir: File = sceneDirectory(sceneId)): File =
      File(dir, THUMBNAIL_IMAGE_FILE_NAME)

  @JvmStatic
  fun thumbnailImageFilePath(sceneId: String,
      dir: File = sceneDirectory(sceneId)): String =
      thumbnailImageFile(sceneId, dir).path

  /**
   * Same rule as the thumbnail: an explicit dir overrides the id-based directory.
   */
  @JvmStatic
  fun videoFile(sceneId: String, dir: File = sceneDirectory(sceneId)): File =
      File(dir, VIDEO_FILE_NAME)

  @JvmStatic
  fun videoFilePath(sceneId: String, dir: File = sceneDirectory(sceneId)): String =
      videoFile(sceneId, dir).path


  @Deprecated(
      message = "use sceneDirectory(String)",
      replaceWith = ReplaceWith("SceneFiles.sceneDirectory(sceneId)",
          "com.samsung.android.spacear.scene.util.SceneFiles.sceneDirectory"))
  /**
   * Unlike the other deprecated overloads, this one reads filesDir from the given context instead
   * of the cached directory.
   */
  @JvmStatic
  fun sceneDirectory(context: Context, sceneId: String): File =
      File(context.filesDir, sceneId)

  @Deprecated(
      message = "use sceneDirectoryPath(String)",
      replaceWith = ReplaceWith("sceneDirectoryPath(sceneId)",
          "com.samsung.android.spacear.scene.util.SceneFiles.sceneDirectoryPath"))
  /**
   * The context is ignored; the result comes from the cached Koin directory.
   */
  @JvmStatic
  fun sceneDirectoryPath(context: Context, sceneId: String): String =
      sceneDirectoryPath(sceneId)

  @Deprecated(
      message = "use thumbnailImageFile(String)",
      replaceWith = ReplaceWith("thumbnailImageFile(sceneId)",
          "com.samsung.android.spacear.scene.util.SceneFiles.thumbnailImageFile"))
  /**
   * Only sceneId and dir are forwarded, so the context plays no part in the result.
   */
  @JvmStatic
  fun thumbnailImageFile(context: Context, sceneId: String,
      dir: File = sceneDirectory(sceneId)): File =
      thumbnailImageFile(sceneId, dir)

  @Deprecated(
      message = "use thumbnailImageFilePath(String)",
      replaceWith = ReplaceWith("thumbnailImageFilePath(sceneId)",
          "com.samsung.android.spacear.scene.util.SceneFiles.thumbnailImageFilePath"))
  @JvmStatic
  fun thumbnailImageFilePath(context: Context, sceneId: String,
      dir: File = sceneDirectory(sceneId)): String =
      thumbnailImageFilePath(sceneId, dir)

  @Deprecated(
      message = "use videoFile(String)",
      replaceWith = ReplaceWith("videoFile(sceneId)",
          "com.samsung.android.spacear.scene.util.SceneFiles.videoFile"))
  @JvmStatic
  fun videoFile(context: Context, sceneId: String,
      dir: File = sceneDirectory(sceneId)): File =
      videoFile(sceneId, dir)

  @Deprecated(
      message = "use videoFilePath(String)",
      replaceWith = ReplaceWith("videoFilePath(sceneId)",
          "com.samsung.android.spacear.scene.util.SceneFiles.videoFilePath"))
  @JvmStatic
  fun videoFilePath(context: Context, sceneId: String,
      dir: File = sceneDirectory(sceneId)): String =
      videoFilePath(sceneId, dir)


  @Deprecated(
      message = "use thumbnailImageFile(String)",
      replaceWith = ReplaceWith("thumbnailImageFile(sceneId)",
          "com.samsung.android.spacear.scene.util.SceneFiles.thumbnailImageFile"))
  /**
   * Routes through the deprecated three-argument overload, so it also ignores the context.
   */
  @JvmStatic
  fun thumbnailImageFile(context: Context, sceneId: String): File =
      thumbnailImageFile(context, sceneId, sceneDirectory(sceneId))

  @JvmStatic
  fun thumbnailImageFile(sceneId: String): File =
      thumbnailImageFile(sceneId, sceneDirectory(sceneId))

  @Deprecated(
      message = "use thumbnailImageFilePath(String)",
      replaceWith = ReplaceWith("thumbnailImageFilePath(sceneId)",
          "com.samsung.android.spacear.scene.util.SceneFiles.thumbnailImageFilePath"))
  @JvmStatic
  fun thumbnailImageFilePath(context: Context, sceneId: String): String =
      thumbnailImageFilePath(context, sceneId, sceneDirectory(sceneId))

  @JvmStatic
  fun thumbnailImageFilePath(sceneId: String): String =
      thumbnailImageFilePath(sceneId, sceneDirectory(sceneId))

  @Deprecated(
      message = "use videoFile(String)",
      replaceWith = ReplaceWith("videoFile(sceneId)",
          "com.samsung.android.spacear.scene.util.SceneFiles.videoFile"))
  @JvmStatic
  fun videoFile(context: Context, sceneId: String): File =
      videoFile(context, sceneId, sceneDirectory(sceneId))

  @JvmStatic
  fun videoFile(sceneId: String): File =
      videoFile(sceneId, sceneDirectory(sceneId))

  @Deprecated(
      message = "use videoFilePath(String)",
      replaceWith = ReplaceWith("videoFilePath(sceneId)",
          "com.samsung.android.spacear.scene.util.SceneFiles.videoFilePath"))
  @JvmStatic
  fun videoFilePath(context: Context, sceneId: String): String =
      videoFilePath(context, sceneId, sceneDirectory(sceneId))

  /**
   * Example: sceneId "abc" gives <filesDir>/abc/video.mp4.
   */
  @JvmStatic
  fun videoFilePath(sceneId: String): String =
      videoFilePath(sceneId, sceneDirectory(sceneId))
}
