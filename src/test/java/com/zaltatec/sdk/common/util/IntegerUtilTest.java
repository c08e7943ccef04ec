package com.zaltatec.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntegerUtilTest {

    @Test
    public void parseIntGivesZeroForWhatIsNotANumber() {
        assertEquals(-17, IntegerUtil.parseInt("-17"));
        // Trailing letters make the whole string invalid; the leading digits are not parsed.
        assertEquals(0, IntegerUtil.parseInt("12a"));
        assertEquals(0, IntegerUtil.parseInt(null));
    }

    @Test
    public void unsignedValuesAboveIntRangeWrap() {
        // 4294967295 is 2^32-1, whose 32 bits read as an int are -1; "ffffffff" is the same value
        // in base 16.
        assertEquals(-1, IntegerUtil.parseUnsignedInt("4294967295", 10));
        assertEquals(-1, IntegerUtil.parseUnsignedInt("ffffffff", 16));
        assertEquals(0xfffff, IntegerUtil.parseUnsignedInt("fffff", 16));
    }

    @Test
    public void unsignedRefusesSignEmptyNullAndOverflow() {
        // "4294967296" is 2^32, one past the unsigned 32-bit range.
        for (String bad : new String[]{"-1", "", null, "4294967296"}) {
            try {
                IntegerUtil.parseUnsignedInt(bad, 10);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }
}
