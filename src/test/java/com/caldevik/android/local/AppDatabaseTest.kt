/*
 * Robolectric tests of the Room AppDatabase and its two DAOs. Most tests work on an in-memory
 * database built in open and closed in close, so no rows carry over between tests. One test
 * instead opens the app's file-backed instance from AppDatabase.getInstance, after
 * AppRunner.freshDatabase. The checks cover the schema opening, medication insert, lookup and
 * delete, and how saved prescriptions behave when the same id is inserted twice.
 */
package com.caldevik.android.local

import android.arch.persistence.room.Room
import com.belsara.caldevik_api.models.persistence.AppDatabase
import com.caldevik.android.AppRunner
import com.caldevik.android.model.Agent
import com.caldevik.android.model.Medications
import com.caldevik.android.model.Prescription
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        // Room rejects queries on the main thread unless this is set, and the DAO calls in these
        // tests run on the test thread.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries().build()
    }

    @After
    fun close() = db.close()

    @Test
    fun theAppsDatabaseFileOpensWithTheCheckedInSchema() {
        AppRunner.freshDatabase()
        val appDb = AppDatabase.getInstance(RuntimeEnvironment.getApplication())!!
        assertTrue(appDb.openHelper.writableDatabase.isOpen)
        // On an empty table the stream's first emission is an empty list, so blockingFirst returns
        // at once.
        assertEquals(listOf<Medications>(), appDb.medicationsDao().getAllMedications().blockingFirst())
        assertEquals("caldevik.db", appDb.openHelper.databaseName)
    }

    @Test
    fun medicationsRoundTripAndDelete() {
        val dao = db.medicationsDao()
        // insertMedication returns the new row id as a Long. It is narrowed to Int to match
        // Medications.id in the comparison below.
        val id = dao.insertMedication(Medications(brand_name = "Biogesic", generic_name = "Paracetamol", dosage = "500mg",
            alarmTime = "08:30", cms_medicine_id = 7, prescription_id = 12, container = null)).toInt()
        // This second row shares prescription 12 but has medicine 8, so getMedications(12, 7) must
        // match on both values to return a single row.
        dao.insertMedication(Medications(cms_medicine_id = 8, prescription_id = 12))

        val found = dao.getMedications(12, 7).blockingFirst().single()
        assertEquals(Medications(id = id, brand_name = "Biogesic", generic_name = "Paracetamol", dosage = "500mg",
            alarmTime = "08:30", cms_medicine_id = 7, prescription_id = 12, container = null), found)
        assertEquals(2, dao.getAllMedications().blockingFirst().size)

        dao.deleteMedication(id)
        // Only the row for medicine 8 remains after the first row is deleted by its id.
        assertEquals(listOf(8), dao.getAllMedications().blockingFirst().map { it.cms_medicine_id })
    }

    @Test
    fun savedPrescriptionsKeepTheirDoctorAndMedications() {
        val dao = db.savedPrescriptionDao()
        val prescription = Prescription(id = 3, concern = "Fever", finished = true,
            agent = Agent(name = "ana", last_name = "cruz", username = "doc1"),
            medication = listOf(Medications(brand_name = "Biogesic", cms_medicine_id = 7)))
        dao.insertPrescription(prescription)
        // The same id 3 is inserted again with another concern. The single row read back shows the
        // second insert replaced the first, without failing and without adding a row, and that the
        // nested agent and medication list come back equal.
        dao.insertPrescription(prescription.copy(concern = "Cough"))

        val saved = dao.getAllPrescriptions().blockingFirst().single()
        assertEquals(prescription.copy(concern = "Cough"), saved)
        assertEquals("Cough", dao.getAllSavedPrescriptionById(3).blockingFirst().single().concern)
    }
}
