package solrafen.clouds.limelight.client.impl.model;

/**
 * Reply of createMultipart: result code and the id of the new multipart upload.
 */
public class CreateMultipartResponse {

    // Field names equal the JSON member names for Gson's default mapping, so no m-prefix here.
    private int code;
    private String mpid;

    public int getCode() {
        return code;
    }

    public String getMpid() {
        return mpid;
    }
}
