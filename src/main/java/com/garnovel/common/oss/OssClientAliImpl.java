/*
 * Implements OssClientProvider over the OSS SDK with two clients that share the bucket and
 * credentials. One is on the configured endpoint and is used only to sign URLs; the other is on an
 * internal endpoint and handles existence checks, deletes, uploads and downloads. init must run
 * first, since it resolves the internal endpoint and builds both clients, and close shuts both
 * down. Uploads go through the stream overload, which turns a loose key/value map into object
 * metadata. Downloads log failures and return null or false instead of throwing.
 */
package com.garnovel.common.oss;

import com.aliyun.oss.HttpMethod;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.GeneratePresignedUrlRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.garnovel.common.envconfig.EnvGlobal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import krpc.rpc.util.TypeSafe;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class OssClientAliImpl implements OssClientProvider {

    private static final Logger log = LoggerFactory.getLogger(OssClientAliImpl.class);
    /**
     * Used only by init, when the profile is prd or grey and no internal endpoint is configured.
     */
    public static final String DEFAULT_INTERNAL_ENDPOINT = "https://oss-cn-hangzhou-internal.aliyuncs.com";
    private static final List<String> PROFILE = Arrays.asList("prd", "grey");

    private String endpoint;
    private String internalEndpoint; // 内网地址
    private String accessKey;
    private String secretKey;
    private String bucketName;
    /**
     * Client on the configured endpoint. Only the two URL-signing methods use it, so signed links
     * carry this host rather than the internal one.
     */
    private OSS oss;
    /**
     * Client on the resolved internal endpoint, which may fall back to the public one; every data
     * operation in this class goes through it.
     */
    private OSS internalOss;

    @Override
    public void init(OssConfig ossConfig) {
        // The internal endpoint is resolved before either client is built. The order is:
        // configured value first, then the default for prd/grey, then the public endpoint. For
        // example, sit with nothing configured uses the public endpoint for both clients.
        this.endpoint = ossConfig.getEndpoint();
        this.internalEndpoint = ossConfig.getInternalEndpoint();
        // 生产/灰度环境未配置内网地址时，使用默认内网地址
        if (PROFILE.contains(EnvGlobal.globalProfile) && StringUtils.isBlank(this.internalEndpoint)) {
            this.internalEndpoint = DEFAULT_INTERNAL_ENDPOINT;
        }

        // 如果配置内网地址为空，使用外网地址
        if (StringUtils.isBlank(this.internalEndpoint)) {
            this.internalEndpoint = this.endpoint;
        }
        this.accessKey = ossConfig.getAccessKey();
        this.secretKey = ossConfig.getSecretKey();
        this.bucketName = ossConfig.getBucketName();
        this.oss = new OSSClientBuilder().build(this.endpoint, this.accessKey, this.secretKey);
        this.internalOss = new OSSClientBuilder().build(this.internalEndpoint, this.accessKey, this.secretKey);
    }

    @Override
    public void close() {
        // Requires a prior init, since both clients are created there.
        this.oss.shutdown();
        this.internalOss.shutdown();
    }

    @Override
    public String getName() {
        return "ali";
    }

    @Override
    public boolean objectExists(String remoteKey) {
        return internalOss.doesObjectExist(bucketName, remoteKey);
    }

    @Override
    public void removeObject(String remoteKey) {
        internalOss.deleteObject(bucketName, remoteKey);
    }

    @Override
    public void uploadFile(File file, String remoteKey, Map<String, Object> meta) {
        // Without metadata, the SDK uploads the file directly. With metadata, the file is reopened
        // as a stream so the map can be applied; the stream is closed in finally, and any failure
        // is rethrown as RuntimeException.
        if (meta == null) {
            internalOss.putObject(bucketName, remoteKey, file);
        } else {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                uploadFile(in, remoteKey, meta);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                OssFileUtils.forceClose(in);
            }
        }
    }

    @Override
    public void uploadFile(InputStream inputStream, String remoteKey, Map<String, Object> meta) {
        // A caller-supplied map is modified in place when a content length is added below.
        if (meta == null) {
            meta = new HashMap<>();
        }
        
        // A caller-supplied contentLength is kept; otherwise the length is derived where possible.
        if (!meta.containsKey("contentLength")) {
            addContentLength(inputStream, meta);
        }
        // 上传meta信息
        ObjectMetadata metadata = this.generateMeta(meta);
        internalOss.putObject(bucketName, remoteKey, inputStream, metadata);
    }

    private void addContentLength(InputStream inputStream, Map<String, Object> meta) {
        long contentLength = 0L;
        // Only file streams have a knowable size, read from their channel. For other streams, an
        // empty file or an IOException, nothing is added, and the upload proceeds without a
        // declared length.
        if (inputStream instanceof FileInputStream) {
            try {
                contentLength = ((FileInputStream) inputStream).getChannel().size();
            } catch (IOException e) {
                // 忽略异常
            }
        }

        if (contentLength > 0) {
            meta.put("contentLength", contentLength);
        }
    }

    private ObjectMetadata generateMeta(Map<String, Object> meta) {
        ObjectMetadata metadata = new ObjectMetadata();
        if (!CollectionUtils.isEmpty(meta)) {
            // The recognised keys are contentLength, contentDisposition, downloadFileName,
            // contentType, contentEncoding and cacheControl; any other key is ignored.
            // Non-positive lengths are not set.
            long contentLength = TypeSafe.anyToLong(meta.get("contentLength"));
            if (contentLength > 0) {
                metadata.setContentLength(contentLength);
            }

            // An explicit contentDisposition wins. Otherwise downloadFileName becomes an
            // attachment header: a b.pdf encodes to a+b.pdf, then a%20b.pdf. String keys must hold
            // String values, or the casts throw ClassCastException.
            if (StringUtils.isNotBlank((String) meta.get("contentDisposition"))) {
                metadata.setContentDisposition((String) meta.get("contentDisposition"));
            } else if (StringUtils.isNotBlank((String) meta.get("downloadFileName"))) {
                metadata.setContentDisposition("attachment;filename=\"" + encode((String) meta.get("downloadFileName")).replace("+", "%20") + "\"");
            }

            if (StringUtils.isNotBlank((String) meta.get("contentType"))) {
                metadata.setContentType((String) meta.get("contentType"));
            }

            if (StringUtils.isNotBlank((String) meta.get("contentEncoding"))) {
                metadata.setContentEncoding((String) meta.get("contentEncoding"));
            }

            if (StringUtils.isNotBlank((String) meta.get("cacheControl"))) {
                metadata.setCacheControl((String) meta.get("cacheControl"));
            }
        }
        return metadata;
    }

    /**
     * Form-encodes in UTF-8; the fallback overload uses the platform default charset.
     */
    String encode(String filename) {
        try {
            return URLEncoder.encode(filename, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return URLEncoder.encode(filename);
        }
    }

    @Override
    public byte[] downloadFileToBytes(String remoteKey) {
        OSSObject object = null;
        InputStream content = null;
        // Reads the whole object into memory. On any failure it logs only the exception message
        // and returns null. In every case it closes the content stream before the object.
        try {
            object = internalOss.getObject(bucketName, remoteKey);
            content = object.getObjectContent();
            return OssFileUtils.toByteArray(content);
        } catch (Exception e) {
            log.error("downloadFileToBytes error , remoteKey = {}, exception:{}", remoteKey, e.getMessage());
            return null;
        } finally {
            OssFileUtils.forceClose(content);
            OssFileUtils.forceClose(object);
        }
    }

    @Override
    public InputStream downloadFile(String remoteKey) {
        // Buffers the full object first, so the returned stream is detached from the SDK
        // connection.
        byte[] bytes = this.downloadFileToBytes(remoteKey);
        return OssFileUtils.toInputStream(bytes);
    }

    @Override
    public boolean downloadFile(String remoteKey, String targetFile) {
        OSSObject object = null;
        InputStream content = null;
        try {
            object = internalOss.getObject(bucketName, remoteKey);
            content = object.getObjectContent();
            // Files.copy without options fails when the target already exists. That failure, like
            // any other, is logged and reported as false.
            Files.copy(content, Paths.get(targetFile));
            return true;
        } catch (Exception e) {
            log.error("downloadFile error , remoteKey = {}, exception:{}", remoteKey, e.getMessage());
            return false;
        } finally {
            OssFileUtils.forceClose(content);
            OssFileUtils.forceClose(object);
        }
    }

    @Override
    public String generateFileUrl(String remoteKey, Date expiration) {
        GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(bucketName, remoteKey, HttpMethod.GET);
        req.setExpiration(expiration);
        URL url = oss.generatePresignedUrl(req);
        // Signed by the public client. URL.getFile returns the path and query, including the
        // signature parameters, without scheme or host.
        return url.getFile();
    }

    @Override
    public String generateFullUrl(String remoteKey, Date expiration) {
        GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(bucketName, remoteKey, HttpMethod.GET);
        req.setExpiration(expiration);
        URL url = oss.generatePresignedUrl(req);
        return url.toString().replaceFirst("http://", "https://");
    }
}
