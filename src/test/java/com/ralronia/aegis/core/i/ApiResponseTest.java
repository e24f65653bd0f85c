/*
 * Checks ApiResponse equality, hashing and printing. Two responses built from the same six values
 * must be equal and hash alike, a different status code must make them unequal, and a long body
 * must be cut in toString.
 */
package com.ralronia.aegis.core.i;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import okhttp3.Headers;

import org.junit.Test;

public class ApiResponseTest {

    @Test
    public void equalityAndPrinting() {
        String body = "x".repeat(250);
        ApiResponse a = new ApiResponse(200, body, true, null, null, Headers.of("k", "v"));
        ApiResponse b = new ApiResponse(200, body, true, null, null, Headers.of("k", "v"));

        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new ApiResponse(404, body, true, null, null, Headers.of("k", "v")));
        // The body is 250 characters long. The printout must show exactly the first 200 of them,
        // followed at once by ", errorMessage=null", with no ellipsis between.
        assertTrue(a.toString().contains("body=" + "x".repeat(200) + ", errorMessage=null"));
    }
}
