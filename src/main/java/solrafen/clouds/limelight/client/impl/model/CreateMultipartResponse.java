package solrafen.clouds.limelight.client.impl.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of createMultipart: result code and the id of the new multipart upload.
 */
public class CreateMultipartResponse {

    @SerializedName("code")
    private int mCode;
    @SerializedName("mpid")
    private String mMpid;

    public int getCode() {
        return mCode;
    }

    public String getMpid() {
        return mMpid;
    }
}
