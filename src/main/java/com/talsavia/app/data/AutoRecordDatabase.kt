/*
 * Builds the Room database for sessions, segments and interruptions in autorecord.db at schema
 * version 4. Each migration moves an older schema one step forward, so a version 1 database runs
 * all three in order.
 */
package com.talsavia.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        RecordingSessionEntity::class,
        AudioSegmentEntity::class,
        RecordingInterruptionEntity::class,
    ],
    version = 4,
    exportSchema = false,
)
abstract class AutoRecordDatabase : RoomDatabase() {
    abstract fun dao(): AutoRecordDao

    companion object {
        /**
         * The battery columns are nullable, so existing sessions read back with no battery values.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE recording_sessions ADD COLUMN startBatteryPercent INTEGER")
                db.execSQL("ALTER TABLE recording_sessions ADD COLUMN stopBatteryPercent INTEGER")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get the empty owner, which the DAO's claim queries later replace.
                db.execSQL("ALTER TABLE recording_sessions ADD COLUMN ownerUserId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE audio_segments ADD COLUMN ownerUserId TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // This SQL has to match the table Room expects for RecordingInterruptionEntity, or
                // Room's schema check fails when the database opens.
                db.execSQL("CREATE TABLE IF NOT EXISTS recording_interruptions (id TEXT NOT NULL PRIMARY KEY, sessionId TEXT NOT NULL, startedAtEpochMs INTEGER NOT NULL, endedAtEpochMs INTEGER, reason TEXT NOT NULL, FOREIGN KEY(sessionId) REFERENCES recording_sessions(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_recording_interruptions_sessionId ON recording_interruptions(sessionId)")
            }
        }

        /**
         * No destructive fallback is set, so an older database that lacks a migration path fails
         * to open and is not wiped.
         */
        fun create(context: Context): AutoRecordDatabase =
            Room.databaseBuilder(context.applicationContext, AutoRecordDatabase::class.java, "autorecord.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()
    }
}
