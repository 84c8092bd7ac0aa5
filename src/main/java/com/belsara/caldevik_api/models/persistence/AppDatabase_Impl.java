/*
 * Sets up the app's SQLite database and gives out its DAOs. createOpenHelper wraps a
 * RoomOpenHelper delegate at schema version 1 in a SupportSQLiteOpenHelper. The delegate creates
 * the users, prescription and medications tables on first creation, checks their live schema after
 * a migration, and stores the opened database on open. createInvalidationTracker registers the
 * same three tables so observers learn of changes. The three DAO accessors each build one instance
 * on first call, bound to this database, and cache it.
 */
package com.belsara.caldevik_api.models.persistence;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.caldevik.android.local.persistence.SavedPrescriptionDao;
import com.caldevik.android.local.persistence.SavedPrescriptionDao_Impl;
import com.caldevik.android.local.persistence.dao.MedicationsDao;
import com.caldevik.android.local.persistence.dao.MedicationsDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Each cached DAO stays null until its accessor first runs. volatile makes the unlocked read in
   * the accessor see a fully built instance published by another thread.
   */
  private volatile MedicationsDao _medicationsDao;

  private volatile SavedPrescriptionDao _savedPrescriptionDao;

  private volatile UserDao _userDao;

  /**
   * The base class calls this to obtain the helper that opens the database file and routes create,
   * open and migration events to the delegate below.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 1 is the schema version. The identity string passed after the delegate must equal the one
    // written into room_master_table in createAllTables, because RoomOpenHelper compares the
    // stored value on open. Change both together with any schema change.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // address is the primary key, so a second user with the same address replaces the first
        // under the INSERT OR REPLACE used by UserDao_Impl. numOfCalls and numOfChat are the only
        // nullable columns of the 23.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`full_name` TEXT NOT NULL, `email` TEXT NOT NULL, `account_sid` TEXT NOT NULL, `password` TEXT NOT NULL, `mobile_no` TEXT NOT NULL, `address` TEXT NOT NULL, `age` TEXT NOT NULL, `gender` TEXT NOT NULL, `height` TEXT NOT NULL, `weight` TEXT NOT NULL, `birthday` TEXT NOT NULL, `birthplace` TEXT NOT NULL, `special_condition` TEXT NOT NULL, `picture` TEXT NOT NULL, `agent_created_at` TEXT NOT NULL, `auth_token` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `login_type` TEXT NOT NULL, `numOfCalls` TEXT, `numOfChat` TEXT, `get_subscription_type` TEXT NOT NULL, PRIMARY KEY(`address`))");
        // Keyed by the integer id. The first eight columns are NOT NULL and the other fourteen are
        // nullable, 22 in all. validateMigration must list exactly these.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `prescription` (`id` INTEGER NOT NULL, `agent_id` TEXT NOT NULL, `prescription_created_at` TEXT NOT NULL, `created_at` TEXT NOT NULL, `concern` TEXT NOT NULL, `status` INTEGER NOT NULL, `finished` INTEGER NOT NULL, `medications` TEXT NOT NULL, `name` TEXT, `username` TEXT, `profile_pic` TEXT, `specialization` TEXT, `agent_created_at` TEXT, `sid` TEXT, `license_no` TEXT, `middle_name` TEXT, `last_name` TEXT, `gender` TEXT, `task_id` TEXT, `objective` TEXT, `subjective` TEXT, `assessment` TEXT, PRIMARY KEY(`id`))");
        // id is the only column without NOT NULL here and is the primary key. As an SQLite INTEGER
        // PRIMARY KEY it aliases the rowid, so a row inserted with a null id is given one
        // automatically. prescription_id is a plain integer with no declared foreign key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `medications` (`id` INTEGER, `description` TEXT, `agent_created_at` TEXT NOT NULL, `dosage` TEXT NOT NULL, `instruction` TEXT NOT NULL, `purpose` TEXT NOT NULL, `quantity` TEXT NOT NULL, `alarm_time` TEXT NOT NULL, `cms_medicine_id` INTEGER NOT NULL, `prescription_id` INTEGER NOT NULL, `brand_name` TEXT NOT NULL, `generic_name` TEXT NOT NULL, `form` TEXT NOT NULL, `container` TEXT, PRIMARY KEY(`id`))");
        // The master table holds the schema identity. INSERT OR REPLACE on a fixed id keeps it to
        // a single row, however many times this runs.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"8a9b97b9e3e379c1df8f30bfb3a59d96\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table stays and is rewritten by
        // createAllTables when the tables are recreated.
        _db.execSQL("DROP TABLE IF EXISTS `users`");
        _db.execSQL("DROP TABLE IF EXISTS `prescription`");
        _db.execSQL("DROP TABLE IF EXISTS `medications`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks belongs to the base class and is null when no callbacks were registered. The
        // indexed loop visits them in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored on the base class before init and the user callbacks run, so that
        // code working through this object during onOpen finds it set.
        mDatabase = _db;
        init(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after migrations and compares each table's live schema with the schema this code
      // expects. The first mismatch throws, so the database is not opened with a wrong layout.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // TableInfo.Column takes the name, SQL type, the NOT NULL flag and the primary key
        // position. Position 1 marks address as the sole key column and 0 means not part of the
        // key. Each entry must mirror the CREATE statement above.
        final HashMap<String, TableInfo.Column> _columnsUsers = new HashMap<String, TableInfo.Column>(23);
        _columnsUsers.put("full_name", new TableInfo.Column("full_name", "TEXT", true, 0));
        _columnsUsers.put("email", new TableInfo.Column("email", "TEXT", true, 0));
        _columnsUsers.put("account_sid", new TableInfo.Column("account_sid", "TEXT", true, 0));
        _columnsUsers.put("password", new TableInfo.Column("password", "TEXT", true, 0));
        _columnsUsers.put("mobile_no", new TableInfo.Column("mobile_no", "TEXT", true, 0));
        _columnsUsers.put("address", new TableInfo.Column("address", "TEXT", true, 1));
        _columnsUsers.put("age", new TableInfo.Column("age", "TEXT", true, 0));
        _columnsUsers.put("gender", new TableInfo.Column("gender", "TEXT", true, 0));
        _columnsUsers.put("height", new TableInfo.Column("height", "TEXT", true, 0));
        _columnsUsers.put("weight", new TableInfo.Column("weight", "TEXT", true, 0));
        _columnsUsers.put("birthday", new TableInfo.Column("birthday", "TEXT", true, 0));
        _columnsUsers.put("birthplace", new TableInfo.Column("birthplace", "TEXT", true, 0));
        _columnsUsers.put("special_condition", new TableInfo.Column("special_condition", "TEXT", true, 0));
        _columnsUsers.put("picture", new TableInfo.Column("picture", "TEXT", true, 0));
        _columnsUsers.put("agent_created_at", new TableInfo.Column("agent_created_at", "TEXT", true, 0));
        _columnsUsers.put("auth_token", new TableInfo.Column("auth_token", "TEXT", true, 0));
        _columnsUsers.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0));
        _columnsUsers.put("first_name", new TableInfo.Column("first_name", "TEXT", true, 0));
        _columnsUsers.put("last_name", new TableInfo.Column("last_name", "TEXT", true, 0));
        _columnsUsers.put("login_type", new TableInfo.Column("login_type", "TEXT", true, 0));
        _columnsUsers.put("numOfCalls", new TableInfo.Column("numOfCalls", "TEXT", false, 0));
        _columnsUsers.put("numOfChat", new TableInfo.Column("numOfChat", "TEXT", false, 0));
        _columnsUsers.put("get_subscription_type", new TableInfo.Column("get_subscription_type", "TEXT", true, 0));
        // The expected table has no foreign keys and no indices. The sets are sized 0 for that
        // reason.
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUsers = new TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers);
        // TableInfo.read reads the live table's structure from SQLite. A difference in any
        // column's name, type, nullability or key position makes equals false, and the exception
        // then shows both layouts side by side.
        final TableInfo _existingUsers = TableInfo.read(_db, "users");
        if (! _infoUsers.equals(_existingUsers)) {
          throw new IllegalStateException("Migration didn't properly handle users(com.caldevik.android.model.User).\n"
                  + " Expected:\n" + _infoUsers + "\n"
                  + " Found:\n" + _existingUsers);
        }
        // 22 columns, matching the prescription CREATE statement. Only id is the key, and only the
        // first eight are NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsPrescription = new HashMap<String, TableInfo.Column>(22);
        _columnsPrescription.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPrescription.put("agent_id", new TableInfo.Column("agent_id", "TEXT", true, 0));
        _columnsPrescription.put("prescription_created_at", new TableInfo.Column("prescription_created_at", "TEXT", true, 0));
        _columnsPrescription.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0));
        _columnsPrescription.put("concern", new TableInfo.Column("concern", "TEXT", true, 0));
        _columnsPrescription.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsPrescription.put("finished", new TableInfo.Column("finished", "INTEGER", true, 0));
        _columnsPrescription.put("medications", new TableInfo.Column("medications", "TEXT", true, 0));
        _columnsPrescription.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsPrescription.put("username", new TableInfo.Column("username", "TEXT", false, 0));
        _columnsPrescription.put("profile_pic", new TableInfo.Column("profile_pic", "TEXT", false, 0));
        _columnsPrescription.put("specialization", new TableInfo.Column("specialization", "TEXT", false, 0));
        _columnsPrescription.put("agent_created_at", new TableInfo.Column("agent_created_at", "TEXT", false, 0));
        _columnsPrescription.put("sid", new TableInfo.Column("sid", "TEXT", false, 0));
        _columnsPrescription.put("license_no", new TableInfo.Column("license_no", "TEXT", false, 0));
        _columnsPrescription.put("middle_name", new TableInfo.Column("middle_name", "TEXT", false, 0));
        _columnsPrescription.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0));
        _columnsPrescription.put("gender", new TableInfo.Column("gender", "TEXT", false, 0));
        _columnsPrescription.put("task_id", new TableInfo.Column("task_id", "TEXT", false, 0));
        _columnsPrescription.put("objective", new TableInfo.Column("objective", "TEXT", false, 0));
        _columnsPrescription.put("subjective", new TableInfo.Column("subjective", "TEXT", false, 0));
        _columnsPrescription.put("assessment", new TableInfo.Column("assessment", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrescription = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrescription = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrescription = new TableInfo("prescription", _columnsPrescription, _foreignKeysPrescription, _indicesPrescription);
        final TableInfo _existingPrescription = TableInfo.read(_db, "prescription");
        if (! _infoPrescription.equals(_existingPrescription)) {
          throw new IllegalStateException("Migration didn't properly handle prescription(com.caldevik.android.model.Prescription).\n"
                  + " Expected:\n" + _infoPrescription + "\n"
                  + " Found:\n" + _existingPrescription);
        }
        // The id column is not NOT NULL here but still has key position 1, matching its CREATE
        // statement. Adding NOT NULL to only one of the two would make this check throw after a
        // migration.
        final HashMap<String, TableInfo.Column> _columnsMedications = new HashMap<String, TableInfo.Column>(14);
        _columnsMedications.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
        _columnsMedications.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsMedications.put("agent_created_at", new TableInfo.Column("agent_created_at", "TEXT", true, 0));
        _columnsMedications.put("dosage", new TableInfo.Column("dosage", "TEXT", true, 0));
        _columnsMedications.put("instruction", new TableInfo.Column("instruction", "TEXT", true, 0));
        _columnsMedications.put("purpose", new TableInfo.Column("purpose", "TEXT", true, 0));
        _columnsMedications.put("quantity", new TableInfo.Column("quantity", "TEXT", true, 0));
        _columnsMedications.put("alarm_time", new TableInfo.Column("alarm_time", "TEXT", true, 0));
        _columnsMedications.put("cms_medicine_id", new TableInfo.Column("cms_medicine_id", "INTEGER", true, 0));
        _columnsMedications.put("prescription_id", new TableInfo.Column("prescription_id", "INTEGER", true, 0));
        _columnsMedications.put("brand_name", new TableInfo.Column("brand_name", "TEXT", true, 0));
        _columnsMedications.put("generic_name", new TableInfo.Column("generic_name", "TEXT", true, 0));
        _columnsMedications.put("form", new TableInfo.Column("form", "TEXT", true, 0));
        _columnsMedications.put("container", new TableInfo.Column("container", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMedications = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMedications = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMedications = new TableInfo("medications", _columnsMedications, _foreignKeysMedications, _indicesMedications);
        final TableInfo _existingMedications = TableInfo.read(_db, "medications");
        if (! _infoMedications.equals(_existingMedications)) {
          throw new IllegalStateException("Migration didn't properly handle medications(com.caldevik.android.model.Medications).\n"
                  + " Expected:\n" + _infoMedications + "\n"
                  + " Found:\n" + _existingMedications);
        }
      }
    }, "8a9b97b9e3e379c1df8f30bfb3a59d96");
    // The file name comes from the configuration and the callback is the RoomOpenHelper built
    // above. The factory in the configuration decides which SQLite helper implementation is used.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the tables named here have their changes reported to observers, such as the Flowable
    // from UserDao_Impl. A new table needs adding here as well as in createAllTables and
    // dropAllTables.
    return new InvalidationTracker(this, "users","prescription","medications");
  }

  /**
   * Double-checked locking. The fast path returns the cached DAO without a lock. On null it locks
   * this database and checks again, so two threads that race past the first check still build only
   * one instance.
   */
  @Override
  public MedicationsDao medicationsDao() {
    if (_medicationsDao != null) {
      return _medicationsDao;
    } else {
      synchronized(this) {
        if(_medicationsDao == null) {
          _medicationsDao = new MedicationsDao_Impl(this);
        }
        return _medicationsDao;
      }
    }
  }

  /**
   * Same lazy single-instance pattern as medicationsDao, sharing the lock on this database.
   */
  @Override
  public SavedPrescriptionDao savedPrescriptionDao() {
    if (_savedPrescriptionDao != null) {
      return _savedPrescriptionDao;
    } else {
      synchronized(this) {
        if(_savedPrescriptionDao == null) {
          _savedPrescriptionDao = new SavedPrescriptionDao_Impl(this);
        }
        return _savedPrescriptionDao;
      }
    }
  }

  /**
   * Same lazy single-instance pattern, and it builds the UserDao_Impl for the users table.
   */
  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }
}
