/*
 * Room entity for one scene, with latitude and longitude stored through Encrypted wrappers and
 * read back as plain doubles. The create overloads fill in missing timestamps from the clock and
 * set expiry to 30 days after creation. All of them end in the full overload, which zeroes the
 * expiry for preloaded scenes. updateModifiedTime later moves the expiry to 30 days after the
 * latest change.
 */
package com.samsung.android.spacear.db.scene

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.samsung.android.spacear.db.util.Encrypted
import com.samsung.android.spacear.db.util.Encrypted.Companion.encryptDouble
import java.time.Duration
import java.time.Instant

@Entity(indices = [Index(value = ["sceneType"])])
data class Scene (
    @PrimaryKey val id: String,
    var name: String,
    val createdTime: Long,
    var modifiedTime: Long,
    var newlyCreated: Boolean,
    var sceneType: Int,
    var anchorId: String,
    @ColumnInfo(name = "latitude") val latitudeEncrypted: Encrypted<Double?>,
    @ColumnInfo(name = "longitude") val longitudeEncrypted: Encrypted<Double?>,
    var thumbnailPath: String?,
    var videoPath: String?,
    var expiryTime: Long
) {
    var latitude: Double
        get() = latitudeEncrypted.get() ?: 0.0
        set(value) {
            latitudeEncrypted.set(value)
        }

    var longitude: Double
        get() = longitudeEncrypted.get() ?: 0.0
        set(value) {
            longitudeEncrypted.set(value)
        }

    fun updateModifiedTime() {
        modifiedTime = System.currentTimeMillis()
        // Expiry follows the new modification time; for example, a change at epoch millis 1,000
        // sets expiryTime to 2,592,001,000.
        expiryTime = calculateExpiryTime(modifiedTime)
    }

    companion object {
        /**
         * Stored in sceneType. The 2→3 migration marks all earlier rows as TYPE_LOCAL, and
         * SceneDao's id-filtered list leaves out TYPE_PRELOAD.
         */
        const val TYPE_LOCAL = 0
        const val TYPE_PRELOAD = 1
        const val TYPE_SHARED = 2
        private val OFFSET_30_DAYS = Duration.ofDays(30)

        @JvmStatic
        fun calculateExpiryTime(timestamp: Long): Long {
            // Adds exactly 30 × 86,400,000 = 2,592,000,000 ms, with no calendar or time-zone
            // adjustment.
            return Instant.ofEpochMilli(timestamp).plus(OFFSET_30_DAYS).toEpochMilli()
        }

        @JvmStatic
        fun create(
            id: String,
            name: String,
            createdTime: Long = System.currentTimeMillis(),
            modifiedTime: Long = System.currentTimeMillis(),
            anchorId: String,
            latitude: Double,
            longitude: Double,
            thumbnailPath: String?,
            videoPath: String?,
            expiryTime: Long = calculateExpiryTime(createdTime),
            sceneType: Int
        ) : Scene {
            // Preloaded scenes never expire
            if (sceneType == TYPE_PRELOAD) {
                // Any expiryTime argument is dropped here and 0 is stored instead.
                return Scene(
                    id, name, createdTime, modifiedTime, true, sceneType, anchorId,
                    encryptDouble(latitude), encryptDouble(longitude),
                    thumbnailPath, videoPath, 0
                )
            } else {
                return Scene(
                    id, name, createdTime, modifiedTime, true, sceneType, anchorId,
                    encryptDouble(latitude), encryptDouble(longitude),
                    thumbnailPath, videoPath, expiryTime
                )
            }
        }

        /**
         * Behaves like the full overload but always derives expiry from createdTime, so a custom
         * expiry cannot be passed through it.
         */
        @JvmStatic
        fun create(
            id: String,
            name: String,
            createdTime: Long,
            modifiedTime: Long,
            anchorId: String,
            latitude: Double,
            longitude: Double,
            thumbnailPath: String?,
            videoPath: String?,
            sceneType: Int
        ) : Scene = create(
            id, name, createdTime, modifiedTime, anchorId, latitude,
            longitude, thumbnailPath, videoPath, calculateExpiryTime(createdTime), sceneType
        )

        @JvmStatic
        fun create(
            id: String,
            name: String,
            createdTime: Long,
            anchorId: String,
            latitude: Double,
            longitude: Double,
            thumbnailPath: String?,
            videoPath: String?,
            sceneType: Int
        ) : Scene {
            // Only modifiedTime comes from the clock. Expiry still counts from the given
            // createdTime, so an old createdTime can produce a scene that is already past its
            // expiry.
            val modifiedTime = System.currentTimeMillis()
            return create(
                id, name, createdTime, modifiedTime, anchorId,
                latitude, longitude, thumbnailPath, videoPath,
                calculateExpiryTime(createdTime), sceneType
            )
        }

        @JvmStatic
        fun create(
            id: String,
            name: String,
            anchorId: String,
            latitude: Double,
            longitude: Double,
            thumbnailPath: String?,
            videoPath: String?,
            sceneType: Int
        ) : Scene {
            val createdTime = System.currentTimeMillis()
            // This is a second clock read, so modifiedTime can come out a millisecond or so later
            // than createdTime.
            val modifiedTime = System.currentTimeMillis()
            return create(
                id, name, createdTime, modifiedTime, anchorId,
                latitude, longitude, thumbnailPath, videoPath,
                calculateExpiryTime(createdTime), sceneType
            )
        }
    }
}
