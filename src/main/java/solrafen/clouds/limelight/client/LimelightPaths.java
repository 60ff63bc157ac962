/*
 * Static helpers for separator-delimited path strings. getParent and getName first drop trailing
 * separators and then split the path at the last separator. concat joins two paths with exactly
 * one separator by stripping the ends that meet.
 */
package solrafen.clouds.limelight.client;

/**
 * Utility for manipulation of '/' separated paths.
 */
public class LimelightPaths
{
  static private final char SEP = '/';
  static private final String SEP_STRING = String.valueOf(SEP);

  static public String getParent(String pPath)
  {
    if (pPath == null || pPath.length() == 0)
      return null;

    final String path = stripEndSep(pPath);

    final int index = path.lastIndexOf(SEP);

    // For example, /a/b/ gives /a, and /a gives /. A relative path such as a gives null, and so
    // does /, because it is stripped to an empty string.
    if (index < 0)
      return null;

    final String parent = path.substring(0, index);

    if (parent.length() == 0)
    {
      if ("/".equals(path))
        return null;

      return "/";
    }

    return parent;
  }

  static public String getName(String pPath)
  {
    if (pPath == null || pPath.length() == 0)
      return null;

    final String path = stripEndSep(pPath);

    final int index = path.lastIndexOf(SEP);

    if (index < 0)
      return null;

    final String name = path.substring(index + 1);

    // For example, /a/b/ gives b. A separator-free path such as b gives null, and so does /.
    if (name.length() == 0)
      return null;

    return name;
  }

  /**
   * Concatenate two paths with a single separator between them.
   */
  static public String concat(String pS1, String pS2)
  {
    // For example, a/ and /b give a/b, and / and b give /b. All repeated separators are stripped,
    // so a//b and c give a//b/c.
    return stripEndSep(pS1) + SEP + stripStartSep(pS2);
  }

  /**
   * Strip all the leading separators
   */
  static public String stripStartSep(String pPath)
  {
    String res = pPath;

    while (res.startsWith(SEP_STRING))
      res = res.substring(1);

    return res;
  }

  /**
   * Strip all the trailing separators
   */
  static public String stripEndSep(String pPath)
  {
    String res = pPath;

    while (res.endsWith(SEP_STRING))
      res = res.substring(0, res.length() - 1);

    return res;
  }

  static public String addEndSep(String pPath)
  {
    if (pPath.endsWith(SEP_STRING))
      return pPath;

    return pPath + SEP_STRING;
  }
}
