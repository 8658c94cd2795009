/*
 * Defines the app's single Room database over four entity tables and hands out one shared instance
 * of it. Callers reach the tables through the four DAO accessors, which Room implements. When the
 * file is opened at an older schema version, Room runs the registered migrations in order, each
 * moving it one version forward, until it reaches the declared version. These migrations only
 * create tables or add columns, so stored rows are kept.
 */
package com.dalvotra.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room opens the file at this version, and each step from 1 up to it has one migration below.
 * Raising the version therefore needs a matching Migration added to the builder in getInstance.
 * With exportSchema false, no schema JSON is written at build time.
 */
@Database(
    entities = [LocationEntity::class, DriverRegistrationEntity::class, TripOutboxEntity::class, RideEntity::class],
    version = 10,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun locationDao(): LocationDao
    abstract fun driverRegistrationDao(): DriverRegistrationDao
    abstract fun rideDao(): RideDao
    abstract fun tripOutboxDao(): TripOutboxDao

    companion object {
        /**
         * Volatile makes a published instance visible to other threads, so the unlocked first read
         * in getInstance sees either null or the fully built database.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /** v1 → v2: таблица регистрации водителя. */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // Creates the registration table; serverId and submittedAt are the only nullable
            // columns, and IF NOT EXISTS leaves an already present table untouched.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS driver_registration (
                        id INTEGER NOT NULL PRIMARY KEY,
                        status TEXT NOT NULL,
                        language TEXT NOT NULL,
                        docKind TEXT NOT NULL,
                        surname TEXT NOT NULL,
                        givenNames TEXT NOT NULL,
                        docNumber TEXT NOT NULL,
                        docCountry TEXT NOT NULL,
                        birthDate TEXT NOT NULL,
                        sex TEXT NOT NULL,
                        docExpiresOn TEXT NOT NULL,
                        personalNumber TEXT NOT NULL,
                        filledFrom TEXT NOT NULL,
                        editedByDriver INTEGER NOT NULL,
                        phoneCn TEXT NOT NULL,
                        phoneUz TEXT NOT NULL,
                        phoneKg TEXT NOT NULL,
                        passportPhotoPath TEXT NOT NULL,
                        selfiePhotoPath TEXT NOT NULL,
                        serverId INTEGER,
                        rejectionReason TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        submittedAt INTEGER
                    )
                    """.trimIndent()
                )
            }
        }

        /** v2 → v3: какие фото уже доехали на сервер. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite accepts ADD COLUMN with NOT NULL only when a default is given, so
                // existing rows start with both upload flags at 0 (false).
                db.execSQL(
                    "ALTER TABLE driver_registration ADD COLUMN passportUploaded INTEGER NOT NULL DEFAULT 0"
                )
                db.execSQL(
                    "ALTER TABLE driver_registration ADD COLUMN selfieUploaded INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /** v3 → v4: последняя ошибка отправки анкеты. */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get the empty string as their submit error text.
                db.execSQL(
                    "ALTER TABLE driver_registration ADD COLUMN submitError TEXT NOT NULL DEFAULT ''"
                )
            }
        }

        /** v4 → v5: признак «фатальная» ошибка отправки. */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            // The flag is stored as 0 or 1, and existing rows start at 0.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE driver_registration ADD COLUMN submitErrorFatal INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /** v5 → v6: идентификатор точки на устройстве (clientId). */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is added with an empty default first because a NOT NULL column needs
                // one. The UPDATE below then replaces only those empty values with 16 random bytes
                // written as 32 lowercase hex characters.
                db.execSQL("ALTER TABLE locations ADD COLUMN clientId TEXT NOT NULL DEFAULT ''")
                // Уже скопившимся локейшенам назначаем случайный идентификатор через SQLite — иначе
                // они навсегда остались бы без идентификатора.
                db.execSQL("UPDATE locations SET clientId = lower(hex(randomblob(16))) WHERE clientId = ''")
            }
        }

        /** v6 → v7: снимок обратной стороны документа и признак его загрузки. */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing registrations get an empty back photo path and an upload flag of 0.
                db.execSQL(
                    "ALTER TABLE driver_registration ADD COLUMN docBackPhotoPath TEXT NOT NULL DEFAULT ''"
                )
                db.execSQL(
                    "ALTER TABLE driver_registration ADD COLUMN docBackUploaded INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /** v7 → v8: очередь выездов/возвратов, которые ещё не доехали до сервера. */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Creates the outbox table. AUTOINCREMENT gives queued events ever-increasing ids,
                // and the place, route, destination and photo columns may hold null.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS trip_outbox (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        action TEXT NOT NULL,
                        tripId INTEGER,
                        occurredAt INTEGER NOT NULL,
                        latitude REAL,
                        longitude REAL,
                        routeId INTEGER,
                        destinationText TEXT,
                        photoPath TEXT,
                        photoKind TEXT,
                        attempts INTEGER NOT NULL,
                        lastError TEXT NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /** v8 → v9: примечание к событию в очереди поездок. */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column has no NOT NULL and no default, so rows already queued read note as
                // null.
                db.execSQL("ALTER TABLE trip_outbox ADD COLUMN note TEXT")
            }
        }

        /** v9 → v10: шаг заполнения, недостающие фото, код ошибки и категории прав. */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The four new text columns all default to the empty string for any existing
                // registration row.
                db.execSQL("ALTER TABLE driver_registration ADD COLUMN step TEXT NOT NULL DEFAULT ''")
                db.execSQL(
                    "ALTER TABLE driver_registration ADD COLUMN photoMissing TEXT NOT NULL DEFAULT ''"
                )
                db.execSQL("ALTER TABLE driver_registration ADD COLUMN errorCode TEXT NOT NULL DEFAULT ''")
                db.execSQL(
                    "ALTER TABLE driver_registration ADD COLUMN licenseCategories TEXT NOT NULL DEFAULT ''"
                )
                // rideDao() reads the rides table; a database that never had it gets it here, in the
                // shape AppDatabase_Impl creates on a fresh install.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `rides` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER, `deviceId` TEXT NOT NULL, `driverName` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER, `startLocation` TEXT NOT NULL, `endLocation` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)"
                )
            }
        }

        /** The name Repository uses for [getInstance]. */
        fun getDatabase(context: Context): AppDatabase = getInstance(context)

        /**
         * Room is given the application context, so the database, which is kept for the life of
         * the process, does not hold on to the caller's Activity or Service.
         */
        fun getInstance(context: Context): AppDatabase {
            // Double-checked locking: the fast path returns the cached instance without taking the
            // lock. On a miss, the second check inside synchronized stops two threads from each
            // building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // The builder does not open the file here; Room opens and migrates it on first
                    // use. No destructive fallback is set, so a file at a version with no
                    // migration path fails to open instead of being wiped.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "fleet_tracker_db"
                    )
                        .addMigrations(
                            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                            MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
                            MIGRATION_9_10
                        )
                        .build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
