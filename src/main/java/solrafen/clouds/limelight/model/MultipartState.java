/*
 * Tracks which parts of one multipart upload have been sent and how far the upload is contiguous,
 * and converts that record to and from java.util.Properties bytes. Parts live in a synchronized
 * set that is ordered and de-duplicated by part number. partUploaded adds to that set as uploads
 * finish. On resume, initUploadResume prunes the set to the run 1..N that ends on a transfer chunk
 * boundary and returns the parts it cut. readFrom rebuilds a state from bytes written by asBytes,
 * where the parts list is encoded as number:length pairs.
 */
package solrafen.clouds.limelight.model;

import solrafen.frameworks.config.ConfigProps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multipart context
 */
public class MultipartState
{
  private final static Logger LOG = LoggerFactory.getLogger(MultipartState.class);

  /**
   * @param pMultipartId Multipart id
   * @throws IllegalArgumentException when out of bounds
   */
  public MultipartState(String pMultipartId)
    throws IllegalArgumentException
  {
    // Every state needs an id, so a Properties file without the mpid key arrives here as null and
    // fails.
    if(pMultipartId == null){
      throw new IllegalArgumentException("MultipartId is null");
    }
    mMultipartId = pMultipartId;
  }

  public MultipartState(Properties pProps)
    throws IllegalArgumentException
  {
    this(pProps.getProperty(MPID)); // required

    // asProperties never writes lc-byte or lc-part, so a state read back from asBytes output
    // starts both at 0 until initUploadResume recomputes them.
    mLowestContiguousByte =
      ConfigProps.getLongProperty(pProps, LC_BYTE, 0L);
    mLowestContiguousPart =
      ConfigProps.getIntProperty( pProps, LC_PART, 0);
    fromString(mParts, pProps.getProperty(PARTS));
  }

  public String getMultipartId(){
    return mMultipartId;
  }

  public long getLowestContiguousByte() {
    return mLowestContiguousByte;
  }

  public int getLowestContiguousPart() { return mLowestContiguousPart; }

  private final  String mMultipartId;
  private long mLowestContiguousByte;
  private int mLowestContiguousPart;
  /**
   * The set is ordered by MultipartPart.compareTo, so adding a second part with a number already
   * present changes nothing and the first length stays.
   */
  private SortedSet<MultipartPart> mParts
    = Collections.synchronizedSortedSet(new TreeSet<MultipartPart>());

  @Override
  public String toString() {
    return    MPID + " [" + mMultipartId + "]" +
      " " + LC_BYTE + " [" + getLowestContiguousByte() + "]" +
      " " + LC_PART + " [" + getLowestContiguousPart() + "]" +
      " " + PARTS + " [" + mParts.size() + "]";
  }

  public String getPartsAsString() {
    return toString(mParts);
  }

  private static final String MPID = "mpid";
  private static final String LC_BYTE = "lc-byte";
  private static final String LC_PART = "lc-part";
  private static final String PARTS = "parts";

  private static final char PART_SEP1 = ':';
  private static final char PART_SEP2 = ',';

