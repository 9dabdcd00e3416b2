/*
 * Implements OssClientProvider over the COS SDK. init reads region, bucket, credentials and an
 * optional endpoint from OssConfig and must run before any other method; close shuts the client
 * down. The file upload overload either passes the file straight to the SDK or reopens it as a
 * stream, so the stream overload can turn the metadata map into object metadata. Downloads either
 * buffer the whole object in memory or copy it to a local path, logging failures and returning
 * null or false. The two URL methods sign GET requests that expire at the given time.
 */
package com.garnovel.common.oss;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.endpoint.UserSpecifiedEndpointBuilder;
import com.qcloud.cos.http.HttpMethodName;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.COSObjectInputStream;
import com.qcloud.cos.model.GeneratePresignedUrlRequest;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.region.Region;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import krpc.rpc.util.TypeSafe;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * A single COSClient built from region (or endpoint, when set) and credentials serves all
 * operations, including URL signing.
 */
public class OssClientCosImpl implements OssClientProvider{
    
    private static final Logger log = LoggerFactory.getLogger(OssClientCosImpl.class);
    private String endpoint;
    private String accessKey;
    private String secretKey;
    private String bucketName;
    /**
     * Region name used to build the client config; when no endpoint is set, it alone decides which
     * host is contacted.
     */
    private String region;
    private COSClient oss;
    
    @Override
    public void init(OssConfig ossConfig) {
        this.endpoint = ossConfig.getEndpoint();
        this.accessKey = ossConfig.getAccessKey();
        this.secretKey = ossConfig.getSecretKey();
        this.bucketName = ossConfig.getBucketName();
        this.region = ossConfig.getRegion();
        COSCredentials cred = new BasicCOSCredentials(accessKey, secretKey);
        ClientConfig clientConfig = new ClientConfig(new Region(region));
        // An endpoint, "[http[s]://]host[:port]" (the bucket's own), replaces the one the region gives.
        if (StringUtils.isNotBlank(endpoint)) {
            String host = endpoint.replaceFirst("^https?://", "");
            clientConfig.setEndpointBuilder(new UserSpecifiedEndpointBuilder(host, host));
            clientConfig.setHttpProtocol(endpoint.startsWith("http://") ? HttpProtocol.http : HttpProtocol.https);
        }
        this.oss = new COSClient(cred, clientConfig);
    }

    @Override
    public void close() {
        // Must follow init, since the client is created there.
        this.oss.shutdown();
    }

    @Override
    public String getName() {
        return "cos";
    }

    @Override
    public boolean objectExists(String remoteKey) {
        return oss.doesObjectExist(bucketName, remoteKey);
    }

    @Override
    public void removeObject(String remoteKey) {
        oss.deleteObject(bucketName, remoteKey);
    }

    @Override
    public void uploadFile(File file, String remoteKey, Map<String, Object> meta) {
        if (meta == null) {
            // With no metadata, the SDK takes the file itself. With metadata, the stream overload
            // is used so the map applies; the opened stream is closed in finally, and errors
            // become RuntimeException.
            oss.putObject(bucketName, remoteKey, file);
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
        // A missing map is replaced so later steps never see null. A caller's own map is written
        // to when a length is derived.
        if (meta == null) {
            meta = new HashMap<>();
        }
        
        if (!meta.containsKey("contentLength")) {
            addContentLength(inputStream, meta);
        }
        // 上传meta信息
        ObjectMetadata metadata = this.generateMeta(meta);
        oss.putObject(bucketName, remoteKey, inputStream, metadata);
    }

    private void addContentLength(InputStream inputStream, Map<String, Object> meta) {
        long contentLength = 0L;
        // Size comes from the file channel only for FileInputStream. Other stream types,
        // zero-length files and IOExceptions leave contentLength absent.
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
            // Non-positive lengths are left off the metadata.
            long contentLength = TypeSafe.anyToLong(meta.get("contentLength"));
            if (contentLength > 0) {
                metadata.setContentLength(contentLength);
            }

            // downloadFileName is used only when contentDisposition is blank. It is URL-encoded,
            // and + is then turned into %20 so spaces survive, e.g. my file.txt → my%20file.txt.
            if (StringUtils.isNotBlank((String) meta.get("contentDisposition"))) {
                metadata.setContentDisposition((String) meta.get("contentDisposition"));
            } else if (StringUtils.isNotBlank((String) meta.get("downloadFileName"))) {
                metadata.setContentDisposition("attachment;filename=\"" + encode((String) meta.get("downloadFileName")).replace("+", "%20") + "\"");
            }

            // contentType, contentEncoding and cacheControl are copied only when non-blank. Values
            // under these keys must be Strings, or the casts fail.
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
     * UTF-8 form encoding, with the platform-charset overload as a fallback.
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
        COSObject object = null;
        COSObjectInputStream content = null;
        // Loads the entire object into a byte array. Failures are logged by message only and yield
        // null. The content stream and then the object are closed either way.
        try {
            object = oss.getObject(bucketName, remoteKey);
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
        // Delegates to the byte download, so the whole object is held in memory before a stream is
        // returned.
        byte[] bytes = this.downloadFileToBytes(remoteKey);
        return OssFileUtils.toInputStream(bytes);
    }

    @Override
    public boolean downloadFile(String remoteKey, String targetFile) {
        COSObject object = null;
        COSObjectInputStream content = null;
        try {
            object = oss.getObject(bucketName, remoteKey);
            content = object.getObjectContent();
            // Files.copy refuses an existing target. Like a missing object or a network error,
            // this ends as false after logging.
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
        GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(bucketName, remoteKey, HttpMethodName.GET);
        req.setExpiration(expiration);
        URL url = oss.generatePresignedUrl(req);
        // Signed by the same client that handles data operations; getFile keeps only the path plus
        // the signed query string.
        return url.getFile();
    }

    @Override
    public String generateFullUrl(String remoteKey, Date expiration) {
        GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(bucketName, remoteKey, HttpMethodName.GET);
        req.setExpiration(expiration);
        URL url = oss.generatePresignedUrl(req);
        return url.toString().replaceFirst("http://", "https://");
    }
}
