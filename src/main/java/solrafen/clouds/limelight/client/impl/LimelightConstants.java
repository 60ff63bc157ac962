/*
 * Holds the names of nine custom HTTP headers as package-private string constants, so only classes
 * in this package can refer to them.
 */
package solrafen.clouds.limelight.client.impl;

/**
 * Custom HTTP headers used by the Limelight API.
 */

public class LimelightConstants {

    final static String X_AGILE_AUTHORIZATION = "X-Agile-Authorization";
    final static String X_AGILE_STATUS = "X-Agile-Status";
    final static String X_AGILE_CHECKSUM = "X-Agile-Checksum";
    final static String X_AGILE_MULTIPART_ID = "X-Agile-MultiPart";
    final static String X_AGILE_MULTIPART_PART = "X-Agile-Part";
    final static String X_AGILE_BASENAME = "X-Agile-Basename";
    final static String X_AGILE_DIRECTORY = "X-Agile-Directory";
    final static String X_AGILE_ENCODING = "X-Agile-Encoding";
    final static String X_AGILE_MTIME = "X-Agile-MTime";
}
