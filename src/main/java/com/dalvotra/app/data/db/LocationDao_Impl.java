/*
 * Runs LocationDao's queries against the locations table. The constructor prepares one insert
 * adapter and two reusable delete statements. Each method hands a Callable to CoroutinesRoom,
 * which runs it off the calling thread and resumes the continuation with the result. Writes pass
 * true and open a transaction inside the Callable. Reads pass false, get a cancellation signal,
 * and map rows through readEntity. Pooled queries and shared statements are released in finally
 * blocks, so a failing call still returns them.
 */
package com.dalvotra.app.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements LocationDao over the locations table. The entity's synced field is stored in the
 * isSynced column. Every call suspends through CoroutinesRoom; writes run in their own
 * transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LocationDao_Impl implements LocationDao {
  // The database every statement is compiled against and every transaction is opened on.
  private final RoomDatabase __db;

  // Compiles its INSERT once and rebinds it for each entity, whether one entity or a list is
  // inserted.
  private final EntityInsertionAdapter<LocationEntity> __insertionAdapterOfLocationEntity;

  // A SharedSQLiteStatement hands out a compiled statement on acquire and expects release
  // afterwards. The cutoff delete and the clear-all delete are reused across calls this way.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOldSyncedLocations;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  // Only builds the statement holders; no SQL runs until a method is called.
  public LocationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocationEntity = new EntityInsertionAdapter<LocationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A zero id is bound as NULL, so the database assigns the key; REPLACE overwrites a row
        // that already has the given id.
        return "INSERT OR REPLACE INTO `locations` (`id`,`rideId`,`latitude`,`longitude`,`accuracy`,`timestamp`,`clientId`,`createdAt`,`isSynced`,`deviceId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocationEntity entity) {
        // The binding order must follow the column list in createQuery, one index per column.
        statement.bindLong(1, entity.getId());
        // A location without a ride is stored as NULL, which the rideId = ? filter in
        // getLocationsByRide never matches.
        if (entity.getRideId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getRideId());
        }
        statement.bindDouble(3, entity.getLatitude());
        statement.bindDouble(4, entity.getLongitude());
        // An unknown accuracy stays NULL instead of becoming 0.
        if (entity.getAccuracy() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getAccuracy());
        }
        statement.bindLong(6, entity.getTimestamp());
        statement.bindString(7, entity.getClientId());
        statement.bindLong(8, entity.getCreatedAt());
        // The synced flag is stored as 1 or 0, and readEntity maps any nonzero value back to true.
        final int _tmp = entity.getSynced() ? 1 : 0;
        statement.bindLong(9, _tmp);
        statement.bindString(10, entity.getDeviceId());
      }
    };
    this.__preparedStmtOfDeleteOldSyncedLocations = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only rows that are already synced and strictly older than the cutoff are deleted. With
        // olderThan 1000, a synced point at 999 is deleted and one at 1000 is kept. Unsynced
        // points stay at any age.
        final String _query = "DELETE FROM locations WHERE isSynced = 1 AND timestamp < ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM locations";
        return _query;
      }
    };
  }

  // Returns the row id, which for a new point is the key the database picked.
  @Override
  public Object insertLocation(final LocationEntity location,
      final Continuation<? super Long> continuation) {
    // The true flag runs the Callable through Room's transaction dispatcher.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfLocationEntity.insertAndReturnId(location);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // The whole list goes in one transaction, so if any row fails none are kept. A row whose id
  // already exists replaces the stored one.
  @Override
  public Object insertLocations(final List<LocationEntity> locations,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfLocationEntity.insert(locations);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteOldSyncedLocations(final long olderThan,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The cutoff is bound before the transaction opens. The outer finally releases the
        // statement even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldSyncedLocations.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, olderThan);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOldSyncedLocations.release(_stmt);
        }
      }
    }, continuation);
  }

  // Removes every location row, synced or not.
  @Override
  public Object clearAll(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, continuation);
  }

  // Takes Integer ids, which executeForIds binds as long values.
  @Override
  public Object markAsSynced(final List<Integer> ids,
      final Continuation<? super Unit> continuation) {
    return executeForIds("UPDATE locations SET isSynced = 1 WHERE id IN (", ids, continuation);
  }

  // Deletes the listed rows whatever their sync state, binding the Long ids as they are.
  @Override
  public Object deleteLocationsByIds(final List<Long> ids,
      final Continuation<? super Unit> continuation) {
    return executeForIds("DELETE FROM locations WHERE id IN (", ids, continuation);
  }

  // The IN list gets one placeholder per id, so the statement is compiled for each call.
  private Object executeForIds(final String _sqlStart, final List<? extends Number> ids,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append(_sqlStart);
        // With an empty list no placeholders are added, leaving IN (), which SQLite accepts and
        // which matches no row.
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled directly on the database rather than taken from a shared statement, because its
        // text depends on the list size.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Ids [4, 7] give IN (?,?), with 4 bound at index 1 and 7 at index 2.
        for (Number _item : ids) {
          _stmt.bindLong(_argIndex, _item.longValue());
          _argIndex++;
        }
        // Compiling and binding happen before the transaction opens. Only the update or delete
        // itself runs inside it.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Returns unsynced points ordered oldest first by timestamp.
  @Override
  public Object getUnsyncedLocations(
      final Continuation<? super List<LocationEntity>> continuation) {
    final String _sql = "SELECT * FROM locations WHERE isSynced = 0 ORDER BY timestamp ASC";
    // Taken from Room's query pool with zero arguments; queryList releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return queryList(_statement, continuation);
  }

  @Override
  public Object getLatest(final Continuation<? super LocationEntity> continuation) {
    final String _sql = "SELECT * FROM locations ORDER BY timestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Cancelling the waiting coroutine fires this signal, which can abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks a plain read that is not wrapped in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LocationEntity>() {
      @Override
      @Nullable
      public LocationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // No row gives null rather than an exception.
          return _cursor.moveToFirst() ? readEntity(_cursor) : null;
        } finally {
          _cursor.close();
          // The cursor and the pooled query are both returned whether or not reading threw.
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getUnsyncedCount(final Continuation<? super Integer> continuation) {
    final String _sql = "SELECT COUNT(*) FROM locations WHERE isSynced = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return queryCount(_statement, continuation);
  }

  @Override
  public Object getTotalCount(final Continuation<? super Integer> continuation) {
    final String _sql = "SELECT COUNT(*) FROM locations";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return queryCount(_statement, continuation);
  }

  // Returns the newest points first, at most limit of them. With limit 50 and 80 matching rows,
  // the 50 latest come back. In SQLite a negative limit means no limit.
  @Override
  public Object getLocationsByRide(final int rideId, final int limit,
      final Continuation<? super List<LocationEntity>> continuation) {
    final String _sql = "SELECT * FROM locations WHERE rideId = ? ORDER BY timestamp DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, rideId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    return queryList(_statement, continuation);
  }

  // Runs a SELECT * read off the caller's thread and maps every row; the pooled statement is
  // released once the cursor is done.
  private Object queryList(final RoomSQLiteQuery _statement,
      final Continuation<? super List<LocationEntity>> continuation) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LocationEntity>>() {
      @Override
      @NonNull
      public List<LocationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getCount sizes the list up front. An empty cursor gives an empty list, never null.
          final List<LocationEntity> _result = new ArrayList<LocationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(readEntity(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  private Object queryCount(final RoomSQLiteQuery _statement,
      final Continuation<? super Integer> continuation) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row, so the 0 fallback only guards against an empty cursor.
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Columns are looked up by name, so a missing column throws instead of reading the wrong field.
  private static LocationEntity readEntity(@NonNull final Cursor _cursor) {
    // readEntity runs once per row, so these name lookups repeat for every row read.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfRideId = CursorUtil.getColumnIndexOrThrow(_cursor, "rideId");
    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
    final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
    final int _cursorIndexOfClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientId");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
    final int _cursorIndexOfSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
    final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
    // id and rideId are read as int values.
    final int _tmpId = _cursor.getInt(_cursorIndexOfId);
    final Integer _tmpRideId = _cursor.isNull(_cursorIndexOfRideId) ? null : _cursor.getInt(_cursorIndexOfRideId);
    final double _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
    final double _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
    // A NULL accuracy stays null rather than reading as 0.0.
    final Float _tmpAccuracy = _cursor.isNull(_cursorIndexOfAccuracy) ? null : _cursor.getFloat(_cursorIndexOfAccuracy);
    final long _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
    final String _tmpClientId = _cursor.getString(_cursorIndexOfClientId);
    final long _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
    // Any nonzero isSynced counts as synced.
    final boolean _tmpSynced = _cursor.getInt(_cursorIndexOfSynced) != 0;
    final String _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
    return new LocationEntity(_tmpId, _tmpRideId, _tmpLatitude, _tmpLongitude, _tmpAccuracy, _tmpTimestamp, _tmpClientId, _tmpCreatedAt, _tmpSynced, _tmpDeviceId);
  }

  // Nothing in this DAO needs a type converter, so the database has none to check for it.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
