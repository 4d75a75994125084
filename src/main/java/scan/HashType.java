package scan;

/**
 * The kinds of hash FileHasher computes. All but CONTENT apply to class files only.
 */
public enum HashType {
    CONTENT, BYTECODE, SIGNATURE, NOPKG_BYTECODE, NOPKG_SIGNATURE,
    TYPE, FIELD, METHOD_SIGNATURE, METHOD,
    NOPKG_TYPE, NOPKG_FIELD, NOPKG_METHOD_SIGNATURE, NOPKG_METHOD
}
