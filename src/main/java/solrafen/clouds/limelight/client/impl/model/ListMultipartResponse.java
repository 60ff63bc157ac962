package solrafen.clouds.limelight.client.impl.model;

import solrafen.clouds.limelight.client.model.MultipartStatus;

import java.util.ArrayList;

/**
 * Reply of listMultipart: result code, one page of multipart uploads and the paging position.
 */
public class ListMultipartResponse {

    // Field names equal the JSON member names for Gson's default mapping, so no m-prefix here.
    private int code;
    private ArrayList<MultipartStatus> multipart;
    private int last;

    public int getCode() {
        return code;
    }

    /**
     * @return The uploads of this page, empty when the reply has none.
     */
    public ArrayList<MultipartStatus> getMultipart() {
        if (multipart == null) {
            multipart = new ArrayList<MultipartStatus>();
        }
        return multipart;
    }

    /**
     * @return Position to continue listing from, not positive on the last page.
     */
    public int getLast() {
        return last;
    }
}
