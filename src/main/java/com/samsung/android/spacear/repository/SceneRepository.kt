package com.samsung.android.spacear.repository

import com.samsung.android.spacear.db.scene.Scene

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Scene storage. Reads return Rx streams and writes return Completable.
 */
interface SceneRepository {

    /**
     * Returns an ID that is neither stored nor already handed out and still waiting to be added.
     */
    fun createUniqueSceneId(): Single<String>

    /**
     * Get the view of the scene list from local.
     *
     * @return the view of the scene list.
     */
    fun getLocalSceneList(): Observable<List<Scene>>

    /**
     * Get the view of the scene list from local.
     *
     * @return the view of the scene list.
     */
    fun getLocalSceneList(sceneIdList: List<String>): Observable<List<Scene>>

    /**
     * Get the view of the scene from local.
     *
     * @param sceneId the scene ID.
     * @return the view of the scene.
     */
    fun getScene(sceneId: String): Observable<Scene>

    /**
     * Get the view of the scene from local.
     *
     * @param sceneId the scene ID.
     * @return the view of the scene.
     */
    fun getSceneSingle(sceneId: String): Single<Scene>

    /**
     * Add a scene to local.
     *
     * @param scene the scene to add.
     */
    fun addScene(scene: Scene): Completable

    /**
     * Update the scene to local.
     *
     * @param scene the scene to update.
     */
    fun updateScene(scene: Scene): Completable

    /**
     * Delete scenes to local.
     *
     * @param scenes the scenes to delete.
     */
    fun deleteScenes(scenes: Collection<Scene>): Completable
}
