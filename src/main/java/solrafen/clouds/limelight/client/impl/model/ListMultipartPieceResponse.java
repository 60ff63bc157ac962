package solrafen.clouds.limelight.client.impl.model;

import solrafen.clouds.limelight.client.model.MultipartPartStatus;

import java.util.ArrayList;

/**
 * Reply of listMultipartPiece: result code, one page of piece states and the paging position.
 */
public class ListMultipartPieceResponse {

    // Field names equal the JSON member names for Gson's default mapping, so no m-prefix here.
    private int code;
    private ArrayList<MultipartPartStatus> pieces;
    private int lastpiece;

    public int getCode() {
        return code;
    }

    /**
     * @return The pieces of this page, empty when the reply has none.
     */
    public ArrayList<MultipartPartStatus> getPieces() {
        if (pieces == null) {
            pieces = new ArrayList<MultipartPartStatus>();
        }
        return pieces;
    }

    /**
     * @return Piece number to continue listing from, not positive on the last page.
     */
    public int getLastpiece() {
        return lastpiece;
    }
}
