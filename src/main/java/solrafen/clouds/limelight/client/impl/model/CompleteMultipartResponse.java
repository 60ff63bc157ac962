package solrafen.clouds.limelight.client.impl.model;

/**
 * Reply of completeMultipart: result code and the number of pieces of the completed upload.
 */
public class CompleteMultipartResponse {

    // Field names equal the JSON member names for Gson's default mapping, so no m-prefix here.
    private int code;
    private int numpieces;

    public int getCode() {
        return code;
    }

    public int getNumpieces() {
        return numpieces;
    }
}
