/*
 * Tests of the Jobs and Backup tabs. Jobs are queued straight through OpsApi, so the list starts
 * with known items. OpsStub moves a job one step on every GET of that job, so any poll by the
 * screen or by the test changes its status.
 */
package ru.braledex.admin

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.braledex.admin.data.OpsApi

class JobsBackupTest : AppTest() {
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun cancelOneThenCancelQueuedAndDetailsShowTappedJobsLog() {
        signIn(); waitFor("Статус")
        // Creates three queued vps-check jobs, each with its own Cancel button.
        listOf("198.51.100.1", "198.51.100.2", "198.51.100.3").forEach { OpsApi.vpsCheck(it, "pw") }
        click("Jobs"); waitFor("Cancel")
        assertEquals(3, count("Cancel"))
        rule.onAllNodesWithText("Cancel")[0].performClick()
        rule.waitUntil(20_000) { count("Cancel") == 2 && count("cancelled") == 1 }
        rule.onAllNodesWithText("vps-check ssh 22")[1].performClick()
        waitFor("vps-check - @ 198.51.100.2 ssh 22")
        click("Отменить очередь")
        // Opening the details polled the tapped job, which moved it to running; the two queued are cancelled.
        rule.waitUntil(20_000) { count("queued") == 0 && count("running") == 1 && count("cancelled") == 2 }
    }

    @Test
    fun cancelOfAJobThatFinishedMeanwhileReloadsTheList() {
        signIn(); waitFor("Статус")
        val id = OpsApi.vpsCheck("198.51.100.4", "pw")
        click("Jobs"); waitFor("Cancel")
        // Three polls take the job from queued through running to done. The Cancel tap then hits
        // the stub's 409 path, and the screen is expected to reload the list with no Cancel left.
        repeat(3) { OpsApi.job(id) }
        click("Cancel")
        waitFor("done")
        assertEquals(0, count("Cancel"))
    }

    @Test
    fun backupRunAddsItsFile() {
        signedInAt("Бэкап")
        waitFor("pg_dump панели")
        rule.onAllNodesWithText("Запустить")[0].performClick()
        // The first backup file is panel-db-1.tar.gz with a size of 1024 * 1 * 1536 = 1,572,864
        // bytes, which is shown as 1.5 MB.
        waitFor("panel-db-1.tar.gz · 1.5 MB")
    }
}
