/*
 * Builds the open helper whose callback creates, drops, migrates and validates the schema, then
 * keeps the opened handle and starts change tracking over the four tables. Each DAO getter creates
 * one implementation on first use and returns that same instance afterwards, and every DAO shares
 * this database object. clearAllTables empties all four tables in one transaction, then
 * checkpoints and vacuums the file. Type converters and auto-migrations are reported to the base
 * class here. None of the latter are declared, so upgrades rely on what the builder supplies.
 */
package com.dalvotra.app.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens fleet_tracker_db at version 10: a fresh install gets all four tables from createAllTables,
 * an older file runs the migrations given to the builder and is then checked column by column
 * against the entities. The identity hash stored in room_master_table ties the file to this
 * schema.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO field starts null and is filled once by its getter. volatile makes a filled reference
  // visible to threads that read it outside the lock.
  private volatile LocationDao _locationDao;

  private volatile DriverRegistrationDao _driverRegistrationDao;

  private volatile RideDao _rideDao;

  private volatile TripOutboxDao _tripOutboxDao;

  // The base class calls this when the database is built. The returned helper opens the file only
  // on first access and runs the callback below at that point.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // An existing file's user_version is compared with version 10 to choose between create,
    // migrate or a plain open. The first hash string passed after this delegate must equal the one
    // createAllTables stores, because Room compares it with the stored row on each open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // rideId and accuracy are the only columns here without NOT NULL. onValidateSchema expects
        // the same flags, so the two must change together.
        db.execSQL("CREATE TABLE IF NOT EXISTS `locations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rideId` INTEGER, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy` REAL, `timestamp` INTEGER NOT NULL, `clientId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `isSynced` INTEGER NOT NULL, `deviceId` TEXT NOT NULL)");
        // Unlike the other three tables, id here is a primary key without AUTOINCREMENT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `driver_registration` (`id` INTEGER NOT NULL, `status` TEXT NOT NULL, `language` TEXT NOT NULL, `docKind` TEXT NOT NULL, `surname` TEXT NOT NULL, `givenNames` TEXT NOT NULL, `docNumber` TEXT NOT NULL, `docCountry` TEXT NOT NULL, `birthDate` TEXT NOT NULL, `sex` TEXT NOT NULL, `docExpiresOn` TEXT NOT NULL, `personalNumber` TEXT NOT NULL, `licenseCategories` TEXT NOT NULL, `filledFrom` TEXT NOT NULL, `editedByDriver` INTEGER NOT NULL, `phoneCn` TEXT NOT NULL, `phoneUz` TEXT NOT NULL, `phoneKg` TEXT NOT NULL, `passportPhotoPath` TEXT NOT NULL, `selfiePhotoPath` TEXT NOT NULL, `passportUploaded` INTEGER NOT NULL, `selfieUploaded` INTEGER NOT NULL, `docBackPhotoPath` TEXT NOT NULL, `docBackUploaded` INTEGER NOT NULL, `serverId` INTEGER, `rejectionReason` TEXT NOT NULL, `submitError` TEXT NOT NULL, `submitErrorFatal` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `submittedAt` INTEGER, `step` TEXT NOT NULL, `photoMissing` TEXT NOT NULL, `errorCode` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // tripId and every column from latitude to note may be NULL. attempts and lastError may
        // not.
        db.execSQL("CREATE TABLE IF NOT EXISTS `trip_outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `action` TEXT NOT NULL, `tripId` INTEGER, `occurredAt` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `routeId` INTEGER, `destinationText` TEXT, `photoPath` TEXT, `photoKind` TEXT, `note` TEXT, `attempts` INTEGER NOT NULL, `lastError` TEXT NOT NULL)");
        // serverId and endTime are the only nullable columns of this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `rides` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER, `deviceId` TEXT NOT NULL, `driverName` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER, `startLocation` TEXT NOT NULL, `endLocation` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)");
        // room_master_table holds a single row with id 42 whose identity_hash Room reads back on
        // later opens. INSERT OR REPLACE keeps it at one row if this runs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd117a638b49a84af40a5ba61d1666b7e')");
      }

      // Runs when an open falls back to destructive migration. All four tables are dropped, each
      // registered callback is told, and the tables are then rebuilt through createAllTables.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `locations`");
        db.execSQL("DROP TABLE IF EXISTS `driver_registration`");
        db.execSQL("DROP TABLE IF EXISTS `trip_outbox`");
        db.execSQL("DROP TABLE IF EXISTS `rides`");
        // The callback list is read into a local once. A null list means no callbacks were
        // registered on the builder.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a brand-new file, so callbacks see the tables already in
      // place.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, after any create or migrate step has finished.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stores the handle that the base class's queries and transactions use from now on.
        mDatabase = db;
        // Sets up change tracking on this handle, so observers of the tables listed in
        // createInvalidationTracker are told of writes.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Before migrations run, any triggers Room recognises as FTS sync triggers are removed from
      // the file.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing is needed after migrating; onValidateSchema then checks the result.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Compares each table as read from the file with the column set the entity expects. The
      // first table that differs stops the check, and its report becomes the failure message. The
      // order is locations, driver_registration, trip_outbox, rides.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The map capacity is the column count, ten for locations.
        final HashMap<String, TableInfo.Column> _columnsLocations = new HashMap<String, TableInfo.Column>(10);
        // The arguments are name, SQL type, NOT NULL, position in the primary key (1 for the key
        // column, 0 otherwise), default value and origin. Every column here declares a null
        // default.
        _columnsLocations.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("rideId", new TableInfo.Column("rideId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("accuracy", new TableInfo.Column("accuracy", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("clientId", new TableInfo.Column("clientId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("isSynced", new TableInfo.Column("isSynced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocations.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are expected on this table.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocations = new TableInfo("locations", _columnsLocations, _foreignKeysLocations, _indicesLocations);
        // TableInfo.read inspects the live file, so the comparison reflects what the migrations
        // actually produced.
        final TableInfo _existingLocations = TableInfo.read(db, "locations");
        // A column that differs only in type, nullability or primary-key position still counts as
        // a mismatch.
        if (!_infoLocations.equals(_existingLocations)) {
          // Room turns a false result into a failed open that shows this text: the table and
          // entity, then the expected and found layouts.
          return new RoomOpenHelper.ValidationResult(false, "locations(com.dalvotra.app.data.db.LocationEntity).\n"
                  + " Expected:\n" + _infoLocations + "\n"
                  + " Found:\n" + _existingLocations);
        }
        // driver_registration is checked second, against 34 columns.
        final HashMap<String, TableInfo.Column> _columnsDriverRegistration = new HashMap<String, TableInfo.Column>(34);
        _columnsDriverRegistration.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("language", new TableInfo.Column("language", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("docKind", new TableInfo.Column("docKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("surname", new TableInfo.Column("surname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("givenNames", new TableInfo.Column("givenNames", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("docNumber", new TableInfo.Column("docNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("docCountry", new TableInfo.Column("docCountry", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("birthDate", new TableInfo.Column("birthDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("sex", new TableInfo.Column("sex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("docExpiresOn", new TableInfo.Column("docExpiresOn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("personalNumber", new TableInfo.Column("personalNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("licenseCategories", new TableInfo.Column("licenseCategories", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("filledFrom", new TableInfo.Column("filledFrom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("editedByDriver", new TableInfo.Column("editedByDriver", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("phoneCn", new TableInfo.Column("phoneCn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("phoneUz", new TableInfo.Column("phoneUz", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("phoneKg", new TableInfo.Column("phoneKg", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("passportPhotoPath", new TableInfo.Column("passportPhotoPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("selfiePhotoPath", new TableInfo.Column("selfiePhotoPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("passportUploaded", new TableInfo.Column("passportUploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("selfieUploaded", new TableInfo.Column("selfieUploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("docBackPhotoPath", new TableInfo.Column("docBackPhotoPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("docBackUploaded", new TableInfo.Column("docBackUploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // serverId is the first nullable column of this table, and submittedAt below is the only
        // other one.
        _columnsDriverRegistration.put("serverId", new TableInfo.Column("serverId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("rejectionReason", new TableInfo.Column("rejectionReason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("submitError", new TableInfo.Column("submitError", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("submitErrorFatal", new TableInfo.Column("submitErrorFatal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("submittedAt", new TableInfo.Column("submittedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("step", new TableInfo.Column("step", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("photoMissing", new TableInfo.Column("photoMissing", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDriverRegistration.put("errorCode", new TableInfo.Column("errorCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDriverRegistration = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDriverRegistration = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDriverRegistration = new TableInfo("driver_registration", _columnsDriverRegistration, _foreignKeysDriverRegistration, _indicesDriverRegistration);
        final TableInfo _existingDriverRegistration = TableInfo.read(db, "driver_registration");
        if (!_infoDriverRegistration.equals(_existingDriverRegistration)) {
          return new RoomOpenHelper.ValidationResult(false, "driver_registration(com.dalvotra.app.data.db.DriverRegistrationEntity).\n"
                  + " Expected:\n" + _infoDriverRegistration + "\n"
                  + " Found:\n" + _existingDriverRegistration);
        }
        // trip_outbox is checked third, against 13 columns.
        final HashMap<String, TableInfo.Column> _columnsTripOutbox = new HashMap<String, TableInfo.Column>(13);
        _columnsTripOutbox.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripOutbox.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripOutbox.put("tripId", new TableInfo.Column("tripId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripOutbox.put("occurredAt", new TableInfo.Column("occurredAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripOutbox.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripOutbox.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripOutbox.put("routeId", new TableInfo.Column("routeId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripOutbox.put("destinationText", new TableInfo.Column("destinationText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripOutbox.put("photoPath", new TableInfo.Column("photoPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripOutbox.put("photoKind", new TableInfo.Column("photoKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripOutbox.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripOutbox.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripOutbox.put("lastError", new TableInfo.Column("lastError", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTripOutbox = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTripOutbox = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTripOutbox = new TableInfo("trip_outbox", _columnsTripOutbox, _foreignKeysTripOutbox, _indicesTripOutbox);
        final TableInfo _existingTripOutbox = TableInfo.read(db, "trip_outbox");
        if (!_infoTripOutbox.equals(_existingTripOutbox)) {
          return new RoomOpenHelper.ValidationResult(false, "trip_outbox(com.dalvotra.app.data.db.TripOutboxEntity).\n"
                  + " Expected:\n" + _infoTripOutbox + "\n"
                  + " Found:\n" + _existingTripOutbox);
        }
        // rides is checked last. Only when it also matches does validation pass.
        final HashMap<String, TableInfo.Column> _columnsRides = new HashMap<String, TableInfo.Column>(11);
        _columnsRides.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("serverId", new TableInfo.Column("serverId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("driverName", new TableInfo.Column("driverName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("endTime", new TableInfo.Column("endTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("startLocation", new TableInfo.Column("startLocation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("endLocation", new TableInfo.Column("endLocation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRides.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRides = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRides = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRides = new TableInfo("rides", _columnsRides, _foreignKeysRides, _indicesRides);
        final TableInfo _existingRides = TableInfo.read(db, "rides");
        if (!_infoRides.equals(_existingRides)) {
          return new RoomOpenHelper.ValidationResult(false, "rides(com.dalvotra.app.data.db.RideEntity).\n"
                  + " Expected:\n" + _infoRides + "\n"
                  + " Found:\n" + _existingRides);
        }
        // Reached only when all four tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d117a638b49a84af40a5ba61d1666b7e", "4b8f633bf62a27b66a82d9d0c1011029");
    // The file name and factory come from the builder's configuration. A null name, as used for an
    // in-memory database, opens no file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory decides which SQLite implementation backs the helper. The callback built above
    // is what it calls on create, upgrade and open.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the four tables whose writes notify observers of queries over them.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "locations","driver_registration","trip_outbox","rides");
  }

  // Deletes every row from all four tables but keeps the tables and schema.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes commit together, or none do if one throws.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `locations`");
      _db.execSQL("DELETE FROM `driver_registration`");
      _db.execSQL("DELETE FROM `trip_outbox`");
      _db.execSQL("DELETE FROM `rides`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves the committed deletions into the
      // main file before vacuuming.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is therefore skipped when this call was nested
      // in an outer transaction that is still open after endTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation needs, so the base class
  // can check that they were supplied. LocationDao_Impl lists none.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LocationDao.class, LocationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DriverRegistrationDao.class, DriverRegistrationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RideDao.class, RideDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TripOutboxDao.class, TripOutboxDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are needed.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // The list is empty, so there are no auto-migrations. Every version step comes from migrations
  // given to the builder or from its destructive fallback.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation. The unlocked read serves the common case, and the second null
  // check under the lock stops two threads from each building an instance.
  @Override
  public LocationDao locationDao() {
    if (_locationDao != null) {
      return _locationDao;
    } else {
      // Locks on the database object, the same lock every DAO getter here uses.
      synchronized(this) {
        if(_locationDao == null) {
          _locationDao = new LocationDao_Impl(this);
        }
        return _locationDao;
      }
    }
  }

  // Same lazy single-instance pattern as locationDao.
  @Override
  public DriverRegistrationDao driverRegistrationDao() {
    if (_driverRegistrationDao != null) {
      return _driverRegistrationDao;
    } else {
      synchronized(this) {
        if(_driverRegistrationDao == null) {
          _driverRegistrationDao = new DriverRegistrationDao_Impl(this);
        }
        return _driverRegistrationDao;
      }
    }
  }

  // Same lazy single-instance pattern as locationDao.
  @Override
  public RideDao rideDao() {
    if (_rideDao != null) {
      return _rideDao;
    } else {
      synchronized(this) {
        if(_rideDao == null) {
          _rideDao = new RideDao_Impl(this);
        }
        return _rideDao;
      }
    }
  }

  // Same lazy single-instance pattern as locationDao.
  @Override
  public TripOutboxDao tripOutboxDao() {
    if (_tripOutboxDao != null) {
      return _tripOutboxDao;
    } else {
      synchronized(this) {
        if(_tripOutboxDao == null) {
          _tripOutboxDao = new TripOutboxDao_Impl(this);
        }
        return _tripOutboxDao;
      }
    }
  }
}
