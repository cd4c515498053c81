/*
 * Signs in with a wrong password and then the right one, visits every Tab title and the tools
 * menu, and checks that Выйти empties OpsApi.token.
 */
package ru.braledex.admin

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.braledex.admin.data.OpsApi

class SignInTest : AppTest() {
    @Test
    fun wrongPasswordShowsServerMessageRightOneOpensTabsAndSignOutReturns() {
        signIn("wrong")
        waitFor("Неверный логин или пароль")
        signIn()
        Tab.entries.forEach { waitFor(it.title) }
        click("Ещё"); click("Инструменты"); waitFor("жирный функционал для дороги")
        click("← меню"); click("Выйти")
        waitFor("Войти")
        assertEquals("", OpsApi.token)
    }
}
