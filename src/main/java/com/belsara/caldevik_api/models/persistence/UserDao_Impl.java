/*
 * Reads and writes User rows in the users table. insertUser binds all 23 User fields by position
 * into an INSERT OR REPLACE inside a transaction. deleteAllUsers empties the table through one
 * reusable compiled statement. getUserByUserName returns a Flowable that runs a SELECT by email
 * again whenever the Users table is reported as changed. The insertion adapter and the delete
 * statement are built once in the constructor and reused on every call.
 */
package com.belsara.caldevik_api.models.persistence;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.caldevik.android.model.User;

import io.reactivex.Flowable;

import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public class UserDao_Impl implements UserDao {
  /**
   * Every write transaction and query goes through this database, and both reusable statements are
   * tied to it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfUser;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllUsers;

  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The column order in createQuery fixes the placeholder positions 1 to 23, and bind must fill
    // them in the same order. For example, address is the sixth column, so getAddress is bound at
    // index 6.
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `users`(`full_name`,`email`,`account_sid`,`password`,`mobile_no`,`address`,`age`,`gender`,`height`,`weight`,`birthday`,`birthplace`,`special_condition`,`picture`,`agent_created_at`,`auth_token`,`updated_at`,`first_name`,`last_name`,`login_type`,`numOfCalls`,`numOfChat`,`get_subscription_type`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Each getter that returns null gets bindNull and otherwise bindString. A null in any column
      // but numOfCalls or numOfChat hits a NOT NULL column with no default, so SQLite rejects the
      // whole insert.
      @Override
      public void bind(SupportSQLiteStatement stmt, User value) {
        if (value.getFull_name() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFull_name());
        }
        if (value.getEmail() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEmail());
        }
        if (value.getAccount_sid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAccount_sid());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPassword());
        }
        if (value.getMobile_no() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMobile_no());
        }
        if (value.getAddress() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAddress());
        }
        if (value.getAge() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getAge());
        }
        if (value.getGender() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getGender());
        }
        if (value.getHeight() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getHeight());
        }
        if (value.getWeight() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getWeight());
        }
        if (value.getBirthday() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getBirthday());
        }
        if (value.getBirthplace() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getBirthplace());
        }
        if (value.getSpecial_condition() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSpecial_condition());
        }
        if (value.getPicture() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getPicture());
        }
        // getCreated_at is bound at position 15, which is the agent_created_at column in the query
        // above.
        if (value.getCreated_at() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getCreated_at());
        }
        if (value.getAuth_token() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getAuth_token());
        }
        if (value.getUpdated_at() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getUpdated_at());
        }
        if (value.getFirst_name() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getFirst_name());
        }
        if (value.getLast_name() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getLast_name());
        }
        if (value.getLogin_type() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getLogin_type());
        }
        // numOfCalls and numOfChat are the nullable columns, so a null here is stored as NULL.
        if (value.getNumOfCalls() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getNumOfCalls());
        }
        if (value.getNumOfChat() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getNumOfChat());
        }
        if (value.getGet_subscription_type() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getGet_subscription_type());
        }
      }
    };
    // The statement is compiled once and then shared. Callers must pair acquire with release so
    // the single instance comes back for reuse.
    this.__preparedStmtOfDeleteAllUsers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite table names are case-insensitive, so Users names the users table created in
        // AppDatabase_Impl.
        final String _query = "DELETE FROM Users";
        return _query;
      }
    };
  }

  @Override
  public void insertUser(final User user) {
    // Order matters: if insert throws, setTransactionSuccessful is skipped and endTransaction in
    // finally rolls the write back.
    __db.beginTransaction();
    try {
      // Because of INSERT OR REPLACE, a user whose address matches an existing row replaces that
      // row, since address is the table's primary key.
      __insertionAdapterOfUser.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllUsers() {
    // The statement is acquired before the transaction. It is released in finally after
    // endTransaction, so it goes back to the shared slot even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllUsers.acquire();
    __db.beginTransaction();
    try {
      // The returned count of deleted rows is not used. An empty table deletes zero rows and still
      // commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllUsers.release(_stmt);
    }
  }

  @Override
  public Flowable<User> getUserByUserName(final String email) {
    final String _sql = "SELECT * FROM Users WHERE email = ?";
    // The query object is taken from a shared pool and sized for one argument. The same bound
    // instance is reused by every run of the callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null email binds NULL. In SQL, email = NULL matches no row, so each run then yields a null
    // result.
    if (email == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, email);
    }
    // The callable runs once on subscription and again each time the invalidation tracker reports
    // a change to Users, so subscribers see the current row after each insert or delete.
    return RxRoom.createFlowable(__db, new String[]{"Users"}, new Callable<User>() {
      @Override
      public User call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name on every run. getColumnIndexOrThrow throws if a
          // column is missing, for example when the table lacks a column this code expects.
          final int _cursorIndexOfFullName = _cursor.getColumnIndexOrThrow("full_name");
          final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
          final int _cursorIndexOfAccountSid = _cursor.getColumnIndexOrThrow("account_sid");
          final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
          final int _cursorIndexOfMobileNo = _cursor.getColumnIndexOrThrow("mobile_no");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final int _cursorIndexOfAge = _cursor.getColumnIndexOrThrow("age");
          final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
          final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
          final int _cursorIndexOfWeight = _cursor.getColumnIndexOrThrow("weight");
          final int _cursorIndexOfBirthday = _cursor.getColumnIndexOrThrow("birthday");
          final int _cursorIndexOfBirthplace = _cursor.getColumnIndexOrThrow("birthplace");
          final int _cursorIndexOfSpecialCondition = _cursor.getColumnIndexOrThrow("special_condition");
          final int _cursorIndexOfPicture = _cursor.getColumnIndexOrThrow("picture");
          // The agent_created_at column feeds the created_at value, mirroring bind position 15 on
          // insert.
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("agent_created_at");
          final int _cursorIndexOfAuthToken = _cursor.getColumnIndexOrThrow("auth_token");
          final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updated_at");
          final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("first_name");
          final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("last_name");
          final int _cursorIndexOfLoginType = _cursor.getColumnIndexOrThrow("login_type");
          final int _cursorIndexOfNumOfCalls = _cursor.getColumnIndexOrThrow("numOfCalls");
          final int _cursorIndexOfNumOfChat = _cursor.getColumnIndexOrThrow("numOfChat");
          final int _cursorIndexOfGetSubscriptionType = _cursor.getColumnIndexOrThrow("get_subscription_type");
          final User _result;
          // Only the first row is read. email is not a key, so several rows may match and the rest
          // are ignored, and no match gives null.
          if(_cursor.moveToFirst()) {
            final String _tmpFull_name;
            _tmpFull_name = _cursor.getString(_cursorIndexOfFullName);
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            final String _tmpAccount_sid;
            _tmpAccount_sid = _cursor.getString(_cursorIndexOfAccountSid);
            final String _tmpPassword;
            _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            final String _tmpMobile_no;
            _tmpMobile_no = _cursor.getString(_cursorIndexOfMobileNo);
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            final String _tmpAge;
            _tmpAge = _cursor.getString(_cursorIndexOfAge);
            final String _tmpGender;
            _tmpGender = _cursor.getString(_cursorIndexOfGender);
            final String _tmpHeight;
            _tmpHeight = _cursor.getString(_cursorIndexOfHeight);
            final String _tmpWeight;
            _tmpWeight = _cursor.getString(_cursorIndexOfWeight);
            final String _tmpBirthday;
            _tmpBirthday = _cursor.getString(_cursorIndexOfBirthday);
            final String _tmpBirthplace;
            _tmpBirthplace = _cursor.getString(_cursorIndexOfBirthplace);
            final String _tmpSpecial_condition;
            _tmpSpecial_condition = _cursor.getString(_cursorIndexOfSpecialCondition);
            final String _tmpPicture;
            _tmpPicture = _cursor.getString(_cursorIndexOfPicture);
            final String _tmpCreated_at;
            _tmpCreated_at = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpAuth_token;
            _tmpAuth_token = _cursor.getString(_cursorIndexOfAuthToken);
            final String _tmpUpdated_at;
            _tmpUpdated_at = _cursor.getString(_cursorIndexOfUpdatedAt);
            final String _tmpFirst_name;
            _tmpFirst_name = _cursor.getString(_cursorIndexOfFirstName);
            final String _tmpLast_name;
            _tmpLast_name = _cursor.getString(_cursorIndexOfLastName);
            final String _tmpLogin_type;
            _tmpLogin_type = _cursor.getString(_cursorIndexOfLoginType);
            final String _tmpNumOfCalls;
            _tmpNumOfCalls = _cursor.getString(_cursorIndexOfNumOfCalls);
            final String _tmpNumOfChat;
            _tmpNumOfChat = _cursor.getString(_cursorIndexOfNumOfChat);
            final String _tmpGet_subscription_type;
            _tmpGet_subscription_type = _cursor.getString(_cursorIndexOfGetSubscriptionType);
            // The 23 arguments follow the table's column order and must line up with the parameter
            // order of the User constructor.
            _result = new User(_tmpFull_name,_tmpEmail,_tmpAccount_sid,_tmpPassword,_tmpMobile_no,_tmpAddress,_tmpAge,_tmpGender,_tmpHeight,_tmpWeight,_tmpBirthday,_tmpBirthplace,_tmpSpecial_condition,_tmpPicture,_tmpCreated_at,_tmpAuth_token,_tmpUpdated_at,_tmpFirst_name,_tmpLast_name,_tmpLogin_type,_tmpNumOfCalls,_tmpNumOfChat,_tmpGet_subscription_type);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed in finally, so it is released even if reading a column throws.
          _cursor.close();
        }
      }

      // Every run reuses the pooled query, so it is returned to the pool only when this callable
      // is finalized. Returning it sooner would let another query take and rebind it while this
      // Flowable still depends on it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
