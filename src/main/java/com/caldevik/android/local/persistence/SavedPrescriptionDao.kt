/*
 * Room access to the prescription table: one insert and two queries returned as Flowables that
 * re-emit when the table changes.
 */
package com.caldevik.android.local.persistence

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import com.caldevik.android.model.Prescription
import com.caldevik.android.model.SavedPrescription

import io.reactivex.Flowable

@Dao
interface SavedPrescriptionDao {

    /**
     * A clashing key replaces the existing row instead of failing, and Room returns the inserted
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPrescription(prescription: Prescription): Long

    @Query("SELECT * FROM prescription")
    fun getAllPrescriptions(): Flowable<List<Prescription>>

    @Query("SELECT * FROM prescription WHERE id = :id")
    fun getAllSavedPrescriptionById(id: Int): Flowable<List<SavedPrescription>>

}
