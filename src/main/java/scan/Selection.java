/*
 * Decides whether a slash-separated path is selected, using glob lists from two properties; match
 * gives the outcome, and reason names the filter for reports.
 */
package scan;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A path filter read from the properties <name>.include and <name>.exclude: comma-separated globs
 * as PathMatcher reads them, matched against slash-separated paths.
 */
class Selection {
    enum Match { SELECTED, EXCLUDED, NOT_INCLUDED }

    private final String name;
    private final List<PathMatcher> includes;
    private final List<PathMatcher> excludes;

    Selection(Properties props, String name) {
        this.name = name;
        this.includes = patterns(props.getProperty(name + ".include"));
        this.excludes = patterns(props.getProperty(name + ".exclude"));
    }
    private static List<PathMatcher> patterns(String list) {
        List<PathMatcher> matchers = new ArrayList<>();
        if( list != null ) {
            // Blank entries are skipped, so "a,,b" or a trailing comma adds no empty matcher.
            for( String glob : list.split(",") ) {
                if( !glob.isBlank() ) {
                    matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + glob.trim()));
                }
            }
        }
        return matchers;
    }
    private static boolean any(List<PathMatcher> matchers, String path) {
        for( PathMatcher matcher : matchers ) {
            if( matcher.matches(Paths.get(path)) ) {
                return true;
            }
        }
        return false;
    }

    public Match match(String path) {
        // Excludes win: a path matching both lists is EXCLUDED, and with no includes every path
        // not excluded is SELECTED.
        if( any(excludes, path) ) {
            return Match.EXCLUDED;
        }
        return includes.isEmpty() || any(includes, path) ? Match.SELECTED : Match.NOT_INCLUDED;
    }
    public String reason() {
        return "not selected by " + name;
    }
}
