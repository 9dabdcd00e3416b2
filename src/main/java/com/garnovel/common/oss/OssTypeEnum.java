package com.garnovel.common.oss;

/**
 * Kind of an uploaded object; its type is the first segment of the generated key,
 * {@code <type>/<id>.<ext>}, e.g. {@code img/3f2a....jpg}.
 */
public enum OssTypeEnum {
    /** Images. */
    IMG("img"),
    /** Uploads under a caller-given path (OssClient.uploadFile(file, customPath, ...)). */
    CUSTOM("custom");

    private final String type;

    OssTypeEnum(String type) {
        this.type = type;
    }

    /** The key prefix, e.g. "img". */
    public String getType() {
        return type;
    }

    /**
     * The constant whose type (or name) is s, ignoring case, e.g. "img" gives IMG. Any other
     * prefix, such as a custom path's first segment, and null give CUSTOM.
     */
    public static OssTypeEnum strToEnum(String s) {
        for (OssTypeEnum e : values()) {
            if (e.type.equalsIgnoreCase(s) || e.name().equalsIgnoreCase(s)) {
                return e;
            }
        }
        return CUSTOM;
    }
}
