/*
 * Static helpers that move OSS object data between streams, byte arrays and text, plus a close
 * that ignores errors. Each converter returns null for null input instead of throwing. Read
 * failures are logged and rethrown as RuntimeException.
 */
package com.garnovel.common.oss;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssFileUtils {
    public static final Logger LOGGER = LoggerFactory.getLogger(OssFileUtils.class);

    /**
     * InputStream --> byte[]
     * @param input
     * @return 把输入流转成字节数组，如果读取有异常，抛出运行时异常
     */
    public static byte[] toByteArray(InputStream input) {
        // A null stream yields null, not an empty array, so callers must check the result.
        if (null == input) {
            return null;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Reads in 4 KB chunks until read returns -1. The input stream is never closed here, so
        // closing it stays with the caller, for example through forceClose.
        byte[] buffer = new byte[1024 * 4];
        int n = 0;
        try {
            while (-1 != (n = input.read(buffer))) {
                bout.write(buffer, 0, n);
            }
        } catch (IOException e) {
            LOGGER.error("toByteArray error:${}", e);
            // The checked IOException is rethrown unchecked with only its message. The cause
            // appears in the log above but is not chained.
            throw new RuntimeException("toByteArray error:" + e.getMessage());
        }
        return bout.toByteArray();
    }

    /**
     *  byte[] --> InputStream
     * @param byteArr
     * @return 把字节数组byteArr转成InputStream;为空时返回null
     */
    public static InputStream toInputStream(byte[] byteArr) {
        // An empty array counts the same as null: a zero-length array returns null rather than an
        // empty stream.
        return (null != byteArr && 0 != byteArr.length) ? new ByteArrayInputStream(byteArr) : null;
    }

    /**
     * inputstream-->String
     *
     * @param inputStream return the String that format the file context
     */
    public static String input2Str(InputStream inputStream) {
        if (null == inputStream) {
            return null;
        }
        try {
            // Uses the platform default charset, and readLine drops line terminators, so the
            // three-line text "a\nb\nc" comes back as "abc".
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            StringBuffer result = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        } catch (Exception e) {
            LOGGER.error("the inputStream obtained from s3Server can not be converted to String:", e);
            throw new RuntimeException("the inputStream obtained from s3Server can not be converted to String");
        }
    }

    /**
     * Closes quietly: null is skipped and any IOException from close is discarded, which suits
     * finally blocks.
     */
    public static void forceClose(final Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
