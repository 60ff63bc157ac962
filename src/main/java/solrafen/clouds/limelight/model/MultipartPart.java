package solrafen.clouds.limelight.model;

/**
 * Representation of Multipart part
 */
public class MultipartPart implements Comparable<MultipartPart>{

  /**
   * @param pPartNumber part#
   * @param pLenght     part length
   */
  public MultipartPart(int pPartNumber, long pLenght) {
    mPartNumber = pPartNumber;
    mLength = pLenght;
  }

  /**
   * @return part#
   */
  public int getPartNumber() {
    return mPartNumber;
  }

  /**
   * @return part length in bytes
   */
  public long getLength() {
    return mLength;
  }

  @Override
  public String toString() {
    return PART_NUM + " [" + mPartNumber + "] " + LENGTH + " [" + mLength + "]";
  }

  //folowing methods facilitiate ordered sets/trees

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    // Matches equals: only the part number counts, and the length is ignored.
    return mPartNumber;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object pOther) {
    if(pOther == null) {
      return false;
    }
    if(pOther instanceof MultipartPart) {
      return compareTo((MultipartPart)pOther) == 0;
    }
    return false;
  }

  /**
   * @param pOther to compare
   * @return order based on pard number
   */
  @Override
  public int compareTo(MultipartPart pOther) {
    // Orders by part number only. In a TreeSet a second part with the same number counts as a
    // duplicate, so its length is never kept.
    return  mPartNumber < pOther.getPartNumber()
            ? -1
            : (mPartNumber == pOther.getPartNumber() ? 0 : 1)
            ;
  }

  //members
  private final int mPartNumber;
  private final long mLength;
  private static final String PART_NUM = "part#";
  private static final String LENGTH = "length";
}
