/*
 * Stand-in for the device's calendar provider (android.provider.CalendarContract, authority
 * "com.android.calendar"), another program on a phone, which Robolectric lacks. Not the app's code
 * and not in its manifest: tests and the Robolectric start register it with
 * Robolectric.setupContentProvider(CalendarStubProvider::class.java, CalendarContract.AUTHORITY).
 * It keeps calendars, events and reminders in an in-memory SQLite database under the
 * CalendarContract column names that planner/CalendarSync.kt reads and writes, and starts with one
 * visible, writable local calendar.
 */
package com.ixranex.nothingnotes.stubs.calendar

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.BaseColumns
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders

class CalendarStubProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE $CALENDARS (${BaseColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Calendars.CALENDAR_DISPLAY_NAME} TEXT, ${Calendars.ACCOUNT_NAME} TEXT, " +
                "${Calendars.ACCOUNT_TYPE} TEXT, ${Calendars.CALENDAR_COLOR} INTEGER, " +
                "${Calendars.IS_PRIMARY} INTEGER NOT NULL DEFAULT 0, " +
                "${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER NOT NULL DEFAULT ${Calendars.CAL_ACCESS_OWNER}, " +
                "${Calendars.VISIBLE} INTEGER NOT NULL DEFAULT 1)",
        )
        db.execSQL(
            "CREATE TABLE $EVENTS (${BaseColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Events.CALENDAR_ID} INTEGER NOT NULL, ${Events.TITLE} TEXT, ${Events.DESCRIPTION} TEXT, " +
                "${Events.EVENT_TIMEZONE} TEXT, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, " +
                "${Events.DURATION} TEXT, ${Events.RRULE} TEXT, ${Events.HAS_ALARM} INTEGER NOT NULL DEFAULT 0, " +
                "${Events.ACCESS_LEVEL} INTEGER NOT NULL DEFAULT 0, ${Events.AVAILABILITY} INTEGER NOT NULL DEFAULT 0)",
        )
        db.execSQL(
            "CREATE TABLE $REMINDERS (${BaseColumns._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Reminders.EVENT_ID} INTEGER NOT NULL, ${Reminders.MINUTES} INTEGER, " +
                "${Reminders.METHOD} INTEGER NOT NULL DEFAULT ${Reminders.METHOD_DEFAULT})",
        )
        // The one calendar a fresh phone without accounts has: local, visible, owned.
        db.insertOrThrow(
            CALENDARS, null,
            ContentValues().apply {
                put(Calendars.CALENDAR_DISPLAY_NAME, "Phone calendar")
                put(Calendars.ACCOUNT_NAME, "Phone")
                put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                put(Calendars.CALENDAR_COLOR, 0xFF4285F4.toInt())
                put(Calendars.IS_PRIMARY, 1)
                put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
                put(Calendars.VISIBLE, 1)
            },
        )
        return true
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val (table, id) = target(uri)
        val (sel, args) = where(id, selection, selectionArgs)
        return db.query(table, projection, sel, args, null, null, sortOrder)
            .apply { context?.let { setNotificationUri(it.contentResolver, uri) } }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, id) = target(uri)
        require(id == null) { "Insert into a row uri: $uri" }
        val v = values ?: ContentValues()
        when (table) {
            // The fields CalendarContract.Events asks of a new event.
            EVENTS -> {
                val calendarId = requireNotNull(v.getAsLong(Events.CALENDAR_ID)) { "calendar_id is required" }
                require(exists(CALENDARS, calendarId)) { "No calendar $calendarId" }
                requireNotNull(v.getAsLong(Events.DTSTART)) { "dtstart is required" }
                require(!v.getAsString(Events.EVENT_TIMEZONE).isNullOrEmpty()) { "eventTimezone is required" }
                if (v.getAsString(Events.RRULE).isNullOrEmpty()) {
                    requireNotNull(v.getAsLong(Events.DTEND)) { "dtend is required for a single event" }
                } else {
                    require(!v.getAsString(Events.DURATION).isNullOrEmpty()) { "duration is required for a recurring event" }
                }
            }
            REMINDERS -> {
                val eventId = requireNotNull(v.getAsLong(Reminders.EVENT_ID)) { "event_id is required" }
                require(exists(EVENTS, eventId)) { "No event $eventId" }
            }
        }
        val rowId = db.insertOrThrow(table, null, v)
        changed(uri)
        return ContentUris.withAppendedId(uri, rowId)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, id) = target(uri)
        if (values == null || values.size() == 0) return 0
        val (sel, args) = where(id, selection, selectionArgs)
        return db.update(table, values, sel, args).also { if (it > 0) changed(uri) }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (table, id) = target(uri)
        val (sel, args) = where(id, selection, selectionArgs)
        if (table == EVENTS) {
            // An event's reminders go with it.
            db.query(EVENTS, arrayOf(BaseColumns._ID), sel, args, null, null, null).use { c ->
                while (c.moveToNext()) {
                    db.delete(REMINDERS, "${Reminders.EVENT_ID} = ?", arrayOf(c.getLong(0).toString()))
                }
            }
        }
        return db.delete(table, sel, args).also { if (it > 0) changed(uri) }
    }

    override fun getType(uri: Uri): String {
        val (table, id) = target(uri)
        return (if (id == null) "vnd.android.cursor.dir/" else "vnd.android.cursor.item/") + table
    }

    /** The table a uri names, and the row id appended to it, if any. */
    private fun target(uri: Uri): Pair<String, Long?> {
        val code = MATCHER.match(uri)
        require(code >= 0) { "Unknown uri $uri" }
        return TABLES[code / 2] to (if (code % 2 == 1) ContentUris.parseId(uri) else null)
    }

    /** Narrows [selection] to row [id] when the uri names one. */
    private fun where(id: Long?, selection: String?, args: Array<out String>?): Pair<String?, Array<String>?> {
        val given = args?.map { it }?.toTypedArray()
        if (id == null) return selection to given
        val sel = if (selection.isNullOrBlank()) "${BaseColumns._ID} = ?" else "${BaseColumns._ID} = ? AND ($selection)"
        return sel to arrayOf(id.toString()) + (given ?: emptyArray())
    }

    private fun exists(table: String, id: Long): Boolean =
        db.query(table, arrayOf(BaseColumns._ID), "${BaseColumns._ID} = ?", arrayOf(id.toString()), null, null, null)
            .use { it.moveToFirst() }

    private fun changed(uri: Uri) {
        context?.contentResolver?.notifyChange(uri, null)
    }

    companion object {
        private const val CALENDARS = "calendars"
        private const val EVENTS = "events"
        private const val REMINDERS = "reminders"
        private val TABLES = listOf(CALENDARS, EVENTS, REMINDERS)

        // Even codes name a table, odd ones a row of it.
        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            TABLES.forEachIndexed { i, table ->
                addURI(CalendarContract.AUTHORITY, table, i * 2)
                addURI(CalendarContract.AUTHORITY, "$table/#", i * 2 + 1)
            }
        }
    }
}
