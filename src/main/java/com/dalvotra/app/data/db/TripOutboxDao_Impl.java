package com.dalvotra.app.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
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
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements TripOutboxDao over the trip_outbox table, the queue of trip events not yet sent.
 * Writes suspend through CoroutinesRoom in their own transaction; observe() reruns its query
 * after every change to the table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TripOutboxDao_Impl implements TripOutboxDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TripOutboxEntity> __insertionAdapterOfTripOutboxEntity;

  private final SharedSQLiteStatement __preparedStmtOfAssignTrip;

  private final SharedSQLiteStatement __preparedStmtOfFailed;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public TripOutboxDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTripOutboxEntity = new EntityInsertionAdapter<TripOutboxEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A zero id is bound as NULL so the database assigns the key; OR ABORT makes an insert
        // with an id already queued throw.
        return "INSERT OR ABORT INTO `trip_outbox` (`id`,`action`,`tripId`,`occurredAt`,`latitude`,`longitude`,`routeId`,`destinationText`,`photoPath`,`photoKind`,`note`,`attempts`,`lastError`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final TripOutboxEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getAction());
        if (entity.getTripId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getTripId());
        }
        statement.bindLong(4, entity.getOccurredAt());
        if (entity.getLatitude() == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.getLatitude());
        }
        if (entity.getLongitude() == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.getLongitude());
        }
        if (entity.getRouteId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getRouteId());
        }
        bindNullable(statement, 8, entity.getDestinationText());
        bindNullable(statement, 9, entity.getPhotoPath());
        bindNullable(statement, 10, entity.getPhotoKind());
        bindNullable(statement, 11, entity.getNote());
        statement.bindLong(12, entity.getAttempts());
        statement.bindString(13, entity.getLastError());
      }
    };
    this.__preparedStmtOfAssignTrip = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE trip_outbox SET tripId=? WHERE id=(SELECT id FROM trip_outbox WHERE action='start' AND tripId IS NULL ORDER BY occurredAt DESC LIMIT 1)";
        return _query;
      }
    };
    this.__preparedStmtOfFailed = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE trip_outbox SET attempts=attempts+1, lastError=? WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM trip_outbox WHERE id=?";
        return _query;
      }
    };
  }

  private static void bindNullable(@NonNull final SupportSQLiteStatement statement,
      final int index, final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  // Returns the row id the database gave the new event.
  @Override
  public Object insert(final TripOutboxEntity item, final Continuation<? super Long> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfTripOutboxEntity.insertAndReturnId(item);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // All rows go in one transaction, so a failing row leaves none of the list queued.
  @Override
  public Object insertAll(final List<TripOutboxEntity> items,
      final Continuation<? super List<Long>> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      @NonNull
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          final List<Long> _result = __insertionAdapterOfTripOutboxEntity.insertAndReturnIdsList(items);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // The IN list gets one placeholder per id after the two coordinates, so the statement is
  // compiled for each call.
  @Override
  public Object setLocation(final List<Long> ids, final double lat, final double lon,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("UPDATE trip_outbox SET latitude=");
        _stringBuilder.append("?");
        _stringBuilder.append(", longitude=");
        _stringBuilder.append("?");
        _stringBuilder.append(" WHERE id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, lat);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, lon);
        _argIndex = 3;
        for (long _item : ids) {
          _stmt.bindLong(_argIndex, _item);
          _argIndex++;
        }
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

  @Override
  public Object assignTrip(final int tripId, final Continuation<? super Unit> continuation) {
    return executeShared(__preparedStmtOfAssignTrip, _stmt -> _stmt.bindLong(1, tripId), continuation);
  }

  @Override
  public Object failed(final long id, final String error,
      final Continuation<? super Unit> continuation) {
    return executeShared(__preparedStmtOfFailed, _stmt -> {
      _stmt.bindString(1, error);
      _stmt.bindLong(2, id);
    }, continuation);
  }

  @Override
  public Object delete(final long id, final Continuation<? super Unit> continuation) {
    return executeShared(__preparedStmtOfDelete, _stmt -> _stmt.bindLong(1, id), continuation);
  }

  // The shared statement is bound before the transaction opens and released in the outer finally,
  // so it goes back to the pool even when execution or commit throws.
  private Object executeShared(final SharedSQLiteStatement _shared,
      final Consumer<SupportSQLiteStatement> _binder, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = _shared.acquire();
        _binder.accept(_stmt);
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
          _shared.release(_stmt);
        }
      }
    }, continuation);
  }

  // Emits the whole queue now and again after each committed change to trip_outbox.
  @Override
  public Flow<List<TripOutboxEntity>> observe() {
    final String _sql = "SELECT * FROM trip_outbox ORDER BY occurredAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"trip_outbox"}, new Callable<List<TripOutboxEntity>>() {
      @Override
      @NonNull
      public List<TripOutboxEntity> call() throws Exception {
        return readAll(_statement);
      }

      // The statement is released only when this callable is collected, because the flow reruns
      // the same statement on every change to the table.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object all(final Continuation<? super List<TripOutboxEntity>> continuation) {
    final String _sql = "SELECT * FROM trip_outbox ORDER BY occurredAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<TripOutboxEntity>>() {
      @Override
      @NonNull
      public List<TripOutboxEntity> call() throws Exception {
        try {
          return readAll(_statement);
        } finally {
          _statement.release();
        }
      }
    }, continuation);
  }

  // Columns are looked up by name, so a missing column throws instead of reading the wrong field.
  private List<TripOutboxEntity> readAll(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
      final int _cursorIndexOfTripId = CursorUtil.getColumnIndexOrThrow(_cursor, "tripId");
      final int _cursorIndexOfOccurredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAt");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "routeId");
      final int _cursorIndexOfDestinationText = CursorUtil.getColumnIndexOrThrow(_cursor, "destinationText");
      final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPath");
      final int _cursorIndexOfPhotoKind = CursorUtil.getColumnIndexOrThrow(_cursor, "photoKind");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
      final List<TripOutboxEntity> _result = new ArrayList<TripOutboxEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpAction = _cursor.getString(_cursorIndexOfAction);
        final Integer _tmpTripId = _cursor.isNull(_cursorIndexOfTripId) ? null : _cursor.getInt(_cursorIndexOfTripId);
        final long _tmpOccurredAt = _cursor.getLong(_cursorIndexOfOccurredAt);
        final Double _tmpLatitude = _cursor.isNull(_cursorIndexOfLatitude) ? null : _cursor.getDouble(_cursorIndexOfLatitude);
        final Double _tmpLongitude = _cursor.isNull(_cursorIndexOfLongitude) ? null : _cursor.getDouble(_cursorIndexOfLongitude);
        final Integer _tmpRouteId = _cursor.isNull(_cursorIndexOfRouteId) ? null : _cursor.getInt(_cursorIndexOfRouteId);
        final String _tmpDestinationText = _cursor.isNull(_cursorIndexOfDestinationText) ? null : _cursor.getString(_cursorIndexOfDestinationText);
        final String _tmpPhotoPath = _cursor.isNull(_cursorIndexOfPhotoPath) ? null : _cursor.getString(_cursorIndexOfPhotoPath);
        final String _tmpPhotoKind = _cursor.isNull(_cursorIndexOfPhotoKind) ? null : _cursor.getString(_cursorIndexOfPhotoKind);
        final String _tmpNote = _cursor.isNull(_cursorIndexOfNote) ? null : _cursor.getString(_cursorIndexOfNote);
        final int _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
        final String _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        _result.add(new TripOutboxEntity(_tmpId, _tmpAction, _tmpTripId, _tmpOccurredAt, _tmpLatitude, _tmpLongitude, _tmpRouteId, _tmpDestinationText, _tmpPhotoPath, _tmpPhotoKind, _tmpNote, _tmpAttempts, _tmpLastError));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
