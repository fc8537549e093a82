/*
 * Room access to study plans and their timeline blocks in the plan_items table. Queries that
 * return Flow emit again whenever their tables change, while suspend queries read or write once.
 * Deleting a plan does not remove its blocks, since neither entity declares a foreign key, so
 * removing a plan fully takes both deleteItemsOfPlan and deletePlan.
 */
package com.ixranex.nothingnotes.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PlanDao {
    @Query("SELECT * FROM plans ORDER BY startEpochDay ASC")
    fun observePlans(): Flow<List<Plan>>

    @Query("SELECT * FROM plans")
    suspend fun allPlans(): List<Plan>

    @Query("SELECT * FROM plan_items")
    suspend fun allItems(): List<PlanItem>

    @Insert
    suspend fun insertItems(items: List<PlanItem>): List<Long>

    /**
     * With no ORDER BY, if a note has several plans, the query does not fix which one comes back.
     */
    @Query("SELECT * FROM plans WHERE noteId = :noteId LIMIT 1")
    suspend fun getPlanForNote(noteId: Long): Plan?

    @Query("SELECT * FROM plans WHERE id = :id")
    suspend fun getPlan(id: Long): Plan?

    @Query("SELECT * FROM plan_items WHERE planId = :planId ORDER BY epochDay ASC, id ASC")
    fun observeItems(planId: Long): Flow<List<PlanItem>>

    @Query("SELECT * FROM plan_items WHERE planId = :planId ORDER BY epochDay ASC, id ASC")
    suspend fun items(planId: Long): List<PlanItem>

    /**
     * Only unfinished blocks are emitted, whereas itemsOn below also returns finished ones.
     */
    @Query("SELECT * FROM plan_items WHERE epochDay = :day AND done = 0")
    fun observeItemsOn(day: Long): Flow<List<PlanItem>>

    @Query("SELECT * FROM plan_items WHERE epochDay = :day")
    suspend fun itemsOn(day: Long): List<PlanItem>

    @Query("SELECT * FROM plan_items WHERE id = :id")
    suspend fun getItem(id: Long): PlanItem?

    /** The next block after `day`. */
    @Query("SELECT * FROM plan_items WHERE epochDay > :day ORDER BY epochDay ASC, id ASC LIMIT 1")
    suspend fun nextItemAfter(day: Long): PlanItem?

    @Query("SELECT COUNT(*) FROM plan_items WHERE planId = :planId AND done = 1")
    suspend fun doneCount(planId: Long): Int

    /**
     * Paired with doneCount this gives progress, for example 3 done of 12 total.
     */
    @Query("SELECT COUNT(*) FROM plan_items WHERE planId = :planId")
    suspend fun totalCount(planId: Long): Int

    /**
     * REPLACE means a plan carrying an existing id deletes the old row and inserts this one, while
     * id 0 gets a new generated id, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPlan(plan: Plan): Long

    @Update
    suspend fun updatePlan(plan: Plan)

    @Update
    suspend fun updateItems(items: List<PlanItem>)

    @Query("UPDATE plan_items SET done = :done WHERE id = :id")
    suspend fun setDone(id: Long, done: Boolean)

    /**
     * This marks every block on or before the day across all plans, so passing day 100 also
     * finishes an unfinished block on day 95.
     */
    @Query("UPDATE plan_items SET done = 1 WHERE epochDay <= :day")
    suspend fun markDayDone(day: Long)

    @Query("DELETE FROM plan_items WHERE planId = :planId")
    suspend fun deleteItemsOfPlan(planId: Long)

    @Query("DELETE FROM plan_items WHERE id IN (:ids)")
    suspend fun deleteItems(ids: List<Long>)

    @Query("DELETE FROM plans WHERE id = :planId")
    suspend fun deletePlan(planId: Long)

    /** Watch any change to any plan's blocks as a single signature string. */
    @Query("SELECT IFNULL(GROUP_CONCAT(id || ':' || IFNULL(eventId,0)),'') FROM plan_items ORDER BY id")
    fun observeItemsSignature(): Flow<String>
}
