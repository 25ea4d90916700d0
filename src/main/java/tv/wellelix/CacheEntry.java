/*
 * Cached guide response: its JSON body, ETag and elapsed-realtime expiry.
 */
package tv.wellelix;

import org.json.JSONObject;

public final class CacheEntry {
    public String etag;
    public JSONObject json;
    public long expiresAt;
}
