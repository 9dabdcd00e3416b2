/*
 * Offers generic HTTP calls to the flow engine under five lookup names: the bean name followed by
 * .get, .post, .put, .delete or .head. service checks the name and that the request has a url or
 * path, then serviceInMono builds the call from the request's url, path, queryString, content and
 * headers and sends it through WebClientUtils, turning every outcome, errors included, into a
 * FlowRes. After each non-zero result, submitRetry may hand the request to the Retrier in a task
 * that names this bean and doRetry, which repeats the call while blocking and reports whether it
 * still failed recoverably.
 */
package com.garnovel.common.bpe.plugin;

import com.garnovel.common.bpe.FlowMap;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.ServicePlugin;
import com.garnovel.common.http.WebClientUtils;
import com.garnovel.common.retry.Retrier;
import com.garnovel.common.retry.RetryTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import krpc.common.OOMDetector;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

public class WebClientPlugin implements ServicePlugin,BeanNameAware {

	private final static Logger log = LoggerFactory.getLogger(WebClientPlugin.class);

	@Autowired
	WebClientUtils webClientUtils;
	
	@Autowired
	Retrier retrier;

	List<String> lookupNames;

	/**
	 * When true, exceptions thrown while starting a call are logged with their stack trace;
	 * otherwise only their message is logged.
	 */
	boolean printStack = false;

	/**
	 * Default prefix of lookup and queue names; Spring replaces it through setBeanName before init
	 * builds the names.
	 */
	String beanName = "webclient";
	
	/**
	 * Comma-separated result codes that are never retried, e.g. "-844,-856"; parsed once in init
	 * into unrecovableRetCodesSet, so it must be set before init runs.
	 */
	String unrecovableRetCodes;

	Set<Integer> unrecovableRetCodesSet = new HashSet<>();

	@Override
	public void setBeanName(String name) {
		this.beanName = name;
	}
	
	@PostConstruct
	public void init() {
		if(this.unrecovableRetCodes != null) {
			String [] ss = unrecovableRetCodes.split(",");
			for(String s : ss) {
				this.unrecovableRetCodesSet.add(TypeSafe.anyToInt(s));
			}
		}
		this.lookupNames = new ArrayList<>();
		this.lookupNames.add(beanName+".get");
		this.lookupNames.add(beanName+".post");
		this.lookupNames.add(beanName+".put");
		this.lookupNames.add(beanName+".delete");
		this.lookupNames.add(beanName+".head");
		log.info("bpe webclient inited");
	}

	@Override
	@PreDestroy
	public void close() {
		// nothing
	}

	@Override
	public List<String> getLookupNames() {
		return this.lookupNames;
	}

	@Override
	public CompletableFuture<FlowRes> service(String rawLookupName, FlowReq req) {
		String lookupName = rawLookupName.toLowerCase();
		// Names are compared lowercased, so "webclient.POST" matches "webclient.post".
		if (!this.lookupNames.contains(lookupName)) {
			FlowRes res = FlowRes.failed(-827);
			return CompletableFuture.completedFuture(res);
		}

		// At least one of url or path must be non-empty, or no call is made.
		if (req.ns("url").isEmpty() && req.ns("path").isEmpty()) {
			FlowRes res = FlowRes.failed(-832);
			return CompletableFuture.completedFuture(res);
		}

		CompletableFuture<FlowRes> future = new CompletableFuture<>();

		// Captured on the calling thread because the subscriber may run on another; the subscriber
		// restores this context, or clears any context when there was none, before retrying and
		// completing.
		TraceContext traceContext = Trace.currentContext();
		
		try {
			Mono<FlowRes> resFuture = serviceInMono(lookupName,req);
			resFuture.subscribe(res ->{
				if(traceContext != null) {
					Trace.restoreContext(traceContext);
				}else {
					Trace.clearContext();
				}
				submitRetry(lookupName,req,res.retCode());
				future.complete(res);
			});
		}catch(Throwable e) {
			OOMDetector.detectOomException(e);
			if(printStack) {
				log.error("exception in serviceInMono",e);
			}else {
				log.error("exception in serviceInMono message="+e.getMessage());
			}
			FlowRes res = FlowRes.failed(-820);
			submitRetry(lookupName,req,res.retCode());
			future.complete(res);
		}

		return future;
	}
	
