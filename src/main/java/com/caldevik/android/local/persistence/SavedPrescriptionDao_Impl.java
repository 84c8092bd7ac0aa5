/*
 * Implements SavedPrescriptionDao on a Room database that keeps prescriptions in a single
 * `prescription` table. The insert path flattens a Prescription, its nested Agent and its
 * Diagnosis into 22 columns. The two query methods rebuild objects from those columns as RxJava
 * Flowables. The medication list is stored as one string column, converted in both directions by
 * the shared MedicationsTypeConverter field. Each Flowable watches the `prescription` table, so
 * RxRoom runs its query again whenever that table changes.
 */
package com.caldevik.android.local.persistence;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.database.Cursor;

import com.caldevik.android.local.persistence.type_converters.MedicationsTypeConverter;
import com.caldevik.android.model.Agent;
import com.caldevik.android.model.Diagnosis;
import com.caldevik.android.model.Medications;
import com.caldevik.android.model.Prescription;
import com.caldevik.android.model.SavedPrescription;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public class SavedPrescriptionDao_Impl implements SavedPrescriptionDao {
  /**
   * Database that the insert transaction and every query cursor run against.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused on every insertPrescription call; it holds both the
   * SQL text and the per-row binding logic.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPrescription;

  /**
   * A single converter instance serves bind and both readers, so a list written through
   * fromMedicationsList is read back through toMedicationsList.
   */
  private final MedicationsTypeConverter __medicationsTypeConverter = new MedicationsTypeConverter();

  public SavedPrescriptionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrescription = new EntityInsertionAdapter<Prescription>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a constraint conflict replace the existing row instead of
        // failing the insert. The 22 placeholders follow the column list in order, so bind must
        // fill indexes 1 to 22 in exactly this order, and any column added here needs a matching
        // bind and a matching reader.
        return "INSERT OR REPLACE INTO `prescription`(`id`,`agent_id`,`prescription_created_at`,`created_at`,`concern`,`status`,`finished`,`medications`,`name`,`username`,`profile_pic`,`specialization`,`agent_created_at`,`sid`,`license_no`,`middle_name`,`last_name`,`gender`,`task_id`,`objective`,`subjective`,`assessment`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Prescription value) {
        // Unlike the string columns after it, id has no null branch and is always bound as a
        // number.
        stmt.bindLong(1, value.getId());
        // Each nullable string is bound through bindNull rather than passed to bindString, so a
        // null getter result becomes SQL NULL.
        if (value.getAgent_id() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAgent_id());
        }
        if (value.getPrescription_created_at() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPrescription_created_at());
        }
        if (value.getCreated_at() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCreated_at());
        }
        if (value.getConcern() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getConcern());
        }
        stmt.bindLong(6, value.getStatus());
        final int _tmp;
        // The boolean is stored as 1 or 0; getAllPrescriptions turns any non-zero value back into
        // true.
        _tmp = value.getFinished() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final String _tmp_1;
        // The whole medication list becomes one string; if the converter returns null, column 8 is
        // bound as NULL.
        _tmp_1 = __medicationsTypeConverter.fromMedicationsList(value.getMedication());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        final Agent _tmpAgent;
        _tmpAgent = value.getAgent();
        // Agent fields fill columns 9 to 18. A null Agent writes NULL to all ten, and the reader
        // turns ten NULLs back into a null Agent. An Agent whose ten fields are all null therefore
        // also reads back as null.
        if (_tmpAgent != null) {
          if (_tmpAgent.getName() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpAgent.getName());
          }
          if (_tmpAgent.getUsername() == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmpAgent.getUsername());
          }
          if (_tmpAgent.getProfile_pic() == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmpAgent.getProfile_pic());
          }
          if (_tmpAgent.getSpecialization() == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmpAgent.getSpecialization());
          }
          if (_tmpAgent.getAgent_created_at() == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmpAgent.getAgent_created_at());
          }
          if (_tmpAgent.getSid() == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmpAgent.getSid());
          }
          if (_tmpAgent.getLicense_no() == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpAgent.getLicense_no());
          }
          if (_tmpAgent.getMiddle_name() == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmpAgent.getMiddle_name());
          }
          if (_tmpAgent.getLast_name() == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpAgent.getLast_name());
          }
          if (_tmpAgent.getGender() == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmpAgent.getGender());
          }
        } else {
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
        final Diagnosis _tmpDiagnosis;
        _tmpDiagnosis = value.getDiagnosis();
        // Diagnosis fills columns 19 to 22 the same way: a null Diagnosis writes four NULLs, and
        // four NULLs read back as a null Diagnosis.
        if (_tmpDiagnosis != null) {
          if (_tmpDiagnosis.getTask_id() == null) {
            stmt.bindNull(19);
          } else {
            stmt.bindString(19, _tmpDiagnosis.getTask_id());
          }
          if (_tmpDiagnosis.getObjective() == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmpDiagnosis.getObjective());
          }
          if (_tmpDiagnosis.getSubjective() == null) {
            stmt.bindNull(21);
          } else {
            stmt.bindString(21, _tmpDiagnosis.getSubjective());
          }
          if (_tmpDiagnosis.getAssessment() == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindString(22, _tmpDiagnosis.getAssessment());
          }
        } else {
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
        }
      }
    };
  }

  /**
   * Returns every row as full Prescription objects, with Agent and Diagnosis rebuilt from their
   * flattened columns.
   */
  @Override
  public Flowable<List<Prescription>> getAllPrescriptions() {
    final String _sql = "SELECT * FROM prescription";
    // The statement takes no arguments and is acquired once here, then reused by every run of the
    // callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs when a subscriber starts and again each time the `prescription` table is
    // invalidated, so each emission is a fresh full list.
    return RxRoom.createFlowable(__db, new String[]{"prescription"}, new Callable<List<Prescription>>() {
      @Override
      public List<Prescription> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per run; getColumnIndexOrThrow throws if a
          // column is missing from the table.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfAgentId = _cursor.getColumnIndexOrThrow("agent_id");
          final int _cursorIndexOfPrescriptionCreatedAt = _cursor.getColumnIndexOrThrow("prescription_created_at");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
          final int _cursorIndexOfConcern = _cursor.getColumnIndexOrThrow("concern");
          final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
          final int _cursorIndexOfFinished = _cursor.getColumnIndexOrThrow("finished");
          final int _cursorIndexOfMedication = _cursor.getColumnIndexOrThrow("medications");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
          final int _cursorIndexOfProfilePic = _cursor.getColumnIndexOrThrow("profile_pic");
          final int _cursorIndexOfSpecialization = _cursor.getColumnIndexOrThrow("specialization");
          final int _cursorIndexOfAgentCreatedAt = _cursor.getColumnIndexOrThrow("agent_created_at");
          final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
          final int _cursorIndexOfLicenseNo = _cursor.getColumnIndexOrThrow("license_no");
          final int _cursorIndexOfMiddleName = _cursor.getColumnIndexOrThrow("middle_name");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("last_name");
          final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
          final int _cursorIndexOfTaskId = _cursor.getColumnIndexOrThrow("task_id");
          final int _cursorIndexOfObjective = _cursor.getColumnIndexOrThrow("objective");
          final int _cursorIndexOfSubjective = _cursor.getColumnIndexOrThrow("subjective");
          final int _cursorIndexOfAssessment = _cursor.getColumnIndexOrThrow("assessment");
          // The capacity comes from the row count, so the list does not grow while rows are added.
          final List<Prescription> _result = new ArrayList<Prescription>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Prescription _item;
            final Agent _tmpAgent;
            // An Agent is built when at least one of its ten columns is non-null. For example, a
            // row with only gender set yields an Agent with that gender and nine null fields,
            // while a row with all ten NULL gives a null Agent.
            if (! (_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfUsername) && _cursor.isNull(_cursorIndexOfProfilePic) && _cursor.isNull(_cursorIndexOfSpecialization) && _cursor.isNull(_cursorIndexOfAgentCreatedAt) && _cursor.isNull(_cursorIndexOfSid) && _cursor.isNull(_cursorIndexOfLicenseNo) && _cursor.isNull(_cursorIndexOfMiddleName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfGender))) {
              _tmpAgent = new Agent();
              _tmpAgent.setName(_cursor.getString(_cursorIndexOfName));
              _tmpAgent.setUsername(_cursor.getString(_cursorIndexOfUsername));
              _tmpAgent.setProfile_pic(_cursor.getString(_cursorIndexOfProfilePic));
              _tmpAgent.setSpecialization(_cursor.getString(_cursorIndexOfSpecialization));
              _tmpAgent.setAgent_created_at(_cursor.getString(_cursorIndexOfAgentCreatedAt));
              _tmpAgent.setSid(_cursor.getString(_cursorIndexOfSid));
              _tmpAgent.setLicense_no(_cursor.getString(_cursorIndexOfLicenseNo));
              _tmpAgent.setMiddle_name(_cursor.getString(_cursorIndexOfMiddleName));
              _tmpAgent.setLast_name(_cursor.getString(_cursorIndexOfLastName));
              _tmpAgent.setGender(_cursor.getString(_cursorIndexOfGender));
            } else {
              _tmpAgent = null;
            }
            final Diagnosis _tmpDiagnosis;
            // Same rule for Diagnosis: a Diagnosis is created only if any of task_id, objective,
            // subjective or assessment is non-null.
            if (! (_cursor.isNull(_cursorIndexOfTaskId) && _cursor.isNull(_cursorIndexOfObjective) && _cursor.isNull(_cursorIndexOfSubjective) && _cursor.isNull(_cursorIndexOfAssessment))) {
              _tmpDiagnosis = new Diagnosis();
              _tmpDiagnosis.setTask_id(_cursor.getString(_cursorIndexOfTaskId));
              _tmpDiagnosis.setObjective(_cursor.getString(_cursorIndexOfObjective));
              _tmpDiagnosis.setSubjective(_cursor.getString(_cursorIndexOfSubjective));
              _tmpDiagnosis.setAssessment(_cursor.getString(_cursorIndexOfAssessment));
            } else {
              _tmpDiagnosis = null;
            }
            _item = new Prescription();
            // id and status are read with getInt, so a NULL in either column would come back as 0
            // instead of null.
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setAgent_id(_cursor.getString(_cursorIndexOfAgentId));
            _item.setPrescription_created_at(_cursor.getString(_cursorIndexOfPrescriptionCreatedAt));
            _item.setCreated_at(_cursor.getString(_cursorIndexOfCreatedAt));
            _item.setConcern(_cursor.getString(_cursorIndexOfConcern));
            _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
            final boolean _tmpFinished;
            // For example, a stored 1 gives true, a stored 0 gives false, and any other non-zero
            // value also gives true.
            _tmpFinished = _cursor.getInt(_cursorIndexOfFinished) != 0;
            _item.setFinished(_tmpFinished);
            final List<Medications> _tmpMedication;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfMedication);
            _tmpMedication = __medicationsTypeConverter.toMedicationsList(_tmp);
            _item.setMedication(_tmpMedication);
            _item.setAgent(_tmpAgent);
            _item.setDiagnosis(_tmpDiagnosis);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even when reading a row throws, so a failed emission does not
          // leave it open.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is shared by every re-run of the query, so it goes back to Room's pool
        // only when this callable is finalized, not after each query.
        _statement.release();
      }
    });
  }

  /**
   * Reads only id, concern, medications and agent_created_at for the rows with the given id, and
   * builds lighter SavedPrescription objects from them.
   */
  @Override
  public Flowable<List<SavedPrescription>> getAllSavedPrescriptionById(final int prescriptionId) {
    final String _sql = "SELECT * FROM prescription WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once, when the Flowable is created, so every later re-emission queries the
    // same prescriptionId. If no row matches, an empty list is emitted.
    _statement.bindLong(_argIndex, prescriptionId);
    return RxRoom.createFlowable(__db, new String[]{"prescription"}, new Callable<List<SavedPrescription>>() {
      @Override
      public List<SavedPrescription> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfConcern = _cursor.getColumnIndexOrThrow("concern");
          final int _cursorIndexOfMedication = _cursor.getColumnIndexOrThrow("medications");
          final int _cursorIndexOfAgentCreatedAt = _cursor.getColumnIndexOrThrow("agent_created_at");
          final List<SavedPrescription> _result = new ArrayList<SavedPrescription>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SavedPrescription _item;
            final Integer _tmpId;
            // Here id is read as a nullable Integer, so a NULL id gives null instead of the 0 that
            // getAllPrescriptions would produce.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            final String _tmpConcern;
            _tmpConcern = _cursor.getString(_cursorIndexOfConcern);
            final List<Medications> _tmpMedication;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfMedication);
            _tmpMedication = __medicationsTypeConverter.toMedicationsList(_tmp);
            final String _tmpAgent_created_at;
            _tmpAgent_created_at = _cursor.getString(_cursorIndexOfAgentCreatedAt);
            // Arguments are passed positionally as id, concern, medications and agent creation
            // time; the order must match the SavedPrescription constructor.
            _item = new SavedPrescription(_tmpId,_tmpConcern,_tmpMedication,_tmpAgent_created_at);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Wraps the single insert in a transaction and returns the row id reported by insertAndReturnId.
   * If the insert throws, setTransactionSuccessful is skipped, so endTransaction in the finally
   * block rolls back and the exception reaches the caller.
   */
  @Override
  public long insertPrescription(final Prescription prescription) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfPrescription.insertAndReturnId(prescription);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
