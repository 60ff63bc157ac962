package solrafen.frameworks.browse;

import java.util.regex.Pattern;

/**
 * A set of name patterns: '*' stands for any characters, '?' for one.
 */
public class FileSet {

    private final Pattern[] mPatterns;

    public FileSet(String... pGlobs) {
        mPatterns = new Pattern[pGlobs.length];
        for (int i = 0; i < pGlobs.length; i++) {
            StringBuilder regex = new StringBuilder();
            for (char c : pGlobs[i].toCharArray()) {
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '?') {
                    regex.append('.');
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            mPatterns[i] = Pattern.compile(regex.toString());
        }
    }

    /**
     * @return true when the name matches one of the patterns
     */
    public boolean matches(String pName) {
        for (Pattern pattern : mPatterns) {
            if (pattern.matcher(pName).matches()) {
                return true;
            }
        }
        return false;
    }
}
