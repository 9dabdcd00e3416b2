package com.garnovel.common.oss;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

/**
 * Object storage operations against the single bucket named in the config passed to init.
 */
public interface OssClientProvider {

    /**
     * Must be called before any other method. Reads endpoint, credentials and bucket from the
     * config.
     */
    void init(OssConfig ossConfig);

    /**
     * Releases the underlying clients, and the instance is not usable afterwards.
     */
    void close();

    /**
     * Short provider identifier, "ali" or "cos" in these implementations.
     */
    String getName();

    /**
     * 判断远程的文件是否存在
     * @param remoteKey
     * @return
     */
    boolean objectExists(String remoteKey);

    /**
     * 删除远程的文件
     * @param remoteKey
     */
    void removeObject(String remoteKey);

    /**
     * 上传文件
     * 
     * @param file 本地文件
     * @param remoteKey 远程文件名
     * @param meta 元信息
     */
    void uploadFile(File file, String remoteKey, Map<String, Object> meta);

    /**
     * 上传文件
     * 
     * @param inputStream 本地文件输入流 
     * @param remoteKey 远程文件名
     * @param meta 元信息
     */
    void uploadFile(InputStream inputStream, String remoteKey, Map<String, Object> meta);

    /**
     * 把远程文件转化成字节数组
     * @param remoteKey
     * @return
     */
    byte[] downloadFileToBytes(String remoteKey);

    /**
     * 把远程文件转化成输入流，需要手动关闭输入流
     * @param remoteKey
     * @return
     */
    InputStream downloadFile(String remoteKey);

    /**
     * 通过本地路径下载远程文件
     * @param remoteKey
     * @param targetFile
     * @return
     */
    boolean downloadFile(String remoteKey, String targetFile);

    /**
     * 远程路径转换相对路径
     * @param remoteKey
     * @param expiration
     * @return
     */
    String generateFileUrl(String remoteKey, Date expiration);

    /**
     * 远程路径转换完整路径
     * @param remoteKey
     * @param expiration
     * @return
     */
    String generateFullUrl(String remoteKey, Date expiration);
}
