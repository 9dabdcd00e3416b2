/*
 * Wraps two object-storage providers behind one shared instance: setters supply configs, temp
 * directory and a provider list, then init builds the provider clients and picks the default one.
 * Uploads generate a fresh key, and keys written to the ali provider carry an "_ali_" tag, so
 * every later lookup, download, delete or URL call routes by inspecting the key rather than by a
 * stored mapping. Inputs may be bare keys or full URLs; the path after the host is taken and any
 * query string dropped. Each public operation opens an async trace span, consults OssMockUtils
 * first (a non-null result skips the provider), then reports a virtual-service record and
 * optionally writes one audit line through log.
 */
package com.garnovel.common.oss;

import com.garnovel.common.auditlog.AsyncAuditLog;
import com.garnovel.common.auditlog.LogConfig;
import com.garnovel.common.auditlog.SlowConfig;
import com.garnovel.common.envconfig.Mocked;
import com.garnovel.common.envconfig.VirtualServiceMapping;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import krpc.rpc.bootstrap.spring.ReportUtils;
import krpc.rpc.core.VirtualServiceClosure;
import krpc.rpc.core.proto.RpcMeta;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Span;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssClient {
	private static final Logger log = LoggerFactory.getLogger(OssClient.class);

	/**
	 * Created eagerly and the constructor is private, so all callers share this one instance and
	 * must configure it through the setters before init.
	 */
	private static OssClient INSTANCE = new OssClient();

	public static OssClient getInstance() {
		return INSTANCE;
	}

	/**
	 * Sequence number stamped on each audit line; logInternal resets it to 0 once it reaches
	 * 10000000.
	 */
	private AtomicInteger seq = new AtomicInteger(0);

	/**
	 * The two configs, tempDir and providers are read only by init (tempDir also by the download
	 * helpers), so they must be set before init runs.
	 */
	private OssConfig cosConfig;
	private OssConfig aliConfig;
	private String tempDir;
	private String providers;

	private OssClientProvider cosClient;
	private OssClientProvider aliClient;

	/**
	 * Client used when a caller passes a null provider; chosen in init from the first provider
	 * named in the providers string.
	 */
	private OssClientProvider current;

	private OssClient() {
	}

	/**
	 * Fills defaults, builds each named provider client, then picks the default. Example:
	 * providers "ali,cos" builds both and makes ali current because the string does not start with
	 * "cos"; an unset or empty value becomes "cos".
	 */
	public void init() {
		if (tempDir == null) {
			tempDir = "/tmp/oss";
		}
		// The temp directory receives downloads from downloadToTempFile and the intermediate file
		// of copyCosToAli.
		new File(tempDir).mkdirs();

		if (providers == null || providers.isEmpty()) {
			providers = "cos";
		}

		// Matching is by substring, so a combined value such as "cos,ali" initialises both
		// clients.
		if (providers.contains("cos")) {
			OssClientCosImpl cosClient = new OssClientCosImpl();
			cosClient.init(cosConfig);
			this.cosClient = cosClient;
		}

		if (providers.contains("ali")) {
			OssClientAliImpl aliClient = new OssClientAliImpl();
			aliClient.init(aliConfig);
			this.aliClient = aliClient;
		}

		current = providers.startsWith("cos") ? cosClient : aliClient;

		log.info("envconifg oss inited");
	}

	/**
	 * Closes only the clients that init actually created; a client not named in providers stays
	 * null and is skipped.
	 */
	public void close() {
		if (cosClient != null) {
			cosClient.close();
		}

		if (aliClient != null) {
			aliClient.close();
		}

		log.info("envconifg oss closed");
	}

	/**
	 * 生成key: {TYPE}/{KEY}.{FILE TYPE}
	 */
	private String generateKey(OssTypeEnum typeEnum, String fileType, String provider) {
		String id = UUID.randomUUID().toString().replace("-", "");
		return typeEnum.getType() + "/" + getProviderTag(provider) + id + handleFileType(fileType);
	}

	/**
	 * 生成key: {path}/{fileName}.{fileType}
	 */
	private String generateKey(String customPath, String customFileName, String fileType, String provider) {

		// A blank path falls back to "default"; a given file name is used as-is, so two calls with
		// the same path, name and type produce the same key.
		if (StringUtils.isBlank(customPath)) {
			customPath = "default";
		}

		// Only a blank name gets the random 32-character id.
		String id = StringUtils.isBlank(customFileName) ? UUID.randomUUID().toString().replace("-", "")
				: customFileName;

		return customPath + "/" + getProviderTag(provider) + id + handleFileType(fileType);
	}

	/**
	 * Normalises the extension: null or "" yields no suffix, "png" becomes ".png", and ".png" is
	 * kept unchanged.
	 */
	private String handleFileType(String fileType) {
		if (fileType == null) {
			fileType = "";
		}
		if (fileType.isEmpty()) {
			// no extension
		} else if (!fileType.startsWith(".")) {
			fileType = "." + fileType;
		}

		return fileType;
	}

	/**
	 * Compares the resolved client with aliClient by reference, so a null provider gets the tag
	 * whenever current is the ali client.
	 */
	private String getProviderTag(String provider) {
		String providerTag = getProvider(provider) == aliClient ? "_ali_" : "";

		return providerTag;
	}

	/**
	 * The tag can appear anywhere in the key; any key without it is handled by the cos client in
	 * every key-based method below.
	 */
	private boolean isAli(String remoteKey) {
		return remoteKey.contains("_ali_");
	}

	/**
	 * 上传文件
	 */
	public String uploadFile(File file, OssTypeEnum typeEnum) {
		// The overloads all funnel into the five-argument File variant with null for whichever of
		// type, provider and meta they omit.
		return uploadFileWithProvider(file, typeEnum, null, null, null);
	}

	public String uploadFile(File file, OssTypeEnum typeEnum, String type) {
		return uploadFileWithProvider(file, typeEnum, type, null, null);
	}

	public String uploadFile(File file, OssTypeEnum typeEnum, String type, Map<String, Object> meta) {
		return uploadFileWithProvider(file, typeEnum, type, null, meta);
	}

	public String uploadFileWithProvider(File file, OssTypeEnum typeEnum, String provider) {
		return uploadFileWithProvider(file, typeEnum, null, provider, null);
	}

	/**
	 * @param file     待上传文件
	 * @param typeEnum {@link OssTypeEnum}
	 * @param provider 上传到对应的OSS：cos/ali
	 * @return 上传成功的文件key
	 */
	public String uploadFileWithProvider(File file, OssTypeEnum typeEnum, String type, String provider,
			Map<String, Object> meta) {
		// The key is built before the provider call and returned unchanged on success, so callers
		// receive the key only after the upload completes.
		Span span = Trace.startAsync("OSS", "uploadFile");
		TraceContext ctx = Trace.currentContext();
		String remoteKey = generateKey(typeEnum, type, provider);
		List<Object> params = Arrays.asList(file, typeEnum, type, provider);
		try {

			// When the mock lookup returns a map, no upload happens, yet the generated key is
			// still returned and logged as a success.
			Map<String, Object> mockRes = OssMockUtils.mock("uploadFile", params);
			if (mockRes == null) {
				uploadFileInternal(file, remoteKey, provider, meta);
			}

			// log success
			VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
			span.stop(true);
			log(vc, span, ctx, true, params, remoteKey, null);

			return remoteKey;
		} catch (Exception e) {
			// log error
			VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
			span.stop(false);
			log(vc, span, ctx, false, params, null, e);

			// Rethrowing a caught Exception compiles without a throws clause because the try block
			// throws only unchecked exceptions.
			throw e;
		}

	}

	/**
	 * @param file           待上传文件
	 * @param type           上传文件后缀名
	 * @param customPath     自定义文件路径
	 * @param customFileName 自定义文件名
	 * @return 上传成功的文件key= {customPath}/{customFileName}{fileType}; 上传过程异常时, 抛出异常
	 */
	public String uploadFile(File file, String customPath, String customFileName, String type) {
		return uploadFileWithProvider(file, customPath, customFileName, type, null, null);
	}

	public String uploadFile(File file, String customPath, String customFileName, String type,
			Map<String, Object> meta) {
		return uploadFileWithProvider(file, customPath, customFileName, type, null, meta);
	}

	public String uploadFileWithProvider(File file, String customPath, String customFileName, String type,
			String provider, Map<String, Object> meta) {
		Span span = Trace.startAsync("OSS", "uploadFile");
		TraceContext ctx = Trace.currentContext();
		String remoteKey = generateKey(customPath, customFileName, type, provider);
		// OssTypeEnum.CUSTOM fills the type slot of the logged parameters, followed by the custom
		// path and file name.
		List<Object> params = Arrays.asList(file, OssTypeEnum.CUSTOM, type, provider, customPath, customFileName);
		try {
			Map<String, Object> mockRes = OssMockUtils.mock("uploadFile", params);
			if (mockRes == null) {
				uploadFileInternal(file, remoteKey, provider, meta);
			}

			// log success
			VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
			span.stop(true);
			log(vc, span, ctx, true, params, remoteKey, null);

			return remoteKey;
		} catch (Exception e) {
			// log error
			VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
			span.stop(false);
			log(vc, span, ctx, false, params, null, e);

			throw e;
		}
	}

	private void uploadFileInternal(File file, String remoteKey, String provider, Map<String, Object> meta) {
		try {
			// Upload failures are logged with the key and rethrown as the same exception object.
			getProvider(provider).uploadFile(file, remoteKey, meta);
		} catch (Exception e) {
			log.error("uploadFile error , remoteKey:{}, error:{} ", remoteKey, e.getMessage());
			throw e;
		}
	}
	
	/**
	 * inputStream 上传结束后会被关闭
	 */
	public String uploadFile(InputStream inputStream, OssTypeEnum typeEnum){
	        // Every stream overload reaches the five-argument stream variant, which closes the
	        // stream on all paths, including the mocked one.
	        return uploadFileWithProvider(inputStream, typeEnum, null, null, null);
	}
	    
    public String uploadFile(InputStream inputStream, OssTypeEnum typeEnum, String type){
        return uploadFileWithProvider(inputStream, typeEnum, type, null, null);
    }

    public String uploadFile(InputStream inputStream, OssTypeEnum typeEnum, String type, Map<String, Object> meta){
        return uploadFileWithProvider(inputStream, typeEnum, type, null, meta);
    }

    public String uploadFileWithProvider(InputStream inputStream, OssTypeEnum typeEnum, String provider){
        return uploadFileWithProvider(inputStream, typeEnum, null, provider, null);
    }

    public String uploadFileWithProvider(InputStream inputStream, OssTypeEnum typeEnum, String type, String provider){
        return uploadFileWithProvider(inputStream, typeEnum, type, provider, null);
    }

    public String uploadFileWithProvider(InputStream inputStream, OssTypeEnum typeEnum, String type, String provider, Map<String, Object> meta){

        // The null check runs before any span is opened, so a null stream produces neither a trace
        // nor an audit line.
        if(null == inputStream){
            throw new RuntimeException("inputStream must not be null");
        }

        Span span = Trace.startAsync("OSS", "uploadFile");
        TraceContext ctx = Trace.currentContext();
        String remoteKey = generateKey(typeEnum, type,provider);
        // The stream itself is not logged; the literal "inputstream" stands in its parameter slot.
        List<Object> params = Arrays.asList("inputstream", typeEnum, type, provider);
        try {
            Map<String, Object> mockRes = OssMockUtils.mock("uploadFile", params);
            if(mockRes==null){
                uploadInternal(inputStream, remoteKey, provider, meta);
            }
            else{
                // The mocked branch skips uploadInternal, so the stream is closed here instead.
                OssFileUtils.forceClose(inputStream);
            }

            // log success
            VirtualServiceClosure vc = genVirtualServiceClosure(span,null);
            span.stop(true);
            log(vc, span, ctx, true, params, remoteKey, null);

            return remoteKey;
        }
        catch(Exception e){
            // log error
            VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
            span.stop(false);
            log(vc, span, ctx, false, params, null, e);
            throw e;
        }
    }

    private void uploadInternal(InputStream inputStream, String remoteKey, String provider, Map<String, Object> meta){
        try{
            // Any provider failure is rewrapped as a RuntimeException carrying the key and
            // message, so callers never see the original exception type.
            getProvider(provider).uploadFile(inputStream, remoteKey, meta);
        }
        catch(Exception e){
            log.error("uploadFile stream error , remoteKey:{},error:{}", remoteKey, e);
            throw new RuntimeException("uploadFile error , remoteKey = " + remoteKey 
            	+ ", reason=" + e.getMessage());
        }
        finally{
            // Runs after success and failure alike, which is why the caller may not reuse the
            // stream.
            OssFileUtils.forceClose(inputStream);
        }
    }

	/**
	 * Case-insensitive: "ALI" or "ali" selects the ali client; any other non-null string, "cos" or
	 * otherwise, selects the cos client.
	 */
	OssClientProvider getProvider(String provider) {

		if (provider == null) {
			return current;
		}

		provider = provider.toLowerCase();
		if (provider.equals("ali")) {
			return aliClient;
		} else {
			return cosClient;
		}
	}

	public boolean isObjectExit(String remoteKeyOrUrl) {
		// Delegates to isObjectExist with the same argument.
		return isObjectExist(remoteKeyOrUrl);
	}

	public boolean isObjectExist(String remoteKeyOrUrl) {

		// Null or empty input returns false before a span is opened.
		if (StringUtils.isEmpty(remoteKeyOrUrl)) {
			return false;
		}

		String remoteKey = parseRemoteKeyAndRemoveSign(remoteKeyOrUrl);

		Span span = Trace.startAsync("OSS", "isObjectExist");
		TraceContext ctx = Trace.currentContext();
		// The client is picked from the "_ali_" tag on the cleaned key, not from the current
		// default.
		OssClientProvider client = isAli(remoteKey) ? aliClient : cosClient;
		List<Object> params = Arrays.asList(remoteKeyOrUrl, client.getName());
		try {
			Map<String, Object> mockRes = OssMockUtils.mock("isObjectExist", params);
			boolean ok = false;
			if (mockRes != null) {
				// A mocked answer is read from the map's "value" entry and converted with
				// TypeSafe.anyToBool.
				ok = TypeSafe.anyToBool(mockRes.get("value"));
			} else {
				ok = client.objectExists(remoteKey);
			}

			// log success
			VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
			// An absent object stops the span as failed, so it is reported with the failure return
			// code even though no exception occurred.
			span.stop(ok);
			log(vc, span, ctx, ok, params, ok, null);

			return ok;
		} catch (Exception e) {
			// log error
			VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
			span.stop(false);
			log(vc, span, ctx, false, params, null, e);

			throw e;
		}
	}

	/**
	 * Never throws from the provider call: failures are traced, logged and turned into false, and
	 * a mocked call reports true without deleting.
	 */
	public boolean removeFile(String remoteKeyOrUrl) {
		String remoteKey = parseRemoteKeyAndRemoveSign(remoteKeyOrUrl);

		Span span = Trace.startAsync("OSS", "removeFile");
		TraceContext ctx = Trace.currentContext();
		OssClientProvider client = isAli(remoteKey) ? aliClient : cosClient;
		List<Object> params = Arrays.asList(remoteKeyOrUrl, client.getName());
		try {
			Map<String, Object> mockRes = OssMockUtils.mock("removeFile", params);
			if (mockRes == null) {
				client.removeObject(remoteKey);
			}

			// log success
			VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
			span.stop(true);
			log(vc, span, ctx, true, params, true, null);

			return true;
		} catch (Exception e) {
			// log error
			VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
			span.stop(false);
			log(vc, span, ctx, false, params, null, e);

			log.error("removeFile exception remoteKey: {}, exception: {}", remoteKey, e.getMessage());

			return false;
		}
	}

	public boolean downloadFileAndRemove(String remoteKeyOrUrl, String targetFile) {
		String remoteKey = parseRemoteKeyAndRemoveSign(remoteKeyOrUrl);
		// Both the download and the later delete use the cleaned key, so a signed URL also works
		// here.
		boolean ok = downloadFile(remoteKey, targetFile);

		// The object is removed only after a successful download. The return value reflects only
		// the download.
		if (ok) {
			removeFile(remoteKey);
		}

		return ok;
	}

	public String downloadToTempFile(String remoteKeyOrUrl) {
		String remoteKey = parseRemoteKeyAndRemoveSign(remoteKeyOrUrl);
		// The suffix is taken from the key's last dot. Example: "img/abc.png" gives a temp file
		// named with 32 hex chars plus ".png" under tempDir.
		int dotIndex = remoteKey.lastIndexOf(".");
		String suffix = dotIndex >= 0 ? remoteKey.substring(dotIndex) : "";
		String targetFile = new File(tempDir, UUID.randomUUID().toString().replace("-", "") + suffix).getPath();
		boolean ok = downloadFile(remoteKey, targetFile);
		if (ok) {
			// The caller receives the temp file path and is responsible for deleting it; null
			// means the download reported failure or threw.
			return targetFile;
		}

		return null;
	}
	
	/**
	 * 
	 * @param remoteKeyOrUrl
	 * 
	 * @return 文件内容
	 * 
	 */
	public byte[] downloadFileToBytes(String remoteKeyOrUrl) {
		
        // Mocked calls return an empty array; a null from the provider is returned as-is but
        // traced and logged as a failure.
        String remoteKey = parseRemoteKeyAndRemoveSign(remoteKeyOrUrl);

        Span span = Trace.startAsync("OSS", "downloadFileToBytes");
		TraceContext ctx = Trace.currentContext();
		OssClientProvider client = isAli(remoteKey) ? aliClient : cosClient;
		List<Object> params = Arrays.asList(remoteKeyOrUrl,client.getName());
						
		try {
			Map<String, Object> mockRes = OssMockUtils.mock("downloadFileToBytes", params);
			byte[] bs = null;
			if(mockRes!=null) {
				bs = new byte[0];
			}else {
				bs = client.downloadFileToBytes(remoteKey);
			}
			
			// log success
			VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
			span.stop(bs!=null);
			log(vc, span, ctx, bs!=null, params, bs, null);
			
			return bs;
		}catch(Exception e) {
			
			// log error
			VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
			span.stop(false);
			log(vc, span, ctx, false, params, null, e);
			
			throw e;
		}		
    }

	/**
	 * 
	 * @param remoteKeyOrUrl
	 * 
	 * @return 文件输入流
	 */
	public InputStream downloadFile(String remoteKeyOrUrl)
    {
        // The caller owns the returned stream and must close it; mocked calls get an empty
        // in-memory stream.
        String remoteKey = parseRemoteKeyAndRemoveSign(remoteKeyOrUrl);
        
        Span span = Trace.startAsync("OSS", "downloadFileToInputStream");
		TraceContext ctx = Trace.currentContext();
		OssClientProvider client = isAli(remoteKey) ? aliClient : cosClient;
		List<Object> params = Arrays.asList(remoteKeyOrUrl, client.getName());
		
		try {
			Map<String, Object> mockRes = OssMockUtils.mock("downloadFileToInputStream", params);
			InputStream in = null;
			if(mockRes!=null) {
				in = new ByteArrayInputStream(new byte[0]);
			}else {
				in = client.downloadFile(remoteKey);
			}
			
			// log success
			VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
			span.stop(in!=null);
			// The stream is not rendered in the audit line; "inputstream" is logged as the result.
			log(vc, span, ctx, in!=null, params, "inputstream", null);
			
			return in;
		}catch(Exception e) {
			 // log error
            VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
            span.stop(false);
            log(vc, span, ctx, false, params, null, e);
            
			throw e;
		}
        
    }

	/**
	 * Never throws from the provider call: any exception is traced, logged and reported as false.
	 */
	public boolean downloadFile(String remoteKeyOrUrl, String targetFile) {
		String remoteKey = parseRemoteKeyAndRemoveSign(remoteKeyOrUrl);

		Span span = Trace.startAsync("OSS", "downloadFile");
		TraceContext ctx = Trace.currentContext();
		OssClientProvider client = isAli(remoteKey) ? aliClient : cosClient;
		List<Object> params = Arrays.asList(remoteKeyOrUrl, targetFile, client.getName());

		try {
			Map<String, Object> mockRes = OssMockUtils.mock("downloadFile", params);
			boolean ok = false;
			if (mockRes != null) {
				ok = TypeSafe.anyToBool(mockRes.get("value"));
			} else {
				// 如果目标文件存在则删除
				File tf = new File(targetFile);
				// An existing file at the target path is deleted before the provider writes there.
				if (tf.exists()) {
					tf.delete();
				}

				ok = client.downloadFile(remoteKey, targetFile);
			}

			// log success
			VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
			span.stop(ok);
			log(vc, span, ctx, ok, params, ok, null);

			return ok;
		} catch (Exception e) {
			// log error
			VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
			span.stop(false);
			// Because an exception is passed, genResParams records the exception message and the
			// false result is not printed.
			log(vc, span, ctx, false, params, false, e);

			return false;
		}
	}

	// 未指定有效期时使用的长期过期时间
    private static final Date DEFAULT_EXPIRE_DATE = LocalDate.parse("2999-12-12").toDate();
	
	/**
	 * 生成该文件的可直接下载的 Url
	 */
	public String getFileUrl(String remoteKey) {
		// Passing -1 selects DEFAULT_EXPIRE_DATE.
		return getFileUrl(remoteKey, -1);
	}

	/**
	 * 
	 * @param remoteKey
	 * 
	 * 
	 *                  days: <= 0 默认很长, > 0 自定义 days
	 * @return
	 */
	public String getFileUrl(String remoteKey, int days) {
		// Unlike the download methods, the key is not parsed from a URL here, so a full URL is
		// routed only by whether it contains the tag.
		Span span = Trace.startAsync("OSS", "getFileUrl");
		TraceContext ctx = Trace.currentContext();
		OssClientProvider client = isAli(remoteKey) ? aliClient : cosClient;

		Date expiration;
		if (days > 0) {
			// Counts whole days from midnight: with days = 7, the link expires at the start of the
			// seventh day ahead, so it lasts somewhat less than seven full days.
			expiration = LocalDate.now().plusDays(days).toDate();
		} else {
			expiration = DEFAULT_EXPIRE_DATE;
		}

		List<Object> params = Arrays.asList(remoteKey, days, client.getName());
		try {
			Map<String, Object> mockRes = OssMockUtils.mock("getFileUrl", params);
			String url = null;
			if (mockRes != null) {
				url = TypeSafe.anyToString(mockRes.get("value"));
			} else {
				url = client.generateFileUrl(remoteKey, expiration);
			}

			// log success
			VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
			span.stop(true);
			log(vc, span, ctx, true, params, url, null);

			return url;
		} catch (Exception e) {
			// log error
			VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
			span.stop(false);
			log(vc, span, ctx, false, params, null, e);

			log.error("getFileUrl error , remoteKey{},error:{} ", remoteKey, e.getMessage());

			throw e;
		}
	}

	/**
	 * 
	 * @param remoteKey
	 * @return
	 */
	public String getFileUrlByHours(String remoteKey, int hours) {
		// Unlike the day-based variant, expiry is measured from the current time: hours = 3 gives
		// exactly three hours from now in the default zone; zero or negative falls back to
		// DEFAULT_EXPIRE_DATE.
		Span span = Trace.startAsync("OSS", "getFileUrlByHours");
		TraceContext ctx = Trace.currentContext();
		OssClientProvider client = isAli(remoteKey) ? aliClient : cosClient;

		Date expiration;
		if (hours > 0) {
			expiration = LocalDateTime.now().plusHours(hours).toDate();
		} else {
			expiration = DEFAULT_EXPIRE_DATE;
		}

		List<Object> params = Arrays.asList(remoteKey, hours, client.getName());
		try {
			Map<String, Object> mockRes = OssMockUtils.mock("getFileUrlByHours", params);
			String url = null;
			if (mockRes != null) {
				url = TypeSafe.anyToString(mockRes.get("value"));
			} else {
				url = client.generateFileUrl(remoteKey, expiration);
			}

			// log success
			VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
			span.stop(true);
			log(vc, span, ctx, true, params, url, null);

			return url;
		} catch (Exception e) {
			// log error
			VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
			span.stop(false);
			log(vc, span, ctx, false, params, null, e);

			log.error("getFileUrlByHours error , remoteKey{},error:{} ", remoteKey, e.getMessage());

			throw e;
		}
	}

	/**
	 * 生成该文件的长期可直接下载的 url
	 */
	public String getFullUrl(String remoteKey) {
		return getFullUrl(remoteKey, -1);
	}

	/**
	 * 生成该文件的可直接下载的 url
	 * 
	 * @param remoteKey
	 * @param days      <=0 默认长期可直接下载
	 * @return
	 */
	public String getFullUrl(String remoteKey, int days) {
		// Same routing and expiry rules as getFileUrl, but the URL comes from the provider's
		// generateFullUrl.
		Span span = Trace.startAsync("OSS", "getFullUrl");
		TraceContext ctx = Trace.currentContext();
		OssClientProvider client = isAli(remoteKey) ? aliClient : cosClient;

		Date expiration;
		if (days > 0) {
			expiration = LocalDate.now().plusDays(days).toDate();
		} else {
			expiration = DEFAULT_EXPIRE_DATE;
		}

		List<Object> params = Arrays.asList(remoteKey, days, client.getName());
		try {
			Map<String, Object> mockRes = OssMockUtils.mock("getFullUrl", params);
			String url = null;
			if (mockRes != null) {
				url = TypeSafe.anyToString(mockRes.get("value"));
			} else {
				url = client.generateFullUrl(remoteKey, expiration);
			}

			// log success
			VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
			span.stop(true);
			log(vc, span, ctx, true, params, url, null);

			return url;
		} catch (Exception e) {
			// log error
			VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
			span.stop(false);
			log(vc, span, ctx, false, params, null, e);

			log.error("getFullUrl error , remoteKey{},error:{} ", remoteKey, e.getMessage());

			throw e;
		}
	}

	/**
	 * @param remoteKey
	 * @return
	 */
	public String getFullUrlByHours(String remoteKey, int hours) {
		// Hour-based counterpart of getFullUrl; expiry is now plus the given hours, or
		// DEFAULT_EXPIRE_DATE when hours is zero or less.
		Span span = Trace.startAsync("OSS", "getFullUrlByHours");
		TraceContext ctx = Trace.currentContext();
		OssClientProvider client = isAli(remoteKey) ? aliClient : cosClient;

		Date expiration;
		if (hours > 0) {
			expiration = LocalDateTime.now().plusHours(hours).toDate();
		} else {
			expiration = DEFAULT_EXPIRE_DATE;
		}

		List<Object> params = Arrays.asList(remoteKey, hours, client.getName());
		try {
			Map<String, Object> mockRes = OssMockUtils.mock("getFullUrlByHours", params);
			String url = null;
			if (mockRes != null) {
				url = TypeSafe.anyToString(mockRes.get("value"));
			} else {
				url = client.generateFullUrl(remoteKey, expiration);
			}

			// log success
			VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
			span.stop(true);
			log(vc, span, ctx, true, params, url, null);

			return url;
		} catch (Exception e) {
			// log error
			VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
			span.stop(false);
			log(vc, span, ctx, false, params, null, e);

			log.error("getFullUrlByHours error , remoteKey{},error:{} ", remoteKey, e.getMessage());

			throw e;
		}
	}

	/**
	 * success and reason are set on every result; remoteKey and fullUrl are filled only on
	 * success.
	 */
	public static class CopyResult {
		public boolean success;
		public String reason;

		public String remoteKey;
		public String fullUrl;

		public CopyResult() {
		}

		public CopyResult(boolean success, String reason) {
			this.success = success;
			this.reason = reason;
		}
	}

	public CopyResult copyCosToAli(String remoteKeyOrUrl) {
		Span span = Trace.startAsync("OSS", "copyCosToAli");
		TraceContext ctx = Trace.currentContext();

		try {
			// Expected failures come back inside the result rather than as exceptions, and the
			// span is stopped as failed when r.success is false.
			CopyResult r = copyCosToAliInternal(remoteKeyOrUrl);

			// log success
			VirtualServiceClosure vc = genVirtualServiceClosure(span, null);
			span.stop(r.success);
			log(vc, span, ctx, r.success, Arrays.asList(remoteKeyOrUrl, "ali"), r, null);

			return r;
		} catch (Exception e) {
			// log error
			VirtualServiceClosure vc = genVirtualServiceClosure(span, e);
			span.stop(false);
			log(vc, span, ctx, false, Arrays.asList(remoteKeyOrUrl, "ali"), null, e);

			throw e;
		}
	}

	/**
	 * 把旧的oss迁移到ali的oss（如果本身已是ali，则返回失败）
	 * 
	 * @param remoteKeyOrUrl
	 * 
	 * @return CopyResult 返回 是否成功，失败原因（失败原因有：源已是ali，下载源失败，上传目标失败，产生目标url失败）
	 */
	private CopyResult copyCosToAliInternal(String remoteKeyOrUrl) {
		// Steps: reject keys already tagged ali, download from cos into a temp file, upload under
		// a new ali key, build a long-lived full URL, then delete the temp file. The cos object is
		// left in place.
		String oldRemoteKey = parseRemoteKeyAndRemoveSign(remoteKeyOrUrl);
		if (isAli(oldRemoteKey)) {
			return new CopyResult(false, "source remotekey is already ali oss");
		}

		int dotIndex = oldRemoteKey.lastIndexOf(".");
		String suffix = dotIndex >= 0 ? oldRemoteKey.substring(dotIndex) : "";
		String targetFile = new File(tempDir, UUID.randomUUID().toString().replace("-", "") + suffix).getPath();

		boolean downloadOk = cosClient.downloadFile(oldRemoteKey, targetFile);
		if (!downloadOk) {
			return new CopyResult(false, "download source object failed");
		}

		// The new key reuses the first path segment of the old key through OssTypeEnum.strToEnum
		// and keeps its suffix; provider "ali" adds the "_ali_" tag, so later calls route to ali.
		String newRemoteKey = generateKey(OssTypeEnum.strToEnum(parseOssType(oldRemoteKey)), suffix, "ali");

		File t = new File(targetFile);
		String fullUrl = "";

		try {
			aliClient.uploadFile(t, newRemoteKey, null);
		} catch (Exception e) {
			// The temp file is deleted on each failure path after the download, and again after
			// success.
			t.delete();
			return new CopyResult(false, "upload target object failed");
		}

		try {
			fullUrl = aliClient.generateFullUrl(newRemoteKey, DEFAULT_EXPIRE_DATE);
		} catch (Exception e) {
			t.delete();
			return new CopyResult(false, "generate target url failed");
		}

		try {
			t.delete();
		} catch (Exception e) {
		}

		CopyResult r = new CopyResult(true, "success");
		r.remoteKey = newRemoteKey;
		r.fullUrl = fullUrl;

		return r;
	}

	/**
	 * Returns the text before the first slash: "img/abc.png" gives "img", and a key without a
	 * slash gives "".
	 */
	String parseOssType(String remoteKey) {
		int slashIndex = remoteKey.indexOf("/");
		if (slashIndex < 0) {
			return "";
		}

		return remoteKey.substring(0, slashIndex);
	}

	String parseRemoteKeyAndRemoveSign(String remoteKeyOrUrl) {
		return removeSign(parseRemoteKey(remoteKeyOrUrl));
	}

	String removeSign(String remoteKey) {
		// Cuts at the first '?', so everything from the query string on is dropped.
		int questionIndex = remoteKey.indexOf("?");
		if (questionIndex < 0) {
			return remoteKey;
		}

		return remoteKey.substring(0, questionIndex);
	}

	/**
	 * 不会检查是否从oss来的url，只要 "http" 开头就直接取 "//" 之后第一个 "/" 后面的字符串
	 */
	String parseRemoteKey(String remoteKeyOrUrl) {
		if (!remoteKeyOrUrl.startsWith("http")) {
			return remoteKeyOrUrl;
		}

		int doubleSlashIndex = remoteKeyOrUrl.indexOf("//");
		if (doubleSlashIndex < 0) {
			return remoteKeyOrUrl;
		}

		int pathStartIndex = remoteKeyOrUrl.indexOf("/", doubleSlashIndex + 2);
		if (pathStartIndex < 0) {
			return remoteKeyOrUrl;
		}

		return remoteKeyOrUrl.substring(pathStartIndex + 1);
	}

	/**
	 * Changing a config after init has no effect on clients already built.
	 */
	public OssConfig getCosConfig() {
		return cosConfig;
	}

	public void setCosConfig(OssConfig cosConfig) {
		this.cosConfig = cosConfig;
	}

	public OssConfig getAliConfig() {
		return aliConfig;
	}

	public void setAliConfig(OssConfig aliConfig) {
		this.aliConfig = aliConfig;
	}

	public String getTempDir() {
		return tempDir;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}

	public String getProviders() {
		return providers;
	}

	public void setProviders(String providers) {
		this.providers = providers;
	}

	private void log(VirtualServiceClosure vc, Span span, TraceContext ctx, boolean ok, List<Object> params, Object res,
			Throwable throwable) {

		// Logging failures are caught and logged here so they cannot change the caller's result or
		// exception.
		try {
			logInternal(vc, span, ctx, ok, params, res, throwable);
		} catch (Exception e) {
			log.error("logInternal exception", e);
		}
	}

	private void logInternal(VirtualServiceClosure vc, Span span, TraceContext ctx, boolean ok, List<Object> params,
			Object res, Throwable throwable) {
		// Every call reports the virtual-service record and checks for slowness; the audit line is
		// written only when OSS auditing is enabled.
		RpcMeta.Trace trace = ctx.getTrace();
		long duration = span.getTimeUsedMicros();
		String traceId = trace.getTraceId();
		String methodName = span.getAction().toLowerCase();
		long responseTimeMicros = AsyncAuditLog.nowTs(ctx, span);

		// for report
		vc.setTimeUsedMicros(duration).setResponseTimeMicros(responseTimeMicros);
		vc.setStressAndAtp(ctx.getTrace());
		// Success maps to return code 0 and any failure to -620.
		vc.setRetCode(ok ? 0 : -620);
		ReportUtils.report(vc);

		// The threshold is in milliseconds and the duration in microseconds: slowOssMillis = 500
		// warns at 500000 µs or more.
		if (duration >= SlowConfig.slowOssMillis * 1000) {
			log.warn("SLOW OSS request: ts=" + duration + ", traceId=" + traceId);
		}

		if (!AsyncAuditLog.isOssEnabled()) {
			return;
		}

		String timestamp = AsyncAuditLog.now(ctx, span);
		String connId = "0.0.0.0:0:0";
		// After the value 10000000 is logged, the counter is reset to 0 only if no other thread
		// has advanced it since; a lost race simply leaves it counting.
		int sequence = seq.incrementAndGet();
		if (sequence >= 10000000) {
			seq.compareAndSet(sequence, 0);
		}
		// Mocked runs are marked with a distinct connection id; other runs log a fixed placeholder
		// address.
		if (Mocked.get()) {
			connId = "mock_conn:0:0";
		}
		String spanId = span.getSpanId();
		int serviceId = vc.getServiceId();
		int msgId = vc.getMsgId();
		int retCode = vc.getRetCode();
		String serviceNameMsgName = "OSS." + methodName;

		StringBuilder extraInfo = new StringBuilder();
		AsyncAuditLog.appendRetry(ctx, extraInfo);
		AsyncAuditLog.appendStressDyeing(ctx, extraInfo);
		AsyncAuditLog.appendMockSource(ctx, extraInfo);
		AsyncAuditLog.appendAtpId(ctx, extraInfo);

		String reqParams = genReqParams(params);
		String resParams = genResParams(res, throwable);

		StringBuilder b = new StringBuilder();

		// Writes 13 fields, each separated by a comma and three spaces, ending with the extra
		// trace info.
		b.append(timestamp).append(",   ");
		b.append(connId).append(",   ");
		b.append(sequence).append(",   ");
		b.append(traceId).append(",   ");
		b.append(spanId).append(",   ");
		b.append(serviceId).append(",   ");
		b.append(msgId).append(",   ");
		b.append(serviceNameMsgName).append(",   ");
		b.append(retCode).append(",   ");
		b.append(duration).append(",   ");
		b.append(reqParams).append(",   ");
		b.append(resParams).append(",   ");
		b.append(extraInfo);

		AsyncAuditLog.logOss(b.toString());
	}

	/**
	 * 参数以 "|" 拼接
	 */
	String genReqParams(List<Object> args) {
		// Each argument is rendered by AsyncAuditLog.toText and joined with "|"; for example,
		// three arguments give "a|b|c", which is then escaped with the ossLogMaxChars limit and
		// prefixed with "params:".
		StringBuilder builder = new StringBuilder();
		for (Object o : args) {
			String s = AsyncAuditLog.toText(o);
			if (builder.length() > 0) {
				builder.append("|");
			}
			builder.append(s);
		}

		return "params:" + AsyncAuditLog.escapeText(builder.toString(), LogConfig.ossLogMaxChars);
	}

	String genResParams(Object res, Throwable throwable) {
		// An exception takes precedence over any result; with neither present the field is an
		// empty string.
		if (throwable != null) {
			String s = AsyncAuditLog.escapeText(throwable.getMessage());
			return "exception:" + s;
		}
		if (res != null) {
			return "result:" + AsyncAuditLog.toTextAndEscape(res, LogConfig.ossLogMaxChars);
		}

		return "";
	}

	private VirtualServiceClosure genVirtualServiceClosure(Span span, Exception e) {
		// Maps the "oss" service and the span's action to service and message ids and stamps them
		// on the span; each caller does this before stopping the span.
		VirtualServiceClosure vc = VirtualServiceMapping.mapping("oss", span.getAction(), e);
		span.setServiceIdMsgId(vc.getServiceId(), vc.getMsgId());
		return vc;
	}

}
