/*
 * Robolectric tests that pin CommonUtils' rules: password length, email shape, server date
 * formatting, age from a dd/MM/yyyy birthday, wording of the list of missing profile fields, and
 * device id reuse.
 */
package com.caldevik.android.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {

    @Test
    fun aPasswordNeedsSixCharacters() {
        // The boundary is six characters: five is rejected and six is accepted.
        assertFalse(CommonUtils.isPasswordValid(""))
        assertFalse(CommonUtils.isPasswordValid("12345"))
        assertTrue(CommonUtils.isPasswordValid("123456"))
    }

    @Test
    fun registrationEmailsNeedADomainWithATopLevelPart() {
        assertTrue(CommonUtils.isEmailValid("ana.cruz@mail.example.com"))
        // A domain without a dot is rejected even though it has an @ and a name part.
        assertFalse(CommonUtils.isEmailValid("ana@localhost"))
        assertFalse(CommonUtils.isEmailValid("ana cruz@mail.com"))
        assertFalse(CommonUtils.isEmailValid("@mail.com"))
    }

    @Test
    fun serverDatesShowAsDayMonthYear() {
        assertEquals("05 Mar 2020", CommonUtils.formatDate("2020-03-05 14:07:00"))
        assertEquals("05 Mar 2020 14:07", CommonUtils.formatDateWithTime("2020-03-05 14:07:00"))
        // A date not in the server's yyyy-MM-dd HH:mm:ss form gives an empty string, and so does
        // null.
        assertEquals("", CommonUtils.formatDate("05/03/2020"))
        assertEquals("", CommonUtils.formatDate(null))
    }

    @Test
    fun theAgeTurnsOnTheBirthdayItselfAlsoForALeapYearBirth() {
        // Birthdays in 2000, a leap year, are taken on today's month and day and on the days just
        // before and after. A birthday one day after today's month and day must give one year less
        // than one on today. Period.between gives the expected count.
        for (date in listOf(LocalDate.now(), LocalDate.now().plusDays(1), LocalDate.now().minusDays(1))) {
            val born = LocalDate.of(2000, date.monthValue, date.dayOfMonth)
            assertEquals("${Period.between(born, LocalDate.now()).years}",
                CommonUtils.getAge(born.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))))
        }
        assertEquals("", CommonUtils.getAge(""))
        // An empty birthday gives an empty string, and so does one in ISO form instead of
        // dd/MM/yyyy.
        assertEquals("", CommonUtils.getAge("1990-03-05"))
    }

    @Test
    fun missingProfileFieldsAreListedForReading() {
        // "mobile no" is shown as "Mobile Number" while "birthday" stays as is, joined with a
        // comma and a space.
        assertEquals("birthday, Mobile Number", CommonUtils.formatListToReadableString(listOf("birthday", "mobile no")))
    }

    @Test
    fun theDeviceIdIsKeptAcrossCalls() {
        val id = CommonUtils.genId(RuntimeEnvironment.getApplication())
        // 36 characters is the length of a UUID's hyphenated string form, and the second call must
        // return the same id.
        assertEquals(36, id.length)
        assertEquals(id, CommonUtils.genId(RuntimeEnvironment.getApplication()))
    }
}
