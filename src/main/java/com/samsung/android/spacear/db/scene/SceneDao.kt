/*
 * Room data-access interface for Scene rows, built on RxJava 3 types. Writes return Completable
 * and one-shot lookups return Single. Queries that return Observable are re-run and re-emitted by
 * Room whenever the Scene table changes.
 */
package com.samsung.android.spacear.db.scene

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

@Dao
interface SceneDao {
    @Insert
    fun insertScene(scene: Scene): Completable

    @Update
    fun updateScene(scene: Scene): Completable

    /**
     * Rows are matched by their primary key id, and scenes not in the table are skipped.
     */
    @Delete
    fun deleteScenes(scenes: Collection<Scene>): Completable

    @Query("SELECT EXISTS(SELECT 1 FROM Scene WHERE id==:sceneId)")
    fun isSceneExist(sceneId: String): Single<Boolean>

    @Query("SELECT * FROM Scene WHERE id = :sceneId LIMIT 1")
    fun getScene(sceneId: String): Observable<Scene>

    @Query("SELECT * FROM Scene WHERE id = :sceneId LIMIT 1")
    fun getSceneSingle(sceneId: String): Single<Scene>

    /**
     * Local, preloaded and shared scenes, newest modification first.
     */
    @Query("SELECT * FROM Scene ORDER BY modifiedTime DESC")
    fun getLocalSceneList(): Observable<List<Scene>>

    /**
     * IS NOT acts like != but also treats null as a comparable value. Only ids in the list are
     * returned, newest change first.
     */
    @Query("SELECT * FROM Scene WHERE sceneType IS NOT ${Scene.TYPE_PRELOAD} AND id IN (:sceneIdList) ORDER BY modifiedTime DESC")
    fun getLocalSceneList(sceneIdList: List<String>): Observable<List<Scene>>
}
