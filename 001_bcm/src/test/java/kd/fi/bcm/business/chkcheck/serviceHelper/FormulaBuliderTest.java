/*
 * Feeds FormulaBulider one character at a time to build "(1+2)*3", switches to the right side to
 * build "$A-4", and then checks that it rejects a repeated operator, a character it does not
 * accept and a second side switch.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class FormulaBuliderTest {
    @Test
    void buildsBothSidesAndRejectsBadCharactersRepeatedOperatorsAndASecondComparison() {
        FormulaBulider b = new FormulaBulider();
        for (char c : "(1+2)*3".toCharArray()) {
            b.append(c);
        }
        b.switchSide();
        b.appendNoTmp("$A");
        b.append('-');
        b.append('4');
        assertEquals("(1+2)*3", b.getLeftsb().toString());
        assertEquals("$A-4", b.getRigntsb().toString());
        // The right side now ends in '+', so a second '+' fails, 'x' fails, and switchSide fails
        // once the right side is already in use.
        b.append('+');
        assertThrows(KDBizException.class, () -> b.append('+'));
        assertThrows(KDBizException.class, () -> b.append('x'));
        assertThrows(KDBizException.class, b::switchSide);
    }
}
