/*
 * Room access to the medications table: an insert that replaces on conflict, lookups by
 * prescription and medicine id returned as Flowables, and a delete by row id.
 */
package com.caldevik.android.local.persistence.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import com.caldevik.android.model.Medications

import io.reactivex.Flowable

@Dao
interface MedicationsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMedication(medications: Medications):Long


    @Query("SELECT * FROM medications")
    fun getAllMedications():Flowable<List<Medications>>

    /**
     * LIMIT 1 means the emitted list holds at most one medication for the prescription, or is
     * empty when none match.
     */
    @Query("SELECT * FROM medications WHERE prescription_id = :prescription_id LIMIT 1")
    fun getMedicationsByPrescriptionId(prescription_id:Int?):Flowable<List<Medications>>

    @Query("SELECT * FROM medications WHERE prescription_id = :prescription_id AND cms_medicine_id = :cms_medicine_id LIMIT 1")
    fun getMedications(prescription_id:Int?, cms_medicine_id: Int?):Flowable<List<Medications>>

    /**
     * An id with no matching row deletes nothing.
     */
    @Query("DELETE FROM medications WHERE id = :medicationsId")
    fun deleteMedication(medicationsId: Int)


}
