package com.ixranex.nothingnotes.planner

import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parser, scheduler and fuzzy-matching rules the planner's jobs rest on. */
class PlanRulesTest {
    private val monday = LocalDate.of(2025, 3, 3)

    @Test
    fun parserReadsHeadersUnitsListsAndSubHeadings() {
        val p = PlanParser.parse(
            "Week 1\n1. Algebra\n2) Geometry (3 days)\nWeek 2:\n- Python basics\n* OOP\n   - classes\n" +
                "Month 3 (2 weeks)\nPhysics\n• Motion\nMarch\n- Calculus",
        )
        assertEquals(listOf("Week 1", "Week 2", "Month 3", "March"), p.blocks.map { it.label })
        assertEquals(listOf(BlockUnit.WEEK, BlockUnit.WEEK, BlockUnit.MONTH, BlockUnit.MONTH), p.blocks.map { it.unit })
        assertEquals(listOf(0, 1, 2, 3), p.blocks.map { it.index })
        // Numbered and bulleted lines lose their markers and duration tags; a length in a header is the block's.
        assertEquals(listOf(ParsedItem("Algebra"), ParsedItem("Geometry", duration = 3)), p.blocks[0].items)
        assertEquals(14, p.blocks[2].spanDays)
        assertEquals(3, p.blocks[3].calendarMonth)
        // An indented line belongs to the line above; a plain line over a bullet run is its sub-heading.
        assertEquals(ParsedItem("classes", parent = "OOP"), p.blocks[1].items[2])
        assertEquals(ParsedItem("Motion", parent = "Physics"), p.blocks[2].items.single())
        assertEquals(7, p.itemCount)
        assertEquals("oop classes", PlanParser.fingerprint("Classes", "OOP"))
        // HTML notes are read as their text; lines before any header form one block named after the note.
        val html = PlanParser.parse("<ul><li>Arrays (2 weeks)</li><li>Strings &amp; maps</li></ul>", "DSA")
        assertEquals("DSA", html.blocks.single().label)
        assertEquals(listOf(ParsedItem("Arrays", duration = 14), ParsedItem("Strings & maps")), html.blocks.single().items)
        assertTrue(PlanParser.parse("  \n<p><br></p>").isEmpty)
    }

    @Test
    fun schedulerLaysBlocksOutFromTheStart() {
        val topics = PlanScheduler.schedule(PlanParser.parse("Week 1\n- a\n- b (3 days)\nDay 2\n- c"), monday, skipWeekends = false)
        // The week's loose topic takes the days the fixed one leaves; the day block follows the week.
        assertEquals(listOf(monday, monday.plusDays(4), monday.plusDays(7)), topics.map { it.date })
        assertEquals(listOf(4, 3, 1), topics.map { it.spanDays })
        assertEquals(monday.plusDays(7), PlanScheduler.lastDay(topics))
        assertEquals(listOf(0, 0, 1), topics.map { it.blockIndex })
        // A month block covers the calendar month; March from 3 March ends on 2 April.
        val month = PlanScheduler.schedule(PlanParser.parse("Month 1\n- x\n- y"), monday, skipWeekends = false)
        assertEquals(LocalDate.of(2025, 4, 2), PlanScheduler.lastDay(month))
        // Skipping weekends, a phase starting on Saturday moves to Monday and its topics stay on weekdays.
        val weekdays = PlanScheduler.schedule(PlanParser.parse("Phase 1\n- a\n- b\n- c"), monday.plusDays(5), skipWeekends = true)
        assertEquals(listOf(monday.plusDays(7), monday.plusDays(8), monday.plusDays(9)), weekdays.map { it.date })
        assertTrue(weekdays.none { it.date.dayOfWeek == DayOfWeek.SATURDAY || it.date.dayOfWeek == DayOfWeek.SUNDAY })
        assertEquals(null, PlanScheduler.lastDay(emptyList()))
    }

    @Test
    fun fuzzyMatchesWordsAndPhrases() {
        assertEquals("week 1 algebra", Fuzzy.normalize("  Week-1: ALGEBRA! "))
        assertEquals(listOf("week", "1", "1", "st"), Fuzzy.tokens("Week1: 1st"))
        assertTrue(Fuzzy.matchesWord("Weeks", "week"))
        assertTrue(Fuzzy.matchesWord("calender", "calendar"))
        assertFalse(Fuzzy.matchesWord("mnth", "month"))
        assertFalse(Fuzzy.matchesWord("day", ""))
        assertTrue(Fuzzy.matchesAny("modules", listOf("phase", "module")))
        assertEquals(1f, Fuzzy.phraseRatio("Linear Algebra", "linear algebra!"), 0f)
        assertTrue(Fuzzy.phraseRatio("Linear algebra basics", "Linear algebra basic") >= 0.82f)
        assertTrue(Fuzzy.phraseRatio("Linear algebra", "Organic chemistry") < 0.5f)
        assertEquals(0f, Fuzzy.phraseRatio("", "x"), 0f)
    }
}
