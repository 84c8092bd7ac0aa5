package com.belsara.caldevik_api.models.persistence

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverters
import android.content.Context
import com.caldevik.android.local.persistence.SavedPrescriptionDao
import com.caldevik.android.local.persistence.dao.MedicationsDao
import com.caldevik.android.local.persistence.type_converters.MedicationsTypeConverter
import com.caldevik.android.model.Medications
import com.caldevik.android.model.Prescription
import com.caldevik.android.model.User

/**
 * The local database caldevik.db. AppDatabase_Impl is checked in, so no annotation processor runs.
 */
@Database(entities = [User::class, Prescription::class, Medications::class], version = 1)
@TypeConverters(MedicationsTypeConverter::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun medicationsDao(): MedicationsDao

    abstract fun savedPrescriptionDao(): SavedPrescriptionDao

    abstract fun userDao(): UserDao

    /**
     * Called by AppDatabase_Impl when the database opens.
     */
    protected fun init(db: SupportSQLiteDatabase) {
        internalInitInvalidationTracker(db)
    }

    override fun clearAllTables() {
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `users`")
            db.execSQL("DELETE FROM `prescription`")
            db.execSQL("DELETE FROM `medications`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        @JvmStatic
        fun getInstance(context: Context): AppDatabase? =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "caldevik.db")
                    .build().also { INSTANCE = it }
            }
    }
}
