package com.samsung.android.spacear.repository

import android.content.Context
import android.util.ArraySet
import android.util.Log

import com.samsung.android.spacear.db.scene.Scene
import com.samsung.android.spacear.db.scene.SceneDao
import com.samsung.android.spacear.scene.util.SceneFiles

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.locks.ReentrantLock

class SceneRepositoryImpl(
    private val appContext: Context,
    private val sceneDao: SceneDao
) : SceneRepository {

    companion object {

        private val TAG = SceneRepositoryImpl::class.java.simpleName
    }

    /**
     * This fair lock guards assignedSceneIdSet in both createUniqueSceneId and addScene.
     */
    private val assignedSceneIdSetLock = ReentrantLock(true)

    /**
     * Holds IDs that have been handed out but not yet inserted, so two callers within the same
     * second get different IDs. addScene removes an ID once its insert completes.
     */
    private val assignedSceneIdSet = ArraySet<String>()

    override fun createUniqueSceneId(): Single<String> {
        return Single.fromCallable {
            assignedSceneIdSetLock.lockInterruptibly()
            try {
                // The base ID is 14 digits with one-second resolution. Collisions become base_1,
                // base_2, and so on.
                val baseSceneId =
                    LocalDateTime.now()
                        .format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                var count = 0
                var proposedId = baseSceneId
                // Checks both pending IDs and stored rows. blockingGet runs on the io scheduler
                // set below.
                while (assignedSceneIdSet.contains(proposedId) || sceneDao.isSceneExist(proposedId)
                    .blockingGet()
                ) {
                    proposedId = "${baseSceneId}_${++count}"
                }

                assignedSceneIdSet.add(proposedId)
                return@fromCallable proposedId
            } finally {
                assignedSceneIdSetLock.unlock()
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Get the view of the scene list from local.
     *
     * @return the view of the scene list.
     */
    override fun getLocalSceneList(): Observable<List<Scene>> {
        Log.v(TAG, "getLocalSceneList")

        return sceneDao.getLocalSceneList().map { it }.subscribeOn(Schedulers.io())
    }

    /**
     * Get the view of the scene list from local.
     *
     * @return the view of the scene list.
     */
    override fun getLocalSceneList(sceneIdList: List<String>): Observable<List<Scene>> {
        Log.v(TAG, "getLocalSceneList(sceneIdList=$sceneIdList)")

        // cache shares one DAO subscription among subscribers and replays its emissions to later
        // ones.
        return sceneDao.getLocalSceneList(sceneIdList).cache()
            .map { it }.subscribeOn(Schedulers.io())

    }

    /**
     * Get the view of the scene from local.
     *
     * @param sceneId the scene ID.
     * @return the view of the scene.
     */
    override fun getScene(sceneId: String): Observable<Scene> {
        Log.v(TAG, "getScene(sceneId=$sceneId")

        return sceneDao.getScene(sceneId).subscribeOn(Schedulers.io())
    }

    /**
     * Get the view of the scene from local.
     *
     * @param sceneId the scene ID.
     * @return the view of the scene.
     */
    override fun getSceneSingle(sceneId: String): Single<Scene> {
        Log.v(TAG, "getSceneSingle(sceneId=$sceneId")

        return sceneDao.getSceneSingle(sceneId).subscribeOn(Schedulers.io())
    }

    /**
     * Delete scenes to local.
     *
     * @param scenes the scenes to delete.
     */
    override fun deleteScenes(scenes: Collection<Scene>): Completable {
        Log.v(TAG, "deleteScenes(scenes=$scenes")

        // Files are removed only after the rows are deleted. A failed file delete is logged and
        // does not fail the Completable.
        return sceneDao.deleteScenes(scenes).andThen(deleteSceneFiles(scenes))
            .subscribeOn(Schedulers.io())
    }

    /**
     * Add a scene to local.
     *
     * @param scene the scene to add.
     */
    override fun addScene(scene: Scene): Completable {
        Log.v(TAG, "addScene(scene=$scene")

        // The reservation is released only after the insert succeeds. If the insert fails, the ID
        // stays reserved and is never reissued.
        return sceneDao.insertScene(scene).andThen(CompletableSource {
            assignedSceneIdSetLock.lockInterruptibly()
            try {
                assignedSceneIdSet.remove(scene.id)
            } finally {
                assignedSceneIdSetLock.unlock()
            }
            it.onComplete()
        }).subscribeOn(Schedulers.io())
    }

    /**
     * Update the scene to local.
     *
     * @param scene the scene to update.
     */
    override fun updateScene(scene: Scene): Completable {
        Log.v(TAG, "updateScene(scene=$scene")

        return sceneDao.updateScene(scene).subscribeOn(Schedulers.io())
    }

    /**
     * A missing directory or a failed delete is only logged. The Completable always completes.
     */
    private fun deleteSceneFiles(scenes: Collection<Scene>): Completable {
        return Completable.fromRunnable {
            Log.v(TAG, "deleting scene files for $scenes")

            for (scene in scenes) {
                val path = SceneFiles.sceneDirectory(appContext, scene.id)
                if (path.exists()) {
                    if (path.deleteRecursively()) {
                        Log.i(TAG, "Deleted scene files for ${scene.id} successfully")
                    } else {
                        Log.e(TAG, "Failed to delete scene files for ${scene.id}")
                    }
                } else {
                    Log.e(TAG, "No scene files for ${scene.id} found")
                }
            }
        }
    }
}
