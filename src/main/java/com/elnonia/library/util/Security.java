/*
 * Computes a hex SHA-256 signature over sorted request parameters plus a uid.
 */
package com.elnonia.library.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class Security {
    /**
     * SHA-256 of the parameters in key order ("key=value&amp;...") followed by the uid, in hex.
     */
    public static String computeSignature(Map<String, String> parameters, String uid) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The TreeMap copy sorts the keys, so {b=2, a=1} with uid u hashes the bytes of a=1&b=2&u
        // whatever the map's order; a null value appends the text null.
        for (Map.Entry<String, String> entry : new TreeMap<>(parameters).entrySet()) {
            digest.update((entry.getKey() + "=" + entry.getValue() + "&").getBytes(StandardCharsets.UTF_8));
        }
        digest.update(String.valueOf(uid).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x keeps the leading zero and prints a negative byte such as -1 as ff, giving 64
            // characters in all.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
