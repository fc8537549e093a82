package com.ixranex.nothingnotes.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Note::class, Folder::class, SubList::class, Plan::class, PlanItem::class],
    version = 1,
    exportSchema = false,
)
abstract class NotesDatabase : RoomDatabase() {
    abstract fun noteDao(): NoteDao
    abstract fun folderDao(): FolderDao
    abstract fun subListDao(): SubListDao
    abstract fun planDao(): PlanDao

    companion object {
        @Volatile private var instance: NotesDatabase? = null
        @Volatile private var owner: Context? = null

        /**
         * One database per application; a new application (as each test under Robolectric
         * brings) opens its own.
         */
        fun getInstance(context: Context): NotesDatabase = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { owner === app }
                ?: Room.databaseBuilder(app, NotesDatabase::class.java, "nothing_notes.db").build()
                    .also { instance = it; owner = app }
        }
    }
}
