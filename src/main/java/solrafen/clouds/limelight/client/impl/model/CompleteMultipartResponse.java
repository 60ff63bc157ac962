package solrafen.clouds.limelight.client.impl.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of completeMultipart: result code and the number of pieces of the completed upload.
 */
public class CompleteMultipartResponse {

    @SerializedName("code")
    private int mCode;
    @SerializedName("numpieces")
    private int mNumpieces;

    public int getCode() {
        return mCode;
    }

    public int getNumpieces() {
        return mNumpieces;
    }
}
