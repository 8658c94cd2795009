/*
 * Implements the ride data-access interface over a Room database, mapping RideEntity objects to
 * and from rows of the `rides` table. Writes go through two statement adapters built once in the
 * constructor, and each write runs inside its own transaction via Room's coroutine executor.
 * One-shot lookups bind their argument up front, run the query off the caller's thread and turn
 * the first row, if any, into an entity or null. The two list queries return Flows that re-run
 * their query whenever Room sees the `rides` table change, so their statement stays acquired until
 * the callable itself is finalized.
 */
package com.dalvotra.app.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class RideDao_Impl implements RideDao {
    /**
     * The single database every adapter and query in this class runs against; transactions begun
     * in the write methods are on this instance.
     */
    private final RoomDatabase __db;
    /**
     * Holds the INSERT statement and the binding of one RideEntity into it; used only by
     * insertRide.
     */
    private final EntityInsertionAdapter<RideEntity> __insertionAdapterOfRideEntity;
    /**
     * Holds the UPDATE statement keyed by id; used only by updateRide.
     */
    private final EntityDeletionOrUpdateAdapter<RideEntity> __updateAdapterOfRideEntity;

    public RideDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRideEntity = new EntityInsertionAdapter<RideEntity>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so the database assigns the key, while
                // any nonzero id is inserted as given. OR ABORT makes a clash with an existing key
                // fail the statement, and that failure reaches insertRide's caller.
                return "INSERT OR ABORT INTO `rides` (`id`,`serverId`,`deviceId`,`driverName`,`startTime`,`endTime`,`startLocation`,`endLocation`,`status`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            protected void bind(SupportSQLiteStatement statement, RideEntity entity) {
                // Parameter indexes 1 to 11 follow the column list above in order; adding or
                // moving a column means renumbering both the SQL and every bind call.
                statement.bindLong(1, entity.getId());
                // serverId is a nullable Integer: null is written as SQL NULL, otherwise its int
                // value is bound as a long.
                if (entity.getServerId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, entity.getServerId().intValue());
                }
                // deviceId, driverName, the two locations and status have no null branch, unlike
                // serverId and endTime, so the entity is expected to carry non-null strings for
                // them.
                statement.bindString(3, entity.getDeviceId());
                statement.bindString(4, entity.getDriverName());
                statement.bindLong(5, entity.getStartTime());
                // endTime is a nullable Long and gets the same null-to-NULL treatment as serverId.
                if (entity.getEndTime() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, entity.getEndTime().longValue());
                }
                statement.bindString(7, entity.getStartLocation());
                statement.bindString(8, entity.getEndLocation());
                statement.bindString(9, entity.getStatus());
                statement.bindLong(10, entity.getCreatedAt());
                statement.bindLong(11, entity.getUpdatedAt());
            }
        };
        this.__updateAdapterOfRideEntity = new EntityDeletionOrUpdateAdapter<RideEntity>(__db) {
            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            protected String createQuery() {
                // Every column is rewritten, id included, and the row is chosen by the last
                // parameter; OR ABORT fails the statement on a constraint clash instead of
                // skipping it.
                return "UPDATE OR ABORT `rides` SET `id` = ?,`serverId` = ?,`deviceId` = ?,`driverName` = ?,`startTime` = ?,`endTime` = ?,`startLocation` = ?,`endLocation` = ?,`status` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?";
            }

            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            protected void bind(SupportSQLiteStatement statement, RideEntity entity) {
                // Parameters 1 to 11 mirror the insert binding so both adapters write the same
                // values for the same entity.
                statement.bindLong(1, entity.getId());
                if (entity.getServerId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, entity.getServerId().intValue());
                }
                statement.bindString(3, entity.getDeviceId());
                statement.bindString(4, entity.getDriverName());
                statement.bindLong(5, entity.getStartTime());
                if (entity.getEndTime() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, entity.getEndTime().longValue());
                }
                statement.bindString(7, entity.getStartLocation());
                statement.bindString(8, entity.getEndLocation());
                statement.bindString(9, entity.getStatus());
                statement.bindLong(10, entity.getCreatedAt());
                statement.bindLong(11, entity.getUpdatedAt());
                // Parameter 12 is the WHERE key, taken from the same entity, so id is set to its
                // own value and a row whose id matches nothing is left untouched without error.
                statement.bindLong(12, entity.getId());
            }
        };
    }

    @Override // com.dalvotra.app.data.db.RideDao
    public Object insertRide(final RideEntity ride, Continuation<? super Long> continuation) {
        // The true flag asks Room to run the callable on its transaction executor rather than the
        // caller's thread.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override // java.util.concurrent.Callable
            public Long call() throws Exception {
                // Begin, mark successful, end in finally: if the insert throws,
                // setTransactionSuccessful is skipped and endTransaction rolls the write back.
                RideDao_Impl.this.__db.beginTransaction();
                try {
                    // insertAndReturnId gives the rowid of the inserted row; for an entity with id
                    // 0 this is the key the database just assigned, for example 7 when six rows
                    // were inserted before.
                    Long result = Long.valueOf(RideDao_Impl.this.__insertionAdapterOfRideEntity.insertAndReturnId(ride));
                    RideDao_Impl.this.__db.setTransactionSuccessful();
                    return result;
                } finally {
                    RideDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.dalvotra.app.data.db.RideDao
    public Object updateRide(final RideEntity ride, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                RideDao_Impl.this.__db.beginTransaction();
                try {
                    // handle returns the number of changed rows, which is dropped here, so the
                    // caller cannot tell an update of 1 row from 0.
                    RideDao_Impl.this.__updateAdapterOfRideEntity.handle(ride);
                    RideDao_Impl.this.__db.setTransactionSuccessful();
                    // Unit.INSTANCE is what a Kotlin suspend function returning Unit must produce.
                    return Unit.INSTANCE;
                } finally {
                    RideDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.dalvotra.app.data.db.RideDao
    public Object getRideById(int id, Continuation<? super RideEntity> continuation) {
        // acquire takes a pooled query with room for one argument; it is released in the finally
        // block once the single read ends.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM rides WHERE id = ?", 1);
        _statement.bindLong(1, id);
        // The signal lets cancelling the calling coroutine abandon the query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false means the read is not wrapped in a transaction.
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<RideEntity>() {
            @Override // java.util.concurrent.Callable
            public RideEntity call() throws Exception {
                Cursor _cursor = DBUtil.query(RideDao_Impl.this.__db, _statement, false, null);
                try {
                    // Columns are resolved by name once per query, so the order of SELECT *
                    // columns does not matter; a missing column throws instead of reading the
                    // wrong index.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
                    int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
                    int _cursorIndexOfDriverName = CursorUtil.getColumnIndexOrThrow(_cursor, "driverName");
                    int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
                    int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
                    int _cursorIndexOfStartLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocation");
                    int _cursorIndexOfEndLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocation");
                    int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
                    RideEntity _result = null;
                    // moveToFirst is false when no row matched, leaving _result null; id is the
                    // update key, so at most one row is expected.
                    if (_cursor.moveToFirst()) {
                        int _tmpId = _cursor.getInt(_cursorIndexOfId);
                        // isNull is checked first because getInt on a NULL column yields 0, which
                        // would turn a missing serverId into the value 0.
                        Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                        String _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                        String _tmpDriverName = _cursor.getString(_cursorIndexOfDriverName);
                        long _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
                        // Same NULL check for endTime so an absent end time stays null instead of
                        // becoming 0.
                        Long _tmpEndTime = _cursor.isNull(_cursorIndexOfEndTime) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfEndTime));
                        String _tmpStartLocation = _cursor.getString(_cursorIndexOfStartLocation);
                        String _tmpEndLocation = _cursor.getString(_cursorIndexOfEndLocation);
                        String _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        long _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        long _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        _result = new RideEntity(_tmpId, _tmpServerId, _tmpDeviceId, _tmpDriverName, _tmpStartTime, _tmpEndTime, _tmpStartLocation, _tmpEndLocation, _tmpStatus, _tmpCreatedAt, _tmpUpdatedAt);
                    }
                    return _result;
                } finally {
                    // Closing the cursor and releasing the statement both happen even when mapping
                    // throws; the released query goes back to the pool and must not be touched
                    // again.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.dalvotra.app.data.db.RideDao
    public Object getActiveRide(final String deviceId, Continuation<? super RideEntity> continuation) {
        // When a device has several active rows, ORDER BY createdAt DESC LIMIT 1 keeps the newest:
        // rows created at 100 and 200 yield the one at 200.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM rides WHERE deviceId = ? AND status = 'active' ORDER BY createdAt DESC LIMIT 1", 1);
        _statement.bindString(1, deviceId);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<RideEntity>() {
            @Override // java.util.concurrent.Callable
            public RideEntity call() throws Exception {
                Cursor _cursor = DBUtil.query(RideDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
                    int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
                    int _cursorIndexOfDriverName = CursorUtil.getColumnIndexOrThrow(_cursor, "driverName");
                    int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
                    int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
                    int _cursorIndexOfStartLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocation");
                    int _cursorIndexOfEndLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocation");
                    int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
                    RideEntity _result = null;
                    // No active ride for the device leaves _result null, which is what the caller
                    // receives.
                    if (_cursor.moveToFirst()) {
                        int _tmpId = _cursor.getInt(_cursorIndexOfId);
                        Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                        String _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                        String _tmpDriverName = _cursor.getString(_cursorIndexOfDriverName);
                        long _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
                        Long _tmpEndTime = _cursor.isNull(_cursorIndexOfEndTime) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfEndTime));
                        String _tmpStartLocation = _cursor.getString(_cursorIndexOfStartLocation);
                        String _tmpEndLocation = _cursor.getString(_cursorIndexOfEndLocation);
                        String _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        long _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        long _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        _result = new RideEntity(_tmpId, _tmpServerId, _tmpDeviceId, _tmpDriverName, _tmpStartTime, _tmpEndTime, _tmpStartLocation, _tmpEndLocation, _tmpStatus, _tmpCreatedAt, _tmpUpdatedAt);
                    }
                    return _result;
                } finally {
                    // Same cleanup as getRideById: cursor closed, pooled statement released on
                    // every path.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.dalvotra.app.data.db.RideDao
    public Flow<List<RideEntity>> getAllRides(int limit) {
        // SQLite treats a negative LIMIT as no limit, so limit -1 returns every row while limit 0
        // returns an empty list.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM rides ORDER BY createdAt DESC LIMIT ?", 1);
        // The limit is bound once here; every re-run of the Flow reuses this same bound value.
        _statement.bindLong(1, limit);
        // The table-name array registers the Flow with Room's invalidation tracking, so a write to
        // `rides` through this database re-runs call and emits a fresh list.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"rides"}, new Callable<List<RideEntity>>() {
            @Override // java.util.concurrent.Callable
            public List<RideEntity> call() throws Exception {
                Cursor _cursor = DBUtil.query(RideDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
                    int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
                    int _cursorIndexOfDriverName = CursorUtil.getColumnIndexOrThrow(_cursor, "driverName");
                    int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
                    int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
                    int _cursorIndexOfStartLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocation");
                    int _cursorIndexOfEndLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocation");
                    int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
                    // The list is sized from the cursor's row count and is empty, never null, when
                    // no rows exist.
                    List<RideEntity> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        int _tmpId = _cursor.getInt(_cursorIndexOfId);
                        Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                        String _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                        String _tmpDriverName = _cursor.getString(_cursorIndexOfDriverName);
                        long _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
                        Long _tmpEndTime = _cursor.isNull(_cursorIndexOfEndTime) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfEndTime));
                        String _tmpStartLocation = _cursor.getString(_cursorIndexOfStartLocation);
                        String _tmpEndLocation = _cursor.getString(_cursorIndexOfEndLocation);
                        String _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        long _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        long _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        _result.add(new RideEntity(_tmpId, _tmpServerId, _tmpDeviceId, _tmpDriverName, _tmpStartTime, _tmpEndTime, _tmpStartLocation, _tmpEndLocation, _tmpStatus, _tmpCreatedAt, _tmpUpdatedAt));
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here; the statement must outlive this run because
                    // the same callable executes again on every invalidation.
                    _cursor.close();
                }
            }

            // The pooled statement goes back only when the callable is garbage-collected, not when
            // a collector stops collecting.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override // com.dalvotra.app.data.db.RideDao
    public Flow<List<RideEntity>> getActiveRides() {
        // The query has no parameters, hence an argument count of 0 and no bind call; with no
        // ORDER BY, row order is whatever SQLite returns.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM rides WHERE status = 'active'", 0);
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"rides"}, new Callable<List<RideEntity>>() {
            @Override // java.util.concurrent.Callable
            public List<RideEntity> call() throws Exception {
                Cursor _cursor = DBUtil.query(RideDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
                    int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
                    int _cursorIndexOfDriverName = CursorUtil.getColumnIndexOrThrow(_cursor, "driverName");
                    int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
                    int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
                    int _cursorIndexOfStartLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "startLocation");
                    int _cursorIndexOfEndLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "endLocation");
                    int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
                    // Empty table or no active rows gives an empty list rather than null.
                    List<RideEntity> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        int _tmpId = _cursor.getInt(_cursorIndexOfId);
                        Integer _tmpServerId = _cursor.isNull(_cursorIndexOfServerId) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfServerId));
                        String _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                        String _tmpDriverName = _cursor.getString(_cursorIndexOfDriverName);
                        long _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
                        Long _tmpEndTime = _cursor.isNull(_cursorIndexOfEndTime) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfEndTime));
                        String _tmpStartLocation = _cursor.getString(_cursorIndexOfStartLocation);
                        String _tmpEndLocation = _cursor.getString(_cursorIndexOfEndLocation);
                        String _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        long _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        long _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        _result.add(new RideEntity(_tmpId, _tmpServerId, _tmpDeviceId, _tmpDriverName, _tmpStartTime, _tmpEndTime, _tmpStartLocation, _tmpEndLocation, _tmpStatus, _tmpCreatedAt, _tmpUpdatedAt));
                    }
                    return _result;
                } finally {
                    // As in getAllRides, the statement stays acquired for the next re-run and only
                    // the cursor closes here.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releases the shared statement once the callable is collected, matching
                // getAllRides.
                _statement.release();
            }
        });
    }

    /**
     * Reports that no type converters are needed: each column maps directly to an int, long,
     * String or their boxed forms.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
