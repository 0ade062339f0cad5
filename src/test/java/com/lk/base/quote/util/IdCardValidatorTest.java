/*
 * Tests IdCardValidator.isValidIdCard with one accepted 18-character number, whose check letter
 * may be upper or lower case, and with altered copies, a short copy and null, all of which it must
 * reject.
 */
package com.lk.base.quote.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ID-card check that BankCardDialogFragment runs on an 18-character number before a card is bound. */
public class IdCardValidatorTest {

    @Test
    public void acceptsAnEighteenCharacterNumberWithItsCheckCharacter() {
        assertTrue(IdCardValidator.isValidIdCard("11010519491231002X"));
        assertTrue(IdCardValidator.isValidIdCard("11010519491231002x"));
    }

    @Test
    public void rejectsWrongCheckCharacterRegionDateAndLength() {
        // Only the final check character differs from the accepted number.
        assertFalse(IdCardValidator.isValidIdCard("110105194912310021"));
        assertFalse(IdCardValidator.isValidIdCard("99010519491231002X"));
        assertFalse(IdCardValidator.isValidIdCard("11010519491331002X"));
        // Sixteen characters, two short of eighteen.
        assertFalse(IdCardValidator.isValidIdCard("1101051949123100"));
        assertFalse(IdCardValidator.isValidIdCard("1101051949X231002X"));
        assertFalse(IdCardValidator.isValidIdCard(null));
    }
}
