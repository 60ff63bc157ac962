package solrafen.clouds.limelight.client.impl.model;

import solrafen.clouds.limelight.client.model.MultipartStatus;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply of listMultipart: result code, one page of multipart uploads and the paging position.
 */
public class ListMultipartResponse {

    @SerializedName("code")
    private int mCode;
    @SerializedName("multipart")
    private ArrayList<MultipartStatus> mMultipart;
    @SerializedName("last")
    private int mLast;

    public int getCode() {
        return mCode;
    }

    /**
     * @return The uploads of this page, empty when the reply has none.
     */
    public ArrayList<MultipartStatus> getMultipart() {
        if (mMultipart == null) {
            mMultipart = new ArrayList<MultipartStatus>();
        }
        return mMultipart;
    }

    /**
     * @return Position to continue listing from, not positive on the last page.
     */
    public int getLast() {
        return mLast;
    }
}
