/*
 * Stores and reads medication rows in the SQLite table medications through Room, copying each row
 * to and from a Medications object one column at a time. The constructor builds an insert adapter
 * and a shared delete statement from the database; insertMedication and deleteMedication each run
 * one of them inside its own transaction. The three query methods bind their arguments once, then
 * give RxRoom a Callable that it re-runs every time the medications table is invalidated, so each
 * emission is a fresh list. The column list in the insert SQL, the bind positions and the cursor
 * lookups by name must all agree.
 */
package com.caldevik.android.local.persistence.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.caldevik.android.model.Medications;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The insertion adapter and shared statement fields are declared as raw types, so calling them
 * with a Medications is an unchecked call; this annotation silences those warnings.
 */
@SuppressWarnings("unchecked")
public class MedicationsDao_Impl implements MedicationsDao {
  /**
   * The database that every insert, delete and query runs against. It also drives the transactions
   * and the table invalidation that make the Flowables emit again.
   */
  private final RoomDatabase __db;

  /**
   * Turns one Medications into a bound INSERT OR REPLACE. Built once in the constructor and reused
   * for every insertMedication call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMedications;

  /**
   * One DELETE statement reused across calls. Each acquire must be matched by a release, as
   * deleteMedication does in its finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteMedication;

  public MedicationsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMedications = new EntityInsertionAdapter<Medications>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that breaks a unique or primary key constraint is removed and the
        // new row is written, so inserting an existing medication overwrites it instead of
        // failing. The fourteen placeholders follow this column order, and bind fills them by the
        // same positions.
        return "INSERT OR REPLACE INTO `medications`(`id`,`description`,`agent_created_at`,`dosage`,`instruction`,`purpose`,`quantity`,`alarm_time`,`cms_medicine_id`,`prescription_id`,`brand_name`,`generic_name`,`form`,`container`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Medications value) {
        // A null id is bound as SQL NULL rather than a number; getId returns a boxed value that
        // may be null.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDescription());
        }
        // The created-at property goes to the column agent_created_at at position 3, not to a
        // column named created_at.
        if (value.getCreated_at() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCreated_at());
        }
        if (value.getDosage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDosage());
        }
        if (value.getInstruction() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getInstruction());
        }
        if (value.getPurpose() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPurpose());
        }
        if (value.getQuantity() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getQuantity());
        }
        if (value.getAlarmTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAlarmTime());
        }
        // Both ids are bound with no null check. On the read side they come back through getInt,
        // so a NULL stored in either column reads as 0.
        stmt.bindLong(9, value.getCms_medicine_id());
        stmt.bindLong(10, value.getPrescription_id());
        if (value.getBrand_name() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getBrand_name());
        }
        if (value.getGeneric_name() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getGeneric_name());
        }
        if (value.getForm() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getForm());
        }
        if (value.getContainer() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getContainer());
        }
      }
    };
    this.__preparedStmtOfDeleteMedication = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM medications WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insertMedication(final Medications medication) {
    // The insert runs in its own transaction. setTransactionSuccessful marks it for commit, and
    // endTransaction in the finally block commits it. If insertAndReturnId throws, the success
    // flag is never set and the insert is rolled back. The returned value is the row id SQLite
    // reports for the inserted row.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfMedications.insertAndReturnId(medication);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMedication(int id) {
    // The statement is acquired before the transaction starts and released after it ends. Both
    // happen in the finally block, so the statement goes back even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMedication.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The int id is widened to long for the single placeholder.
      _stmt.bindLong(_argIndex, id);
      // Deletes every row whose id equals the argument. The row count is ignored, so an id with no
      // match is a silent no-op that still commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMedication.release(_stmt);
    }
  }

  @Override
  public Flowable<List<Medications>> getAllMedications() {
    final String _sql = "SELECT * FROM medications";
    // A query with no arguments, taken from Room's pool. It is not released when this method
    // returns, because the Callable below runs it again on every emission.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom watches the table named here. Each change to medications re-runs call and emits a new
    // list, so subscribers see inserts and deletes made through this class.
    return RxRoom.createFlowable(__db, new String[]{"medications"}, new Callable<List<Medications>>() {
      @Override
      public List<Medications> call() throws Exception {
        // The cursor is closed in the finally block whether mapping succeeds or throws.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per run, not per row.
          // getColumnIndexOrThrow throws IllegalArgumentException if a name is missing, so
          // renaming a column in the table breaks this read.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("agent_created_at");
          final int _cursorIndexOfDosage = _cursor.getColumnIndexOrThrow("dosage");
          final int _cursorIndexOfInstruction = _cursor.getColumnIndexOrThrow("instruction");
          final int _cursorIndexOfPurpose = _cursor.getColumnIndexOrThrow("purpose");
          final int _cursorIndexOfQuantity = _cursor.getColumnIndexOrThrow("quantity");
          final int _cursorIndexOfAlarmTime = _cursor.getColumnIndexOrThrow("alarm_time");
          final int _cursorIndexOfCmsMedicineId = _cursor.getColumnIndexOrThrow("cms_medicine_id");
          final int _cursorIndexOfPrescriptionId = _cursor.getColumnIndexOrThrow("prescription_id");
          final int _cursorIndexOfBrandName = _cursor.getColumnIndexOrThrow("brand_name");
          final int _cursorIndexOfGenericName = _cursor.getColumnIndexOrThrow("generic_name");
          final int _cursorIndexOfForm = _cursor.getColumnIndexOrThrow("form");
          final int _cursorIndexOfContainer = _cursor.getColumnIndexOrThrow("container");
          // Sized to the row count. An empty table yields an empty list, never null.
          final List<Medications> _result = new ArrayList<Medications>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Medications _item;
            _item = new Medications();
            final Integer _tmpId;
            // id is checked for NULL so the Integer field gets null. Without the check, getInt
            // would turn a NULL id into 0.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final String _tmpDescription;
            // String columns need no NULL check, since getString returns null for a NULL value.
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmpCreated_at;
            _tmpCreated_at = _cursor.getString(_cursorIndexOfCreatedAt);
            _item.setCreated_at(_tmpCreated_at);
            final String _tmpDosage;
            _tmpDosage = _cursor.getString(_cursorIndexOfDosage);
            _item.setDosage(_tmpDosage);
            final String _tmpInstruction;
            _tmpInstruction = _cursor.getString(_cursorIndexOfInstruction);
            _item.setInstruction(_tmpInstruction);
            final String _tmpPurpose;
            _tmpPurpose = _cursor.getString(_cursorIndexOfPurpose);
            _item.setPurpose(_tmpPurpose);
            final String _tmpQuantity;
            _tmpQuantity = _cursor.getString(_cursorIndexOfQuantity);
            _item.setQuantity(_tmpQuantity);
            final String _tmpAlarmTime;
            _tmpAlarmTime = _cursor.getString(_cursorIndexOfAlarmTime);
            _item.setAlarmTime(_tmpAlarmTime);
            final int _tmpCms_medicine_id;
            // No NULL check here: a NULL cms_medicine_id becomes 0 because the setter takes a
            // plain int.
            _tmpCms_medicine_id = _cursor.getInt(_cursorIndexOfCmsMedicineId);
            _item.setCms_medicine_id(_tmpCms_medicine_id);
            final int _tmpPrescription_id;
            _tmpPrescription_id = _cursor.getInt(_cursorIndexOfPrescriptionId);
            _item.setPrescription_id(_tmpPrescription_id);
            final String _tmpBrand_name;
            _tmpBrand_name = _cursor.getString(_cursorIndexOfBrandName);
            _item.setBrand_name(_tmpBrand_name);
            final String _tmpGeneric_name;
            _tmpGeneric_name = _cursor.getString(_cursorIndexOfGenericName);
            _item.setGeneric_name(_tmpGeneric_name);
            final String _tmpForm;
            _tmpForm = _cursor.getString(_cursorIndexOfForm);
            _item.setForm(_tmpForm);
            final String _tmpContainer;
            _tmpContainer = _cursor.getString(_cursorIndexOfContainer);
            _item.setContainer(_tmpContainer);
            // Rows are added in cursor order. The SQL has no ORDER BY, so the order is whatever
            // SQLite returns.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the pooled query only when the Callable is garbage collected, which is when the
        // Flowable and its subscribers are gone. The exact timing is left to the garbage
        // collector.
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<Medications>> getMedicationsByPrescriptionId(Integer prescription_id) {
    // LIMIT 1 caps the result at one element even though the return type is a list. For example,
    // three rows with prescription_id 7 yield a one-element list, and with no ORDER BY which row
    // is returned is not fixed.
    final String _sql = "SELECT * FROM medications WHERE prescription_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, and the comparison prescription_id = NULL is never true in SQL,
    // so every emission is an empty list.
    if (prescription_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, prescription_id);
    }
    // The argument is bound once, before the Flowable exists. Every re-run after a table change
    // reuses it, so querying another prescription needs a new call.
    return RxRoom.createFlowable(__db, new String[]{"medications"}, new Callable<List<Medications>>() {
      @Override
      public List<Medications> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Same lookup-by-name mapping as getAllMedications. Any column added or renamed has to
          // be changed in all three query methods and in the insert adapter.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("agent_created_at");
          final int _cursorIndexOfDosage = _cursor.getColumnIndexOrThrow("dosage");
          final int _cursorIndexOfInstruction = _cursor.getColumnIndexOrThrow("instruction");
          final int _cursorIndexOfPurpose = _cursor.getColumnIndexOrThrow("purpose");
          final int _cursorIndexOfQuantity = _cursor.getColumnIndexOrThrow("quantity");
          final int _cursorIndexOfAlarmTime = _cursor.getColumnIndexOrThrow("alarm_time");
          final int _cursorIndexOfCmsMedicineId = _cursor.getColumnIndexOrThrow("cms_medicine_id");
          final int _cursorIndexOfPrescriptionId = _cursor.getColumnIndexOrThrow("prescription_id");
          final int _cursorIndexOfBrandName = _cursor.getColumnIndexOrThrow("brand_name");
          final int _cursorIndexOfGenericName = _cursor.getColumnIndexOrThrow("generic_name");
          final int _cursorIndexOfForm = _cursor.getColumnIndexOrThrow("form");
          final int _cursorIndexOfContainer = _cursor.getColumnIndexOrThrow("container");
          final List<Medications> _result = new ArrayList<Medications>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Medications _item;
            _item = new Medications();
            final Integer _tmpId;
            // As above, only id is NULL-checked, so it stays null instead of becoming 0.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmpCreated_at;
            _tmpCreated_at = _cursor.getString(_cursorIndexOfCreatedAt);
            _item.setCreated_at(_tmpCreated_at);
            final String _tmpDosage;
            _tmpDosage = _cursor.getString(_cursorIndexOfDosage);
            _item.setDosage(_tmpDosage);
            final String _tmpInstruction;
            _tmpInstruction = _cursor.getString(_cursorIndexOfInstruction);
            _item.setInstruction(_tmpInstruction);
            final String _tmpPurpose;
            _tmpPurpose = _cursor.getString(_cursorIndexOfPurpose);
            _item.setPurpose(_tmpPurpose);
            final String _tmpQuantity;
            _tmpQuantity = _cursor.getString(_cursorIndexOfQuantity);
            _item.setQuantity(_tmpQuantity);
            final String _tmpAlarmTime;
            _tmpAlarmTime = _cursor.getString(_cursorIndexOfAlarmTime);
            _item.setAlarmTime(_tmpAlarmTime);
            final int _tmpCms_medicine_id;
            // Like the copy in getAllMedications, a NULL here reads as 0.
            _tmpCms_medicine_id = _cursor.getInt(_cursorIndexOfCmsMedicineId);
            _item.setCms_medicine_id(_tmpCms_medicine_id);
            final int _tmpPrescription_id;
            _tmpPrescription_id = _cursor.getInt(_cursorIndexOfPrescriptionId);
            _item.setPrescription_id(_tmpPrescription_id);
            final String _tmpBrand_name;
            _tmpBrand_name = _cursor.getString(_cursorIndexOfBrandName);
            _item.setBrand_name(_tmpBrand_name);
            final String _tmpGeneric_name;
            _tmpGeneric_name = _cursor.getString(_cursorIndexOfGenericName);
            _item.setGeneric_name(_tmpGeneric_name);
            final String _tmpForm;
            _tmpForm = _cursor.getString(_cursorIndexOfForm);
            _item.setForm(_tmpForm);
            final String _tmpContainer;
            _tmpContainer = _cursor.getString(_cursorIndexOfContainer);
            _item.setContainer(_tmpContainer);
            // With LIMIT 1 this loop adds at most one item.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns this method's bound query to the pool once the Callable is garbage collected.
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<Medications>> getMedications(Integer prescription_id,
      Integer cms_medicine_id) {
    // Both conditions must match. LIMIT 1 again returns at most one row, even if several rows
    // share the same pair of ids.
    final String _sql = "SELECT * FROM medications WHERE prescription_id = ? AND cms_medicine_id = ? LIMIT 1";
    // Two arguments are reserved here, and they are filled at positions 1 and 2 below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // As in getMedicationsByPrescriptionId, binding NULL makes the equality false for every row,
    // so a null id gives an empty list.
    if (prescription_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, prescription_id);
    }
    // The index moves to the second placeholder, cms_medicine_id. Binding to 1 again would
    // overwrite prescription_id and leave position 2 unbound.
    _argIndex = 2;
    if (cms_medicine_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cms_medicine_id);
    }
    // The bound pair is fixed for the life of this Flowable. Each change to medications re-runs
    // the same filter.
    return RxRoom.createFlowable(__db, new String[]{"medications"}, new Callable<List<Medications>>() {
      @Override
      public List<Medications> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // The column lookups repeat the other two queries, so schema changes must be mirrored
          // here.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("agent_created_at");
          final int _cursorIndexOfDosage = _cursor.getColumnIndexOrThrow("dosage");
          final int _cursorIndexOfInstruction = _cursor.getColumnIndexOrThrow("instruction");
          final int _cursorIndexOfPurpose = _cursor.getColumnIndexOrThrow("purpose");
          final int _cursorIndexOfQuantity = _cursor.getColumnIndexOrThrow("quantity");
          final int _cursorIndexOfAlarmTime = _cursor.getColumnIndexOrThrow("alarm_time");
          final int _cursorIndexOfCmsMedicineId = _cursor.getColumnIndexOrThrow("cms_medicine_id");
          final int _cursorIndexOfPrescriptionId = _cursor.getColumnIndexOrThrow("prescription_id");
          final int _cursorIndexOfBrandName = _cursor.getColumnIndexOrThrow("brand_name");
          final int _cursorIndexOfGenericName = _cursor.getColumnIndexOrThrow("generic_name");
          final int _cursorIndexOfForm = _cursor.getColumnIndexOrThrow("form");
          final int _cursorIndexOfContainer = _cursor.getColumnIndexOrThrow("container");
          final List<Medications> _result = new ArrayList<Medications>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Medications _item;
            _item = new Medications();
            final Integer _tmpId;
            // id keeps its NULL as null. The other two numeric columns fall back to 0.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmpCreated_at;
            _tmpCreated_at = _cursor.getString(_cursorIndexOfCreatedAt);
            _item.setCreated_at(_tmpCreated_at);
            final String _tmpDosage;
            _tmpDosage = _cursor.getString(_cursorIndexOfDosage);
            _item.setDosage(_tmpDosage);
            final String _tmpInstruction;
            _tmpInstruction = _cursor.getString(_cursorIndexOfInstruction);
            _item.setInstruction(_tmpInstruction);
            final String _tmpPurpose;
            _tmpPurpose = _cursor.getString(_cursorIndexOfPurpose);
            _item.setPurpose(_tmpPurpose);
            final String _tmpQuantity;
            _tmpQuantity = _cursor.getString(_cursorIndexOfQuantity);
            _item.setQuantity(_tmpQuantity);
            final String _tmpAlarmTime;
            _tmpAlarmTime = _cursor.getString(_cursorIndexOfAlarmTime);
            _item.setAlarmTime(_tmpAlarmTime);
            final int _tmpCms_medicine_id;
            // A NULL cms_medicine_id cannot match the bound filter, so a row reaching here has a
            // non-null value. The getInt has no NULL check of its own.
            _tmpCms_medicine_id = _cursor.getInt(_cursorIndexOfCmsMedicineId);
            _item.setCms_medicine_id(_tmpCms_medicine_id);
            final int _tmpPrescription_id;
            _tmpPrescription_id = _cursor.getInt(_cursorIndexOfPrescriptionId);
            _item.setPrescription_id(_tmpPrescription_id);
            final String _tmpBrand_name;
            _tmpBrand_name = _cursor.getString(_cursorIndexOfBrandName);
            _item.setBrand_name(_tmpBrand_name);
            final String _tmpGeneric_name;
            _tmpGeneric_name = _cursor.getString(_cursorIndexOfGenericName);
            _item.setGeneric_name(_tmpGeneric_name);
            final String _tmpForm;
            _tmpForm = _cursor.getString(_cursorIndexOfForm);
            _item.setForm(_tmpForm);
            final String _tmpContainer;
            _tmpContainer = _cursor.getString(_cursorIndexOfContainer);
            _item.setContainer(_tmpContainer);
            _result.add(_item);
          }
          // The list holds zero or one Medications. An unmatched pair emits an empty list, not an
          // error.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Same deferred release as the other queries: the pooled statement goes back only when
        // this Callable is collected.
        _statement.release();
      }
    });
  }
}
