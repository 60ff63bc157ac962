/*
 * Acl implementation whose private constructor blocks construction from other classes.
 */
package solrafen.clouds.limelight;

import solrafen.frameworks.acl.Acl;

public class LimelightACL implements Acl {

    private LimelightACL() {}
}