	/**
	 * No task is queued for success (0), for a code listed as unrecoverable, or when the request
	 * has no waitSeconds. Dots are replaced in the queue name, so "webclient.post" goes to queue
	 * "webclient_post".
	 */
	void submitRetry(String lookupName,FlowReq req,int retCode) {
		if(retCode==0)
			return;
		if(!canRecover(retCode))
			return;
		int maxTimes = req.getMaxTimes();
		int [] waitSeconds = req.getWaitSeconds();
		if(waitSeconds==null)
			return;
		RetryTask task = new RetryTask(this.beanName,"doRetry",lookupName,req);
		String queueName = lookupName.replace(".", "_");
		task.setMaxTimes(maxTimes).setWaitSeconds(waitSeconds).setQueueName(queueName);
		this.retrier.submit(task);
	}
	
	boolean canRecover(int retCode) {
		if(this.unrecovableRetCodesSet.contains(retCode))
			return false;
		else
			return true;
	}
	
	/**
	 * Blocks until the call ends and returns 0 both on success and on an unrecoverable code, so
	 * only a recoverable failure comes back non-zero.
	 */
	int doRetry(String lookupName,FlowReq req) {
		FlowRes res = serviceInMono(lookupName,req).block();
		if(res.retCode()==0)
			return 0;
		if(!canRecover(res.retCode()))
			return 0;
		return res.retCode();
	}

	private Mono<FlowRes> serviceInMono(String lookupName, FlowReq req) {

		// The verb is the text after the first dot, e.g. "webclient.put" gives PUT; service has
		// already limited names to the five built in init.
		int p = lookupName.indexOf(".");
		String methodName = lookupName.substring(p + 1);
		HttpMethod method = null;
		switch (methodName) {
		case "get":
			method = HttpMethod.GET;
			break;
		case "post":
			method = HttpMethod.POST;
			break;
		case "put":
			method = HttpMethod.PUT;
			break;
		case "delete":
			method = HttpMethod.DELETE;
			break;
		case "head":
			method = HttpMethod.HEAD;
			break;
		}

		String url = req.ns("url");
		// Without a full url the address is path plus "?" plus queryString, e.g. "/a" and "x=1"
		// give "/a?x=1"; the "?" is added even when queryString is empty.
		if (url.isEmpty()) {
			String path = req.ns("path");
			String queryString = req.ns("queryString");
			url = path + "?" + queryString;
		}

		String content = req.ns("content");

		FlowMap headers0 = req.nm("headers");
		// Header values of any type are turned into strings, keeping their order.
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers0.values().forEach((k, v) -> {
			headers.put(k, String.valueOf(v));
		});

		try {

			Mono<ResponseEntity<String>> resMono = webClientUtils.invoke(method, url, headers, content);

			// onErrorResume turns any error signal into a result, so the returned Mono emits a
			// value instead of failing.
			return resMono.map(resData -> {
				FlowRes res = new FlowRes();
				int httpCode = resData.getStatusCodeValue();
				// Only 200, 201 and 204 count as success; any other status, e.g. 202, gets retCode
				// -844, while status, body and headers are still returned.
				boolean ok = httpCode == 200 || httpCode == 201 || httpCode == 204;
				if (!ok) {
					res.append("retCode", -844);
				}
				res.append("httpCode", httpCode);
				res.append("content", resData.getBody());
				res.append("headers", resData.getHeaders().toSingleValueMap());

				return res;
			}).onErrorResume(e -> genResFromError(e));

		} catch (Exception e) {
			return genResFromError(e);
		}

	}

	/**
	 * Both client-error exception types give -844 with the status, body and headers they carry;
	 * any other error gives -856 with no details.
	 */
	private Mono<FlowRes> genResFromError(Throwable e) {
		if (e instanceof HttpClientErrorException) {
			HttpClientErrorException he = (HttpClientErrorException) e;
			FlowRes res = FlowRes.failed(-844);
			res.append("httpCode", he.getRawStatusCode());
			res.append("content", he.getResponseBodyAsString());
			res.append("headers", he.getResponseHeaders().toSingleValueMap());
			return Mono.just(res);
		}
		if (e instanceof WebClientResponseException) {
			WebClientResponseException he = (WebClientResponseException) e;
			FlowRes res = FlowRes.failed(-844);
			res.append("httpCode", he.getRawStatusCode());
			res.append("content", he.getResponseBodyAsString());
			res.append("headers", he.getHeaders().toSingleValueMap());
			return Mono.just(res);
		}

		return Mono.just(FlowRes.failed(-856));
	}

	public String getUnrecovableRetCodes() {
		return unrecovableRetCodes;
	}

	public void setUnrecovableRetCodes(String unrecovableRetCodes) {
		this.unrecovableRetCodes = unrecovableRetCodes;
	}

	public boolean isPrintStack() {
		return printStack;
	}

	public void setPrintStack(boolean printStack) {
		this.printStack = printStack;
	}

}
