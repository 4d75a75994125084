package scan;

/**
 * Hides names, paths and ids behind their SHA-1, recording each hash with its clear text when a
 * registry is given.
 */
class PathHasher {
    public String hashName(String name, HashRegistry registry) {
        return hash(name, registry);
    }
    public String hashPath(String path, HashRegistry registry) {
        return hash(path, registry);
    }
    public String hashId(String id, HashRegistry registry) {
        return hash(id, registry);
    }
    private static String hash(String text, HashRegistry registry) {
        String hash = FileHasher.sha1(text);
        if( registry != null ) {
            registry.add(hash, text);
        }
        return hash;
    }
}
