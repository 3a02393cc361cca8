/*
 * Parses a JSON reply with status, message and data into a Response; the message is read but not
 * kept in the result.
 */
package elvetia.gamebox;

import org.json.JSONObject;

public class ResponseParser {

    public static class Response {
        public final int status;
        public final JSONObject data;

        public Response(int status, String message, JSONObject data) {
            this.status = status;
            this.data = data;
        }
    }

    /**
     * Shared instance, with status -1 and null data, returned whenever parsing fails, for example
     * on invalid JSON or a status that cannot be read as an int.
     */
    private static final Response errorResponse = new Response(-1, "error response", null);

    public static Response parse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            int status = json.getInt("status");
            String message = json.optString("message");
            // optJSONObject gives null when data is missing or not an object, so callers must
            // allow a null data field.
            JSONObject data = json.optJSONObject("data");
            return new Response(status, message, data);
        } catch (Exception e) {
            return errorResponse;
        }
    }
}