  /**
   * Properties.store also writes a timestamp comment line, which Properties.load skips when
   * readFrom reads the bytes back.
   */
  public byte[] asBytes(){
    Properties props = asProperties();
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      props.store(os, null);
      os.close();
    }
    catch (IOException e) {
      // w/e
    }
    return os.toByteArray();
  }

  /**
   * The parts list is enough to rebuild the contiguous values, which initUploadResume derives from
   * it.
   */
  private Properties asProperties() {
    Properties props = new Properties();
    props.setProperty(MPID, mMultipartId);
    props.setProperty(PARTS, toString(mParts));
    return props;
  }

  /**
   * Writes parts in ascending number, each as number:length followed by a comma; parts 1 (100
   * bytes) and 2 (50 bytes) give "1:100,2:50,", and an empty set gives an empty string. The lock
   * is the synchronized set's own monitor, so no add can interleave with the loop.
   */
  private static String toString(SortedSet<MultipartPart> pParts) {
    synchronized (pParts) {
      StringBuilder sb = new StringBuilder();
      for (final MultipartPart p : pParts) {
        sb.append(p.getPartNumber());
        sb.append(PART_SEP1);
        sb.append(p.getLength());
        sb.append(PART_SEP2);
      }
      return sb.toString();
    }
  }

  private static void fromString(SortedSet<MultipartPart> pParts, String pVal)
    throws IllegalArgumentException
  {
    // Null or empty input leaves the set unchanged.
    if(pVal == null) { return; }
    try {
      @SuppressWarnings("all") // but contains only ASCII
      final char[] seps = { PART_SEP1, PART_SEP2 };
      // Delimiters come back as tokens so each separator can be checked. The trailing comma that
      // toString writes is accepted because a comma is only read when more tokens remain.
      final StringTokenizer st =
        new StringTokenizer(pVal, new String(seps), true);
      String t;

      for (int pos = 0; st.hasMoreTokens();) {
        t = st.nextToken();
        final int partNumber = Integer.valueOf(t);
        // pos counts consumed characters and is used only in error messages.
        pos += t.length();

        t = st.nextToken();
        if(  t.length() != 1
          || t.charAt(0) != PART_SEP1)
        {
          throw new ParseException("missing '" + PART_SEP1 + "' at pos [" + pos + "]", pos);
        }
        pos += t.length();

        t = st.nextToken();
        final long length = Long.valueOf(t);
        pos += t.length();

        pParts.add(new MultipartPart(partNumber, length));

        if(st.hasMoreTokens()) {
          t = st.nextToken();
          if(  t.length() != 1
            || t.charAt(0) != PART_SEP2)
          {
            throw new ParseException("missing '" + PART_SEP2 + "' at pos [" + pos + "]", pos);
          }
          pos += t.length();
        }
      }
    }
    catch (Exception ex) {
      // Bad numbers, a wrong separator, or input that stops after a number or colon
      // (NoSuchElementException) all surface as IllegalArgumentException carrying the raw text.
      throw new IllegalArgumentException("Invalid " + PARTS + " [" + pVal + "]: " + ex, ex);
    }
  }

  public static MultipartState readFrom(byte[] pBytes) throws IOException {
    return readFrom(new ByteArrayInputStream(pBytes));
  }

  /**
   * The stream is closed even if loading fails, and a constructor rejection is rethrown as an
   * IOException with the original as cause, so callers see one exception type.
   */
  public static MultipartState readFrom(InputStream pIs) throws IOException {
    Properties props = new Properties();
    try {
      props.load(pIs);
    }
    finally {
      try {
        pIs.close();
      }
      catch (IOException e) {
        // w/e
      }
    }
    try {
      return new MultipartState(props);
    }
    catch (IllegalArgumentException ex) {
      IOException io = new IOException(ex.getMessage());
      io.initCause(ex);
      throw io;
    }
  }

  /**
   * Initialize state for the transfer chunk size
   *
   *
   * @param pTransferChunkSize transfer chunk size
   *
   * @return replaced (or cleared) parts
   */
  public ArrayList<MultipartPart> initUploadResume(int pTransferChunkSize)
  {
    // Both values are recomputed from scratch, so any earlier resume point is discarded.
    mLowestContiguousByte = 0;
    mLowestContiguousPart = 0;
    final ArrayList<MultipartPart> toBeReplaced = new ArrayList<MultipartPart>();
    long lcByte = 0;
    // The body runs once and ends with break.
    for(int partNum = 1;;) {
      final Iterator<MultipartPart> it = mParts.iterator();
      while(it.hasNext()) {
        final MultipartPart part = it.next();
        // A part whose number is not the next expected one is cut. Since partNum then does not
        // advance, every later part is cut too: parts 1,2,4,5 keep 1 and 2 and return 4 and 5.
        if(partNum != part.getPartNumber()) {
          // cut the part as not contiguous
          it.remove();
          toBeReplaced.add(part);
          continue;
        }
        // contiguous
        lcByte += part.getLength();
        // The resume point moves only where the running byte total is a multiple of the chunk
        // size; a negative size accepts every part, and 0 makes the modulo throw
        // ArithmeticException. Example with chunk size 200 and parts 1:100, 2:100, 3:100: lcByte
        // goes 100, 200, 300, and the point is set only at part 2, at 200 bytes.
        if(  pTransferChunkSize < 0
          || (lcByte % pTransferChunkSize) == 0)
        {
          // not an internal part transferred byte-wise
          mLowestContiguousByte  = lcByte;
          mLowestContiguousPart = partNum;
        }
        ++partNum;
      }

      // advance transfer chunk alignment as necessary
      while(mLowestContiguousPart < mParts.size()) {
        final MultipartPart part = mParts.last();
        // can't extend the part as not contiguous
        mParts.remove(part);
        // non-aligned butt-end part
        toBeReplaced.add(part);
      }

      String extra = "";
      if(!toBeReplaced.isEmpty()) {
        extra += " " + REPLACED_PARTS + " [" + toBeReplaced.size() + "]";
        // Logged when the summed bytes ran past the resume point; in the example lcByte is 300
        // against 200.
        if(lcByte != mLowestContiguousByte) {
          // the actual lcb is at transfer block boundary
          extra +=
            " " + ACTUAL_LCB +
              " [" + lcByte + "]";
        }

      }
      LOG.info(UPLOAD_RESUME_INITED + ": " + this + extra);
      break;
    }
    return toBeReplaced;
  }

  /**
   * Called after each part upload; a part whose number is already present is ignored by the set.
   */
  public void partUploaded(MultipartPart pPart)
  {
    mParts.add(pPart);
  }

  public int getPartCount() {
    return mParts.size();
  }

  /**
   * Returns a new array in part-number order, so callers can hold it while uploads continue.
   */
  MultipartPart[] getParts() {
    return mParts.toArray(new MultipartPart[mParts.size()]);
  }

  private static final String UPLOAD_RESUME_INITED = "Upload resume initialized";
  private static final String REPLACED_PARTS = "replaced parts";
  private static final String ACTUAL_LCB = "actual lcb (truncated to match transfer chunk boundary)";
}
