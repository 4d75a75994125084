/*
 * Holds what the report says of one file; ScanApp's mapper reads the private fields directly,
 * since most have only setters, and the class-level NON_DEFAULT setting keeps unset ones out of
 * the JSON.
 */
package scan;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One reported file. Fields left at their defaults (null, false) are left out of the report.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class ScanItem {
    private String path;
    private String noPathReason;
    private String nameSha1;
    /**
     * Boxed, so the size stays null until setSize is called.
     */
    private Long size;
    private long lastModified;
    private boolean dependency;
    private String id;
    /**
     * Created on the first addId, so an item without ids keeps the list null.
     */
    private List<MavenId> ids;
    /**
     * Only setHasError writes this, and it can only set it to true.
     */
    private boolean hasError;
    private String sha1;
    /**
     * The single-string fields below take one hash, the String[] ones a list of hashes; the tests
     * expect all twelve on a class file scanned with every hash type.
     */
    private String sha1JA001;
    private String sha1JB001;
    private String sha1JC001;
    private String sha1JD001;
    private String sha1KA001;
    private String[] sha1KB001;
    private String[] sha1KC001;
    private String[] sha1KD001;
    private String sha1LA001;
    private String[] sha1LB001;
    private String[] sha1LC001;
    private String[] sha1LD001;

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public void setNoPathReason(String reason) {
        this.noPathReason = reason;
    }
    public void setNameSha1(String nameSha1) {
        this.nameSha1 = nameSha1;
    }
    public void setSize(long size) {
        this.size = size;
    }
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
    public void setDependency(boolean dependency) {
        this.dependency = dependency;
    }
    public void setId(String id) {
        this.id = id;
    }
    /**
     * Ids are kept in the order added; duplicates are not filtered.
     */
    public void addId(MavenId mavenId) {
        if( ids == null ) {
            ids = new ArrayList<>();
        }
        ids.add(mavenId);
    }
    public void setHasError() {
        this.hasError = true;
    }
    public String getSha1() {
        return sha1;
    }
    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }
    public void setSha1JA001(String hash) {
        this.sha1JA001 = hash;
    }
    public void setSha1JB001(String hash) {
        this.sha1JB001 = hash;
    }
    public void setSha1JC001(String hash) {
        this.sha1JC001 = hash;
    }
    public void setSha1JD001(String hash) {
        this.sha1JD001 = hash;
    }
    public void setSha1KA001(String hash) {
        this.sha1KA001 = hash;
    }
    public void setSha1KB001(String[] hashes) {
        this.sha1KB001 = hashes;
    }
    public void setSha1KC001(String[] hashes) {
        this.sha1KC001 = hashes;
    }
    public void setSha1KD001(String[] hashes) {
        this.sha1KD001 = hashes;
    }
    public void setSha1LA001(String hash) {
        this.sha1LA001 = hash;
    }
    public void setSha1LB001(String[] hashes) {
        this.sha1LB001 = hashes;
    }
    public void setSha1LC001(String[] hashes) {
        this.sha1LC001 = hashes;
    }
    public void setSha1LD001(String[] hashes) {
        this.sha1LD001 = hashes;
    }
}
