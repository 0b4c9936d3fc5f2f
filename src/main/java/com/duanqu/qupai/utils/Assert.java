/*
 * Static checks that throw AssertionError on failure. Each assertion builds a message from the
 * values it compared and hands it to fail.
 */
package com.duanqu.qupai.utils;

/**
 * Checks that hold whatever the build: a failed one throws AssertionError. The fail methods
 * declare a result so that a caller can write "return Assert.fail();" where a value is due.
 */
public final class Assert {

    private Assert() {}

    /**
     * T is inferred from the call site, so the never-returned result fits any reference type.
     */
    public static <T> T fail() {
        throw new AssertionError();
    }

    public static <T> T fail(String message) {
        throw new AssertionError(message);
    }

    public static <T> T fail(Throwable cause) {
        throw new AssertionError(cause);
    }

    public static void assertTrue(boolean value) {
        if (!value) {
            fail("expected true");
        }
    }

    public static void assertFalse(boolean value) {
        if (value) {
            fail("expected false");
        }
    }

    public static void assertNull(Object value) {
        if (value != null) {
            fail("expected null: " + value);
        }
    }

    public static void assertNotNull(Object value) {
        if (value == null) {
            fail("expected not null");
        }
    }

    public static void assertEquals(Object expected, Object actual) {
        // This test is null-safe: two nulls pass, and equals is only ever called on a non-null
        // expected value.
        if (expected == null ? actual != null : !expected.equals(actual)) {
            fail("expected " + expected + ", was " + actual);
        }
    }

    /**
     * Compares identity, not equals.
     */
    public static void assertSame(Object expected, Object actual) {
        if (expected != actual) {
            fail("expected same object: " + expected + ", was " + actual);
        }
    }

    public static void assertGreaterThan(int value, int bound) {
        // The test is strict, so a value equal to the bound fails.
        if (value <= bound) {
            fail("expected greater than " + bound + ", was " + value);
        }
    }
}
