package solrafen.clouds.limelight.client.impl.model;

import solrafen.clouds.limelight.client.model.MultipartPartStatus;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply of listMultipartPiece: result code, one page of piece states and the paging position.
 */
public class ListMultipartPieceResponse {

    @SerializedName("code")
    private int mCode;
    @SerializedName("pieces")
    private ArrayList<MultipartPartStatus> mPieces;
    @SerializedName("lastpiece")
    private int mLastpiece;

    public int getCode() {
        return mCode;
    }

    /**
     * @return The pieces of this page, empty when the reply has none.
     */
    public ArrayList<MultipartPartStatus> getPieces() {
        if (mPieces == null) {
            mPieces = new ArrayList<MultipartPartStatus>();
        }
        return mPieces;
    }

    /**
     * @return Piece number to continue listing from, not positive on the last page.
     */
    public int getLastpiece() {
        return mLastpiece;
    }
}
