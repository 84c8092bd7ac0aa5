/*
 * Room access to the agent table: stores an Agent, replacing any row with the same key, and
 * streams agents back as Flowables.
 */
package com.caldevik.android.local.persistence.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import com.caldevik.android.model.Agent

import io.reactivex.Flowable

@Dao
interface SavedAgentDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAgent(agent: Agent):Long


    @Query("SELECT * FROM agent")
    fun getAllAgents():Flowable<List<Agent>>

    /**
     * Typed as Flowable<Agent>, so each emission is one row, not a list.
     */
    @Query("SELECT * FROM agent WHERE id = :id")
    fun getSavedAgentById(id: Int?):Flowable<Agent>

}
