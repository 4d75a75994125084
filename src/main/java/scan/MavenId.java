/*
 * Holds a Maven coordinate as one string; maven joins the parts with colons, so g, a and 1 give
 * "g:a:1", and @JsonValue makes Jackson write the bare string.
 */
package scan;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A Maven id, group:artifact:version, or its hash.
 */
public class MavenId {
    private String id;

    public static MavenId maven(String group, String artifact, String version) {
        MavenId mid = new MavenId();
        mid.setId(group + ':' + artifact + ':' + version);
        return mid;
    }
    @JsonValue
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
}
