/*
 * Stores one driver registration record in the driver_registration table through Room and exposes
 * it to Kotlin coroutines. Whole-record writes go through two adapters: an insertion adapter
 * issuing INSERT OR REPLACE, and an update adapter keyed on the entity's id. Narrower setters each
 * reuse one shared prepared UPDATE that names the row with id 1. get reads that row once, and
 * observe returns a Flow that re-runs the same SELECT whenever the table changes. A row with id 1
 * must first be written by upsert or insert; until then every setter changes zero rows and both
 * readers yield null, which is also the state clear returns the table to.
 */
package com.dalvotra.app.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements DriverRegistrationDao with one RoomDatabase and a fixed set of reusable statements
 * built in the constructor. Each public method wraps its database work in a Callable and hands it
 * to CoroutinesRoom, either to run once or to drive a Flow.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DriverRegistrationDao_Impl implements DriverRegistrationDao {
  // The database every adapter, shared statement, transaction and query in the class runs against.
  private final RoomDatabase __db;

  // Writes the whole entity with INSERT OR REPLACE; both upsert and insert go through this one
  // adapter.
  private final EntityInsertionAdapter<DriverRegistrationEntity> __insertionAdapterOfDriverRegistrationEntity;

  // Overwrites the whole row whose id equals the entity's id; only update uses it.
  private final EntityDeletionOrUpdateAdapter<DriverRegistrationEntity> __updateAdapterOfDriverRegistrationEntity;

  // Each SharedSQLiteStatement compiles its SQL once and hands the compiled statement out through
  // acquire. Every acquire must be paired with a release, so the next caller can reuse the
  // statement instead of compiling another.
  private final SharedSQLiteStatement __preparedStmtOfSetStatus;

  // Backs applyServerState; its serverId placeholder sits inside COALESCE, so a null argument
  // keeps the stored value instead of clearing it.
  private final SharedSQLiteStatement __preparedStmtOfApplyServerState;

  // Backs markUploaded, which always writes the passport and selfie flags together.
  private final SharedSQLiteStatement __preparedStmtOfMarkUploaded;

  private final SharedSQLiteStatement __preparedStmtOfMarkBackUploaded;

  private final SharedSQLiteStatement __preparedStmtOfSetSubmitError;

  private final SharedSQLiteStatement __preparedStmtOfSetStep;

  private final SharedSQLiteStatement __preparedStmtOfSetPhotoMissing;

  private final SharedSQLiteStatement __preparedStmtOfSetErrorCode;

  // Backs clear; its DELETE has no WHERE clause, so it removes every row, not only the one with id
  // 1.
  private final SharedSQLiteStatement __preparedStmtOfClear;

  // Builds both entity adapters and all nine shared statements against the given database. Each
  // supplies its SQL through createQuery, and construction binds and executes nothing, so the DAO
  // can be created before any row exists.
  public DriverRegistrationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDriverRegistrationEntity = new EntityInsertionAdapter<DriverRegistrationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The 34 listed columns and the 34 placeholders are positional: bind must fill index n
        // with the value of the n-th listed column. Adding or reordering a column therefore means
        // editing this list, the binds, the UPDATE, and both cursor readers together. OR REPLACE
        // removes an existing row with the same id and writes the new one in full. Upserting an
        // entity with id 1 and createdAt 500 over a stored row with createdAt 100 leaves createdAt
        // 500.
        return "INSERT OR REPLACE INTO `driver_registration` (`id`,`status`,`language`,`docKind`,`surname`,`givenNames`,`docNumber`,`docCountry`,`birthDate`,`sex`,`docExpiresOn`,`personalNumber`,`licenseCategories`,`filledFrom`,`editedByDriver`,`phoneCn`,`phoneUz`,`phoneKg`,`passportPhotoPath`,`selfiePhotoPath`,`passportUploaded`,`selfieUploaded`,`docBackPhotoPath`,`docBackUploaded`,`serverId`,`rejectionReason`,`submitError`,`submitErrorFatal`,`createdAt`,`updatedAt`,`submittedAt`,`step`,`photoMissing`,`errorCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DriverRegistrationEntity entity) {
        // Index 1 is id. The targeted setters and both readers only look for id 1, so an entity
        // written with any other id is never seen or changed by them.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getStatus());
        statement.bindString(3, entity.getLanguage());
        statement.bindString(4, entity.getDocKind());
        statement.bindString(5, entity.getSurname());
        statement.bindString(6, entity.getGivenNames());
        statement.bindString(7, entity.getDocNumber());
        statement.bindString(8, entity.getDocCountry());
        statement.bindString(9, entity.getBirthDate());
        statement.bindString(10, entity.getSex());
        statement.bindString(11, entity.getDocExpiresOn());
        statement.bindString(12, entity.getPersonalNumber());
        statement.bindString(13, entity.getLicenseCategories());
        statement.bindString(14, entity.getFilledFrom());
        // Booleans are stored as the integers 1 and 0; the readers turn them back with != 0.
        final int _tmp = entity.getEditedByDriver() ? 1 : 0;
        statement.bindLong(15, _tmp);
        statement.bindString(16, entity.getPhoneCn());
        statement.bindString(17, entity.getPhoneUz());
        statement.bindString(18, entity.getPhoneKg());
        statement.bindString(19, entity.getPassportPhotoPath());
        statement.bindString(20, entity.getSelfiePhotoPath());
        final int _tmp_1 = entity.getPassportUploaded() ? 1 : 0;
        statement.bindLong(21, _tmp_1);
        final int _tmp_2 = entity.getSelfieUploaded() ? 1 : 0;
        statement.bindLong(22, _tmp_2);
        statement.bindString(23, entity.getDocBackPhotoPath());
        final int _tmp_3 = entity.getDocBackUploaded() ? 1 : 0;
        statement.bindLong(24, _tmp_3);
        // serverId and submittedAt are the only two columns with a null branch. A null here is
        // written as SQL NULL, and the isNull checks in get and observe turn it back into null.
        if (entity.getServerId() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getServerId());
        }
        statement.bindString(26, entity.getRejectionReason());
        statement.bindString(27, entity.getSubmitError());
        final int _tmp_4 = entity.getSubmitErrorFatal() ? 1 : 0;
        statement.bindLong(28, _tmp_4);
        statement.bindLong(29, entity.getCreatedAt());
        statement.bindLong(30, entity.getUpdatedAt());
        // Same handling as serverId, applied to the submission time, which stays NULL until a
        // value is set.
        if (entity.getSubmittedAt() == null) {
          statement.bindNull(31);
        } else {
          statement.bindLong(31, entity.getSubmittedAt());
        }
        statement.bindString(32, entity.getStep());
        statement.bindString(33, entity.getPhotoMissing());
        statement.bindString(34, entity.getErrorCode());
      }
    };
    this.__updateAdapterOfDriverRegistrationEntity = new EntityDeletionOrUpdateAdapter<DriverRegistrationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint failure undo this statement and raise an error. WHERE id = ?
        // takes the entity's own id, so only an existing row with that id is changed; when none
        // exists, nothing is changed and, unlike upsert, no row is added.
        return "UPDATE OR ABORT `driver_registration` SET `id` = ?,`status` = ?,`language` = ?,`docKind` = ?,`surname` = ?,`givenNames` = ?,`docNumber` = ?,`docCountry` = ?,`birthDate` = ?,`sex` = ?,`docExpiresOn` = ?,`personalNumber` = ?,`licenseCategories` = ?,`filledFrom` = ?,`editedByDriver` = ?,`phoneCn` = ?,`phoneUz` = ?,`phoneKg` = ?,`passportPhotoPath` = ?,`selfiePhotoPath` = ?,`passportUploaded` = ?,`selfieUploaded` = ?,`docBackPhotoPath` = ?,`docBackUploaded` = ?,`serverId` = ?,`rejectionReason` = ?,`submitError` = ?,`submitErrorFatal` = ?,`createdAt` = ?,`updatedAt` = ?,`submittedAt` = ?,`step` = ?,`photoMissing` = ?,`errorCode` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DriverRegistrationEntity entity) {
        // Indexes 1 to 34 mirror the insert binds column for column, including the same 1/0
        // boolean encoding and the same null branches.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getStatus());
        statement.bindString(3, entity.getLanguage());
        statement.bindString(4, entity.getDocKind());
        statement.bindString(5, entity.getSurname());
        statement.bindString(6, entity.getGivenNames());
        statement.bindString(7, entity.getDocNumber());
        statement.bindString(8, entity.getDocCountry());
        statement.bindString(9, entity.getBirthDate());
        statement.bindString(10, entity.getSex());
        statement.bindString(11, entity.getDocExpiresOn());
        statement.bindString(12, entity.getPersonalNumber());
        statement.bindString(13, entity.getLicenseCategories());
        statement.bindString(14, entity.getFilledFrom());
        final int _tmp = entity.getEditedByDriver() ? 1 : 0;
        statement.bindLong(15, _tmp);
        statement.bindString(16, entity.getPhoneCn());
        statement.bindString(17, entity.getPhoneUz());
        statement.bindString(18, entity.getPhoneKg());
        statement.bindString(19, entity.getPassportPhotoPath());
        statement.bindString(20, entity.getSelfiePhotoPath());
        final int _tmp_1 = entity.getPassportUploaded() ? 1 : 0;
        statement.bindLong(21, _tmp_1);
        final int _tmp_2 = entity.getSelfieUploaded() ? 1 : 0;
        statement.bindLong(22, _tmp_2);
        statement.bindString(23, entity.getDocBackPhotoPath());
        final int _tmp_3 = entity.getDocBackUploaded() ? 1 : 0;
        statement.bindLong(24, _tmp_3);
        if (entity.getServerId() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getServerId());
        }
        statement.bindString(26, entity.getRejectionReason());
        statement.bindString(27, entity.getSubmitError());
        final int _tmp_4 = entity.getSubmitErrorFatal() ? 1 : 0;
        statement.bindLong(28, _tmp_4);
        statement.bindLong(29, entity.getCreatedAt());
        statement.bindLong(30, entity.getUpdatedAt());
        if (entity.getSubmittedAt() == null) {
          statement.bindNull(31);
        } else {
          statement.bindLong(31, entity.getSubmittedAt());
        }
        statement.bindString(32, entity.getStep());
        statement.bindString(33, entity.getPhotoMissing());
        statement.bindString(34, entity.getErrorCode());
        // Index 35 fills the WHERE clause with the same id as index 1, so SET id never moves the
        // row to another key. An entity with id 1 yields SET id = 1 ... WHERE id = 1.
        statement.bindLong(35, entity.getId());
      }
    };
    this.__preparedStmtOfSetStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Unlike the other targeted setters, this one also stamps updatedAt, using the time the
        // caller passes in rather than reading a clock.
        final String _query = "UPDATE driver_registration SET status = ?, updatedAt = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfApplyServerState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // COALESCE(?, serverId) keeps the stored serverId when the argument is NULL. With 42
        // stored, a null argument leaves 42, while an argument of 7 stores 7. rejectionReason has
        // no such guard and is overwritten on every call, and updatedAt takes the caller's time.
        final String _query = "UPDATE driver_registration\n"
                + "              SET status = ?,\n"
                + "                  serverId = COALESCE(?, serverId),\n"
                + "                  rejectionReason = ?,\n"
                + "                  updatedAt = ?\n"
                + "            WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfMarkUploaded = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Each call sets both flags. markUploaded(true, false) leaves passportUploaded 1 and
        // selfieUploaded 0, even if selfieUploaded was 1 before, so a caller that means to change
        // one flag must pass the other's current value.
        final String _query = "UPDATE driver_registration SET passportUploaded = ?, selfieUploaded = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfMarkBackUploaded = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Changes only the document-back flag and leaves the passport and selfie flags as they
        // were.
        final String _query = "UPDATE driver_registration SET docBackUploaded = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfSetSubmitError = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The message and the fatal flag are replaced as a pair on every call.
        final String _query = "UPDATE driver_registration SET submitError = ?, submitErrorFatal = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfSetStep = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // This statement and the photoMissing and errorCode statements below each change a single
        // column. Unlike setStatus, they leave updatedAt as it was.
        final String _query = "UPDATE driver_registration SET step = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfSetPhotoMissing = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE driver_registration SET photoMissing = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfSetErrorCode = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE driver_registration SET errorCode = ? WHERE id = 1";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM driver_registration";
        return _query;
      }
    };
  }

  // Writes the entity in full through the insertion adapter, inside its own transaction. The true
  // flag tells CoroutinesRoom the Callable opens a transaction. The trailing Continuation and the
  // Object return let Kotlin callers invoke this as a suspending function that resumes with Unit
  // once the write ends.
  @Override
  public Object upsert(final DriverRegistrationEntity entity,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful must run before endTransaction, or the write is rolled back. If
        // insert throws, that call is skipped, the finally rolls the transaction back, and the
        // exception reaches the suspended caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDriverRegistrationEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // The same REPLACE write as upsert, through the same insertion adapter.
  @Override
  public Object insert(final DriverRegistrationEntity entity,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDriverRegistrationEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Overwrites the stored row that has the entity's id. If no such row exists, handle changes
  // nothing and the method still completes normally, so update cannot create the record; upsert or
  // insert must come first.
  @Override
  public Object update(final DriverRegistrationEntity entity,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the count of rows changed, which is dropped here, so callers cannot
          // tell an applied update from one that found no row.
          __updateAdapterOfDriverRegistrationEntity.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Sets status and updatedAt on the row with id 1 only, in a transaction of its own.
  @Override
  public Object setStatus(final String status, final long now,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction starts. Status fills
        // the first placeholder and now the second, matching their order in the SQL.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetStatus.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        // The outer try owns the statement and the inner try owns the transaction. A failed update
        // is rolled back first, and the statement is still released afterwards.
        try {
          __db.beginTransaction();
          try {
            // The returned count of changed rows is ignored. With no row with id 1, the update
            // changes zero rows and the call still succeeds.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returning the statement here, on every path, lets the next setStatus call reuse the
          // same compiled statement.
          __preparedStmtOfSetStatus.release(_stmt);
        }
      }
    }, continuation);
  }

  // Applies status, serverId, rejectionReason and updatedAt in one statement and one transaction.
  // A reader therefore never sees the new status alongside an old rejection reason.
  @Override
  public Object applyServerState(final String status, final Integer serverId,
      final String rejectionReason, final long now, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfApplyServerState.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        // A null serverId is bound as NULL, which COALESCE then replaces with the stored value, so
        // the server id can be set or kept by this call but never cleared.
        if (serverId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, serverId);
        }
        _argIndex = 3;
        // rejectionReason is bound as given and replaces the stored reason on every call, whatever
        // the status.
        _stmt.bindString(_argIndex, rejectionReason);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, now);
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
          __preparedStmtOfApplyServerState.release(_stmt);
        }
      }
    }, continuation);
  }

  // Stores both photo upload flags on the row with id 1, each encoded as 1 for true and 0 for
  // false.
  @Override
  public Object markUploaded(final boolean passport, final boolean selfie,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkUploaded.acquire();
        int _argIndex = 1;
        final int _tmp = passport ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        final int _tmp_1 = selfie ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp_1);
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
          __preparedStmtOfMarkUploaded.release(_stmt);
        }
      }
    }, continuation);
  }

  // Stores the document-back upload flag on the row with id 1, encoded as 1 or 0.
  @Override
  public Object markBackUploaded(final boolean uploaded,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkBackUploaded.acquire();
        int _argIndex = 1;
        final int _tmp = uploaded ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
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
          __preparedStmtOfMarkBackUploaded.release(_stmt);
        }
      }
    }, continuation);
  }

  // Records the submit message and whether it is fatal on the row with id 1. Passing fatal as
  // false stores 0, which the readers return as false.
  @Override
  public Object setSubmitError(final String message, final boolean fatal,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetSubmitError.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, message);
        _argIndex = 2;
        final int _tmp = fatal ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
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
          __preparedStmtOfSetSubmitError.release(_stmt);
        }
      }
    }, continuation);
  }

  // Stores step on the row with id 1. Like every targeted setter, it writes nothing if upsert or
  // insert has not yet created that row.
  @Override
  public Object setStep(final String step, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetStep.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, step);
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
          __preparedStmtOfSetStep.release(_stmt);
        }
      }
    }, continuation);
  }

  // Stores kind in the photoMissing column of the row with id 1, as given.
  @Override
  public Object setPhotoMissing(final String kind, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetPhotoMissing.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, kind);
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
          __preparedStmtOfSetPhotoMissing.release(_stmt);
        }
      }
    }, continuation);
  }

  // Stores code in the errorCode column of the row with id 1, leaving submitError,
  // submitErrorFatal and updatedAt as they were.
  @Override
  public Object setErrorCode(final String code, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetErrorCode.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, code);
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
          __preparedStmtOfSetErrorCode.release(_stmt);
        }
      }
    }, continuation);
  }

  // Deletes every row of the table inside a transaction. Afterwards get returns null and observe
  // emits null until upsert or insert writes a new record.
  @Override
  public Object clear(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The DELETE has no placeholders, so the acquired statement is executed without binding
        // anything.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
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
          __preparedStmtOfClear.release(_stmt);
        }
      }
    }, continuation);
  }

  // Reads the row with id 1 once and returns it as an entity, or null when no such row exists.
  @Override
  public Object get(final Continuation<? super DriverRegistrationEntity> continuation) {
    final String _sql = "SELECT * FROM driver_registration WHERE id = 1";
    // The second argument is 0 because the id is written into the SQL text, leaving nothing to
    // bind. The query object is pooled, so the finally below releases it once reading is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks the read as not opening a transaction; the cancellation signal is handed to
    // CoroutinesRoom along with the Callable.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DriverRegistrationEntity>() {
      @Override
      @Nullable
      public DriverRegistrationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are located by name, so the order in which SELECT * returns them does not
          // matter. A missing column throws here, before any row is read, for example after a
          // schema change that dropped one.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfDocKind = CursorUtil.getColumnIndexOrThrow(_cursor, "docKind");
          final int _cursorIndexOfSurname = CursorUtil.getColumnIndexOrThrow(_cursor, "surname");
          final int _cursorIndexOfGivenNames = CursorUtil.getColumnIndexOrThrow(_cursor, "givenNames");
          final int _cursorIndexOfDocNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "docNumber");
          final int _cursorIndexOfDocCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "docCountry");
          final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDate");
          final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(_cursor, "sex");
          final int _cursorIndexOfDocExpiresOn = CursorUtil.getColumnIndexOrThrow(_cursor, "docExpiresOn");
          final int _cursorIndexOfPersonalNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "personalNumber");
          final int _cursorIndexOfLicenseCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "licenseCategories");
          final int _cursorIndexOfFilledFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "filledFrom");
          final int _cursorIndexOfEditedByDriver = CursorUtil.getColumnIndexOrThrow(_cursor, "editedByDriver");
          final int _cursorIndexOfPhoneCn = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneCn");
          final int _cursorIndexOfPhoneUz = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneUz");
          final int _cursorIndexOfPhoneKg = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneKg");
          final int _cursorIndexOfPassportPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "passportPhotoPath");
          final int _cursorIndexOfSelfiePhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "selfiePhotoPath");
          final int _cursorIndexOfPassportUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "passportUploaded");
          final int _cursorIndexOfSelfieUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "selfieUploaded");
          final int _cursorIndexOfDocBackPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "docBackPhotoPath");
          final int _cursorIndexOfDocBackUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "docBackUploaded");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfRejectionReason = CursorUtil.getColumnIndexOrThrow(_cursor, "rejectionReason");
          final int _cursorIndexOfSubmitError = CursorUtil.getColumnIndexOrThrow(_cursor, "submitError");
          final int _cursorIndexOfSubmitErrorFatal = CursorUtil.getColumnIndexOrThrow(_cursor, "submitErrorFatal");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSubmittedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "submittedAt");
          final int _cursorIndexOfStep = CursorUtil.getColumnIndexOrThrow(_cursor, "step");
          final int _cursorIndexOfPhotoMissing = CursorUtil.getColumnIndexOrThrow(_cursor, "photoMissing");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final DriverRegistrationEntity _result;
          // Only the first row is read. An empty result skips the mapping and yields null instead
          // of throwing.
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpLanguage;
            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            final String _tmpDocKind;
            _tmpDocKind = _cursor.getString(_cursorIndexOfDocKind);
            final String _tmpSurname;
            _tmpSurname = _cursor.getString(_cursorIndexOfSurname);
            final String _tmpGivenNames;
            _tmpGivenNames = _cursor.getString(_cursorIndexOfGivenNames);
            final String _tmpDocNumber;
            _tmpDocNumber = _cursor.getString(_cursorIndexOfDocNumber);
            final String _tmpDocCountry;
            _tmpDocCountry = _cursor.getString(_cursorIndexOfDocCountry);
            final String _tmpBirthDate;
            _tmpBirthDate = _cursor.getString(_cursorIndexOfBirthDate);
            final String _tmpSex;
            _tmpSex = _cursor.getString(_cursorIndexOfSex);
            final String _tmpDocExpiresOn;
            _tmpDocExpiresOn = _cursor.getString(_cursorIndexOfDocExpiresOn);
            final String _tmpPersonalNumber;
            _tmpPersonalNumber = _cursor.getString(_cursorIndexOfPersonalNumber);
            final String _tmpLicenseCategories;
            _tmpLicenseCategories = _cursor.getString(_cursorIndexOfLicenseCategories);
            final String _tmpFilledFrom;
            _tmpFilledFrom = _cursor.getString(_cursorIndexOfFilledFrom);
            final boolean _tmpEditedByDriver;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEditedByDriver);
            // Any nonzero stored value reads as true: 1 and 2 both give true, and only 0 gives
            // false.
            _tmpEditedByDriver = _tmp != 0;
            final String _tmpPhoneCn;
            _tmpPhoneCn = _cursor.getString(_cursorIndexOfPhoneCn);
            final String _tmpPhoneUz;
            _tmpPhoneUz = _cursor.getString(_cursorIndexOfPhoneUz);
            final String _tmpPhoneKg;
            _tmpPhoneKg = _cursor.getString(_cursorIndexOfPhoneKg);
            final String _tmpPassportPhotoPath;
            _tmpPassportPhotoPath = _cursor.getString(_cursorIndexOfPassportPhotoPath);
            final String _tmpSelfiePhotoPath;
            _tmpSelfiePhotoPath = _cursor.getString(_cursorIndexOfSelfiePhotoPath);
            final boolean _tmpPassportUploaded;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPassportUploaded);
            _tmpPassportUploaded = _tmp_1 != 0;
            final boolean _tmpSelfieUploaded;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSelfieUploaded);
            _tmpSelfieUploaded = _tmp_2 != 0;
            final String _tmpDocBackPhotoPath;
            _tmpDocBackPhotoPath = _cursor.getString(_cursorIndexOfDocBackPhotoPath);
            final boolean _tmpDocBackUploaded;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDocBackUploaded);
            _tmpDocBackUploaded = _tmp_3 != 0;
            final Integer _tmpServerId;
            // isNull is checked first, so a NULL serverId becomes a null Integer rather than a
            // number.
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            }
            final String _tmpRejectionReason;
            _tmpRejectionReason = _cursor.getString(_cursorIndexOfRejectionReason);
            final String _tmpSubmitError;
            _tmpSubmitError = _cursor.getString(_cursorIndexOfSubmitError);
            final boolean _tmpSubmitErrorFatal;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfSubmitErrorFatal);
            _tmpSubmitErrorFatal = _tmp_4 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final Long _tmpSubmittedAt;
            // The same NULL check for submittedAt yields a null Long while the record has no
            // submission time.
            if (_cursor.isNull(_cursorIndexOfSubmittedAt)) {
              _tmpSubmittedAt = null;
            } else {
              _tmpSubmittedAt = _cursor.getLong(_cursorIndexOfSubmittedAt);
            }
            final String _tmpStep;
            _tmpStep = _cursor.getString(_cursorIndexOfStep);
            final String _tmpPhotoMissing;
            _tmpPhotoMissing = _cursor.getString(_cursorIndexOfPhotoMissing);
            final String _tmpErrorCode;
            _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
            // Arguments follow the entity constructor's parameter order, which matches the column
            // order used by the INSERT. Neighbouring columns of the same type, such as two
            // strings, would be swapped silently if this order drifted.
            _result = new DriverRegistrationEntity(_tmpId,_tmpStatus,_tmpLanguage,_tmpDocKind,_tmpSurname,_tmpGivenNames,_tmpDocNumber,_tmpDocCountry,_tmpBirthDate,_tmpSex,_tmpDocExpiresOn,_tmpPersonalNumber,_tmpLicenseCategories,_tmpFilledFrom,_tmpEditedByDriver,_tmpPhoneCn,_tmpPhoneUz,_tmpPhoneKg,_tmpPassportPhotoPath,_tmpSelfiePhotoPath,_tmpPassportUploaded,_tmpSelfieUploaded,_tmpDocBackPhotoPath,_tmpDocBackUploaded,_tmpServerId,_tmpRejectionReason,_tmpSubmitError,_tmpSubmitErrorFatal,_tmpCreatedAt,_tmpUpdatedAt,_tmpSubmittedAt,_tmpStep,_tmpPhotoMissing,_tmpErrorCode);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released whether reading succeeded or threw,
          // because get runs its query exactly once.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns a Flow that runs the SELECT for id 1 when collected, and again each time Room reports
  // a change to driver_registration. Each run emits the current entity, or null when the row is
  // absent. Every write in this DAO touches that table, so each upsert, setter call and clear
  // leads to a re-query.
  @Override
  public Flow<DriverRegistrationEntity> observe() {
    final String _sql = "SELECT * FROM driver_registration WHERE id = 1";
    // One query object is acquired here and shared by every re-query of the Flow, so it cannot be
    // released after a single run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array is what ties the Flow to invalidation. A table read by the query but
    // left out of it would not trigger re-queries.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"driver_registration"}, new Callable<DriverRegistrationEntity>() {
      @Override
      @Nullable
      public DriverRegistrationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column lookup and row mapping repeat get exactly, so a change to one reader must be
          // made to the other.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfDocKind = CursorUtil.getColumnIndexOrThrow(_cursor, "docKind");
          final int _cursorIndexOfSurname = CursorUtil.getColumnIndexOrThrow(_cursor, "surname");
          final int _cursorIndexOfGivenNames = CursorUtil.getColumnIndexOrThrow(_cursor, "givenNames");
          final int _cursorIndexOfDocNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "docNumber");
          final int _cursorIndexOfDocCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "docCountry");
          final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDate");
          final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(_cursor, "sex");
          final int _cursorIndexOfDocExpiresOn = CursorUtil.getColumnIndexOrThrow(_cursor, "docExpiresOn");
          final int _cursorIndexOfPersonalNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "personalNumber");
          final int _cursorIndexOfLicenseCategories = CursorUtil.getColumnIndexOrThrow(_cursor, "licenseCategories");
          final int _cursorIndexOfFilledFrom = CursorUtil.getColumnIndexOrThrow(_cursor, "filledFrom");
          final int _cursorIndexOfEditedByDriver = CursorUtil.getColumnIndexOrThrow(_cursor, "editedByDriver");
          final int _cursorIndexOfPhoneCn = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneCn");
          final int _cursorIndexOfPhoneUz = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneUz");
          final int _cursorIndexOfPhoneKg = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneKg");
          final int _cursorIndexOfPassportPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "passportPhotoPath");
          final int _cursorIndexOfSelfiePhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "selfiePhotoPath");
          final int _cursorIndexOfPassportUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "passportUploaded");
          final int _cursorIndexOfSelfieUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "selfieUploaded");
          final int _cursorIndexOfDocBackPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "docBackPhotoPath");
          final int _cursorIndexOfDocBackUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "docBackUploaded");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfRejectionReason = CursorUtil.getColumnIndexOrThrow(_cursor, "rejectionReason");
          final int _cursorIndexOfSubmitError = CursorUtil.getColumnIndexOrThrow(_cursor, "submitError");
          final int _cursorIndexOfSubmitErrorFatal = CursorUtil.getColumnIndexOrThrow(_cursor, "submitErrorFatal");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSubmittedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "submittedAt");
          final int _cursorIndexOfStep = CursorUtil.getColumnIndexOrThrow(_cursor, "step");
          final int _cursorIndexOfPhotoMissing = CursorUtil.getColumnIndexOrThrow(_cursor, "photoMissing");
          final int _cursorIndexOfErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "errorCode");
          final DriverRegistrationEntity _result;
          if (_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpLanguage;
            _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            final String _tmpDocKind;
            _tmpDocKind = _cursor.getString(_cursorIndexOfDocKind);
            final String _tmpSurname;
            _tmpSurname = _cursor.getString(_cursorIndexOfSurname);
            final String _tmpGivenNames;
            _tmpGivenNames = _cursor.getString(_cursorIndexOfGivenNames);
            final String _tmpDocNumber;
            _tmpDocNumber = _cursor.getString(_cursorIndexOfDocNumber);
            final String _tmpDocCountry;
            _tmpDocCountry = _cursor.getString(_cursorIndexOfDocCountry);
            final String _tmpBirthDate;
            _tmpBirthDate = _cursor.getString(_cursorIndexOfBirthDate);
            final String _tmpSex;
            _tmpSex = _cursor.getString(_cursorIndexOfSex);
            final String _tmpDocExpiresOn;
            _tmpDocExpiresOn = _cursor.getString(_cursorIndexOfDocExpiresOn);
            final String _tmpPersonalNumber;
            _tmpPersonalNumber = _cursor.getString(_cursorIndexOfPersonalNumber);
            final String _tmpLicenseCategories;
            _tmpLicenseCategories = _cursor.getString(_cursorIndexOfLicenseCategories);
            final String _tmpFilledFrom;
            _tmpFilledFrom = _cursor.getString(_cursorIndexOfFilledFrom);
            final boolean _tmpEditedByDriver;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEditedByDriver);
            _tmpEditedByDriver = _tmp != 0;
            final String _tmpPhoneCn;
            _tmpPhoneCn = _cursor.getString(_cursorIndexOfPhoneCn);
            final String _tmpPhoneUz;
            _tmpPhoneUz = _cursor.getString(_cursorIndexOfPhoneUz);
            final String _tmpPhoneKg;
            _tmpPhoneKg = _cursor.getString(_cursorIndexOfPhoneKg);
            final String _tmpPassportPhotoPath;
            _tmpPassportPhotoPath = _cursor.getString(_cursorIndexOfPassportPhotoPath);
            final String _tmpSelfiePhotoPath;
            _tmpSelfiePhotoPath = _cursor.getString(_cursorIndexOfSelfiePhotoPath);
            final boolean _tmpPassportUploaded;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPassportUploaded);
            _tmpPassportUploaded = _tmp_1 != 0;
            final boolean _tmpSelfieUploaded;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSelfieUploaded);
            _tmpSelfieUploaded = _tmp_2 != 0;
            final String _tmpDocBackPhotoPath;
            _tmpDocBackPhotoPath = _cursor.getString(_cursorIndexOfDocBackPhotoPath);
            final boolean _tmpDocBackUploaded;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDocBackUploaded);
            _tmpDocBackUploaded = _tmp_3 != 0;
            final Integer _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getInt(_cursorIndexOfServerId);
            }
            final String _tmpRejectionReason;
            _tmpRejectionReason = _cursor.getString(_cursorIndexOfRejectionReason);
            final String _tmpSubmitError;
            _tmpSubmitError = _cursor.getString(_cursorIndexOfSubmitError);
            final boolean _tmpSubmitErrorFatal;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfSubmitErrorFatal);
            _tmpSubmitErrorFatal = _tmp_4 != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final Long _tmpSubmittedAt;
            if (_cursor.isNull(_cursorIndexOfSubmittedAt)) {
              _tmpSubmittedAt = null;
            } else {
              _tmpSubmittedAt = _cursor.getLong(_cursorIndexOfSubmittedAt);
            }
            final String _tmpStep;
            _tmpStep = _cursor.getString(_cursorIndexOfStep);
            final String _tmpPhotoMissing;
            _tmpPhotoMissing = _cursor.getString(_cursorIndexOfPhotoMissing);
            final String _tmpErrorCode;
            _tmpErrorCode = _cursor.getString(_cursorIndexOfErrorCode);
            _result = new DriverRegistrationEntity(_tmpId,_tmpStatus,_tmpLanguage,_tmpDocKind,_tmpSurname,_tmpGivenNames,_tmpDocNumber,_tmpDocCountry,_tmpBirthDate,_tmpSex,_tmpDocExpiresOn,_tmpPersonalNumber,_tmpLicenseCategories,_tmpFilledFrom,_tmpEditedByDriver,_tmpPhoneCn,_tmpPhoneUz,_tmpPhoneKg,_tmpPassportPhotoPath,_tmpSelfiePhotoPath,_tmpPassportUploaded,_tmpSelfieUploaded,_tmpDocBackPhotoPath,_tmpDocBackUploaded,_tmpServerId,_tmpRejectionReason,_tmpSubmitError,_tmpSubmitErrorFatal,_tmpCreatedAt,_tmpUpdatedAt,_tmpSubmittedAt,_tmpStep,_tmpPhotoMissing,_tmpErrorCode);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the query object stays acquired because later
          // re-queries run it again.
          _cursor.close();
        }
      }

      // Releases the shared query when the Callable itself is finalized, since no single run of
      // call knows whether it is the last one.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns an empty list because every column maps directly to an int, long, boolean or String,
  // or to a nullable Integer or Long, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
