package com.zaltatec.sdk.common.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ReflectorTest {

    public static String twice(String value) {
        return value + value;
    }

    @Test
    public void staticAndInstanceCallsReturnTheirResults() {
        Reflector reflector = new Reflector(ReflectorTest.class.getName());
        assertEquals("abab", reflector.invoke("twice", new Class[]{String.class}, new Object[]{"ab"}));

        Reflector strings = new Reflector("java.lang.String");
        assertEquals(3, strings.invoke("abc", "length"));
    }

    @Test
    public void missingClassMethodOrThrowRaises() {
        assertThrows(RuntimeException.class, () -> new Reflector("com.zaltatec.none.Missing"));
        Reflector reflector = new Reflector(ReflectorTest.class.getName());
        assertThrows(RuntimeException.class, () -> reflector.invoke("missing"));
        Reflector integers = new Reflector("java.lang.Integer");
        assertThrows(RuntimeException.class,
                () -> integers.invoke("parseInt", new Class[]{String.class}, new Object[]{"x"}));
    }
}
