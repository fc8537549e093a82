package com.ixranex.nothingnotes.planner

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixranex.nothingnotes.NotesApp
import java.time.LocalDate

/**
 * Runs at the digest time [PlanReminders.scheduleNext] chose: posts today's open topics of the
 * plans with the daily digest on, then schedules the next digest.
 */
class DailyDigestWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val dao = NotesApp.get().database.planDao()
        val digestPlans = dao.allPlans().filter { it.dailyDigest }.map { it.id }.toSet()
        val today = LocalDate.now().toEpochDay()
        // A multi-day topic is listed on every day it covers.
        val topics = dao.allItems()
            .filter { it.planId in digestPlans && !it.done && it.epochDay <= today && it.epochDay + it.spanDays > today }
            .map { it.topic }
        PlanReminders.notifyToday(applicationContext, topics)
        PlanReminders.scheduleNext(applicationContext)
        return Result.success()
    }
}
