/*
 * Opens the single Room database that stores Scene rows, converting column types through
 * DbTypeConverters and exposing them via SceneDao. getInstance builds the database on the first
 * call and caches it. The two migrations raise an older file to version 3 one step at a time, so a
 * version 1 file runs MIGRATION_1_2 and then MIGRATION_2_3.
 */
package com.samsung.android.spacear.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.samsung.android.spacear.db.scene.Scene
import com.samsung.android.spacear.db.scene.SceneDao
import java.time.Instant
import java.time.temporal.ChronoUnit

@Database(
    entities = [
        Scene::class
    ],
    version = 3,
    exportSchema = false
)
@TypeConverters(DbTypeConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun sceneDao(): SceneDao

    companion object {
        private const val DB_NAME = "SpaceARDatabase"
        /**
         * Volatile so a thread that reads this outside the lock sees an instance another thread
         * has finished publishing.
         */
        @Volatile
        private var singleInstance: AppDatabase? = null
        @JvmStatic
        fun getInstance(context: Context): AppDatabase =
            singleInstance ?: synchronized(this) {
                // Checked again inside the lock because two threads can both see null before
                // either one enters, and only the first should build the database.
                singleInstance ?: createInstance(context).also { db -> singleInstance = db }
            }

        private val MIGRATION_1_2  = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Computed once, so every existing row gets the same expiry: 30 days after the
                // migration runs, not after the row's own modification time.
                val timeModified = Instant.now().plus(30, ChronoUnit.DAYS).toEpochMilli()
                database.execSQL("ALTER TABLE `Scene` ADD COLUMN `expiryTime` INTEGER NOT NULL DEFAULT 0")
                database.execSQL("UPDATE `Scene` SET `expiryTime` = " + timeModified)
            }
        }

        private val MIGRATION_2_3  = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `Scene` ADD COLUMN `sceneType` INTEGER NOT NULL DEFAULT 0")
                // The index name must match the one Room derives from Scene's declared index, or
                // schema validation fails when the database opens.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_Scene_sceneType` ON 'Scene'(sceneType)")
                database.execSQL(
                    "UPDATE `Scene` SET `sceneType` = " + Scene.TYPE_LOCAL
                )
            }
        }

        private fun createInstance(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                DB_NAME
            )
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .build()
        }
    }
}
