package com.caldevik.android.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {

    @Test
    fun aPasswordNeedsSixCharacters() {
        assertFalse(CommonUtils.isPasswordValid(""))
        assertFalse(CommonUtils.isPasswordValid("12345"))
        assertTrue(CommonUtils.isPasswordValid("123456"))
    }

    @Test
    fun registrationEmailsNeedADomainWithATopLevelPart() {
        assertTrue(CommonUtils.isEmailValid("ana.cruz@mail.example.com"))
        assertFalse(CommonUtils.isEmailValid("ana@localhost"))
        assertFalse(CommonUtils.isEmailValid("ana cruz@mail.com"))
        assertFalse(CommonUtils.isEmailValid("@mail.com"))
    }

    @Test
    fun serverDatesShowAsDayMonthYear() {
        assertEquals("05 Mar 2020", CommonUtils.formatDate("2020-03-05 14:07:00"))
        assertEquals("05 Mar 2020 14:07", CommonUtils.formatDateWithTime("2020-03-05 14:07:00"))
        assertEquals("", CommonUtils.formatDate("05/03/2020"))
        assertEquals("", CommonUtils.formatDate(null))
    }

    @Test
    fun missingProfileFieldsAreListedForReading() {
        assertEquals("birthday, Mobile Number", CommonUtils.formatListToReadableString(listOf("birthday", "mobile no")))
    }

    @Test
    fun theDeviceIdIsKeptAcrossCalls() {
        val id = CommonUtils.genId(RuntimeEnvironment.getApplication())
        assertEquals(36, id.length)
        assertEquals(id, CommonUtils.genId(RuntimeEnvironment.getApplication()))
    }
}
