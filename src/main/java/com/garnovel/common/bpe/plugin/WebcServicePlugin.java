/*
 * Performs HTTP calls configured through the base class's mapping data, sending them
 * asynchronously through a WebClientUtils bean. service looks up the AnnotationData for the name.
 * serviceInPoolMono then lets the base class prepare a RestCtx, sends the request, and hands
 * status, body and headers to the base class's generateFlowRes, on success and on HTTP error
 * responses alike. Results go through the base class's submitRetry, and serviceInPool offers the
 * same call in blocking form.
 */
package com.garnovel.common.bpe.plugin;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.http.WebClientUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import krpc.common.OOMDetector;
import krpc.rpc.core.HealthStatus;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

public class WebcServicePlugin extends BaseHttpServicePlugin {

	private final static Logger log = LoggerFactory.getLogger(WebcServicePlugin.class);

	boolean printStack = false;

	WebClientUtils webClientUtils;

	public WebcServicePlugin() {
		this.beanName = "webc";
	}

	@PostConstruct
	@Override
	public void init() {
		// Without a configured template the bean named "webClientUtils" is used; it is fetched
		// from ctx before super.init runs.
		if (this.template == null || this.template.isEmpty()) {
			this.template = "webClientUtils";
		}
		webClientUtils = (WebClientUtils) ctx.getBean(this.template);
		super.init();

		log.info("bpe webc inited, name=" + this.beanName);
	}

	@PreDestroy
	@Override
	public void close() {
		// nothing
	}

	@Override
	public void dump(Map<String, Object> metrics) {
		// nothing
	}

	@Override
	public void healthCheck(List<HealthStatus> list) {
		// nothing
	}

	@Override
	public CompletableFuture<FlowRes> service(String lookupName, FlowReq req) {
		// The name is looked up exactly as given, with no lowercasing; an unknown name fails at
		// once with -827 and no retry.
		AnnotationData ad = this.mappingData.get(lookupName);
		if (ad == null) {
			FlowRes res = FlowRes.failed(-827);
			return CompletableFuture.completedFuture(res);
		}

		CompletableFuture<FlowRes> future = new CompletableFuture<>();

		// Captured here and restored in the subscriber, or cleared there when absent, because the
		// subscriber may run on another thread; this happens before retry and completion.
		TraceContext traceContext = Trace.currentContext();
		
		try {
			Mono<FlowRes> resFuture = serviceInPoolMono(lookupName,req);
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
				log.error("exception in serviceInPoolMono",e);
			}else {
				log.error("exception in serviceInPoolMono message="+e.getMessage());
			}
			FlowRes res = FlowRes.failed(-820);
			submitRetry(lookupName,req,res.retCode());
			future.complete(res);
		}

		return future;
	}
	
	@Override
	int doRetry(String lookupName, FlowReq req) {
		return super.doRetry(lookupName, req);
	}

	@Override
	FlowRes serviceInPool(String lookupName, FlowReq req) {
		// Blocking form of the same call, waiting on the Mono's single result.
		return serviceInPoolMono(lookupName,req).block();
	}

	private Mono<FlowRes> serviceInPoolMono(String lookupName, FlowReq req) {
		AnnotationData ad = this.mappingData.get(lookupName);

		RestCtx ctx = new RestCtx(ad.url);
		// A non-zero code from preparing the context becomes the result, and no request is sent.
		int prepareRetCode = prepareRestCtx(ctx, ad, req);
		if (prepareRetCode != 0) {
			return Mono.just(FlowRes.failed(prepareRetCode));
		}

		try {
			Mono<ResponseEntity<String>> resMono = webClientUtils.invoke(ctx.method, ctx.url,
					ctx.headers.toSingleValueMap(), ctx.data);
			return resMono.map(resData -> {
				ctx.httpCode = resData.getStatusCodeValue();
				ctx.httpBody = resData.getBody();
				ctx.resHeaders = resData.getHeaders();

				FlowRes res = generateFlowRes(ad, ctx);
				return res;

			}).onErrorResume(e -> genResFromError(ad, ctx, e));

		} catch (Exception e) {
			return genResFromError(ad, ctx, e);
		}

	}

	/**
	 * Client-error responses are stored in ctx and turned into a result by generateFlowRes just
	 * like a normal reply; any other error gives -856.
	 */
	private Mono<FlowRes> genResFromError(AnnotationData ad, RestCtx ctx, Throwable e) {
		if (e instanceof HttpClientErrorException) {
			HttpClientErrorException he = (HttpClientErrorException) e;
			ctx.httpCode = he.getRawStatusCode();
			ctx.httpBody = he.getResponseBodyAsString();
			ctx.resHeaders = he.getResponseHeaders();

			FlowRes res = generateFlowRes(ad, ctx);
			return Mono.just(res);

		}
		if (e instanceof WebClientResponseException) {
			WebClientResponseException he = (WebClientResponseException) e;
			ctx.httpCode = he.getRawStatusCode();
			ctx.httpBody = he.getResponseBodyAsString();
			ctx.resHeaders = he.getHeaders();

			FlowRes res = generateFlowRes(ad, ctx);
			return Mono.just(res);
		}

		return Mono.just(FlowRes.failed(-856));
	}

	public boolean isPrintStack() {
		return printStack;
	}

	public void setPrintStack(boolean printStack) {
		this.printStack = printStack;
	}

}
