/*
 * Produces a random UUID as 32 hex characters with the hyphens removed.
 */
package com.lk.base.quote.util;

import java.util.UUID;

public class UuidUtils {
    public static String randomId() {
        UUID uuid = UUID.randomUUID();
        String str = uuid.toString();
        String uuidStr = str.replace("-", "");
        return uuidStr;
    }
}
