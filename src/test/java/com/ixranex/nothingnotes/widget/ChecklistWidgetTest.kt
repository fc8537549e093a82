package com.ixranex.nothingnotes.widget

import androidx.test.core.app.ApplicationProvider
import com.ixranex.nothingnotes.NotesApp
import com.ixranex.nothingnotes.data.Note
import com.ixranex.nothingnotes.util.Checklist
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The checklist widget shows the newest list, pages with its arrows and ticks items. */
@RunWith(RobolectricTestRunner::class)
class ChecklistWidgetTest {
    @Test
    fun pagesAndTicks() {
        val app = ApplicationProvider.getApplicationContext<NotesApp>()
        val packing = runBlocking {
            val id = app.repository.saveNote(Note(title = "Packing", content = "<p>[\u00a0] Passport</p><p>[x] Tickets</p>"))
            Thread.sleep(5)
            app.repository.saveNote(Note(title = "Shopping", content = "<p>[\u00a0] Milk</p>"))
            id
        }
        val host = WidgetHost(app)
        host.place(ChecklistWidgetReceiver::class.java, 21, 300, 300)
        // The newest list first; the header's arrow pages (CycleChecklistAction).
        val view = host.render(21, "SHOPPING")
        host.tap(view, "›")
        // Ticking Passport (ToggleCheckItemAction → Checklist.toggle) saves the note.
        host.tapBeside(host.awaitText(21, "PACKING"), "Passport")
        host.settleUntil("Passport ticked") {
            runBlocking { Checklist.items(app.repository.getNote(packing)!!.content).first().done }
        }
        host.awaitText(21, "2/2")
    }
}
