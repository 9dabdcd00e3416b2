package com.garnovel.common.oss;

/**
 * One provider's settings, bound from {@code ossconfig.cos.*} or {@code ossconfig.ali.*} (see
 * OssAutoConfiguration). Each provider works on the single bucket named here.
 * <ul>
 * <li>endpoint: Aliyun, the service endpoint, e.g. {@code https://oss-cn-hangzhou.aliyuncs.com}
 * (the SDK puts the bucket in front of the host; an IP endpoint such as
 * {@code http://127.0.0.1:9710} is addressed path-style); COS, optional, the bucket's own
 * endpoint {@code [http[s]://]host[:port]}, used in place of the one derived from the region.</li>
 * <li>internalEndpoint: Aliyun only, the intranet endpoint for reads, writes and deletes; when blank
 * the endpoint is used (on prd/grey a default intranet endpoint).</li>
 * <li>region: COS only, e.g. {@code ap-guangzhou}.</li>
 * </ul>
 */
public class OssConfig {

    private String endpoint;
    private String internalEndpoint;
    private String accessKey;
    private String secretKey;
    private String bucketName;
    private String region;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getInternalEndpoint() {
        return internalEndpoint;
    }

    public void setInternalEndpoint(String internalEndpoint) {
        this.internalEndpoint = internalEndpoint;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
