/*
 * Sends HTTP requests for flow steps on a bounded worker pool, finding each lookup name's settings
 * in mappingData. service fails unknown names at once. Otherwise it queues the call, failing it
 * instead when the pool rejects it, the wait reaches 90% of the request timeout, or it throws, and
 * passes each result to submitRetry. serviceInPool builds the request with prepareRestCtx and
 * sends it with the plain or HTTPS RestTemplate according to the URL scheme. It then hands the
 * status, body and headers to generateFlowRes, including those of 4xx errors.
 */
package com.garnovel.common.bpe.plugin;

import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import krpc.common.AlwaysCallerRunsPolicy;
import krpc.common.NamedThreadFactory;
import krpc.common.OOMDetector;
import krpc.rpc.util.TypeSafe;
import krpc.trace.Trace;
import krpc.trace.TraceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class RestServicePlugin extends BaseHttpServicePlugin {
  private static final Logger log = LoggerFactory.getLogger(RestServicePlugin.class);
  /**
   * Bean name of the RestTemplate used for https URLs; null or empty falls back to
   * "httpsRestTemplate".
   */
  String httpsTemplate;
  RestTemplate restTemplate;
  RestTemplate httpsRestTemplate;

  /**
   * When true, exceptions are logged with full stack traces; otherwise only their message is
   * logged.
   */
  boolean printStack = false;
  public RestServicePlugin() {
    beanName = "rest";
  }

  @PostConstruct
  @Override
  public void init() {
    int processors = Runtime.getRuntime().availableProcessors();
    // Eight threads per processor by default, e.g. 4 processors give 32 core threads.
    if (threads <= 0) {
      threads = processors * 8;
    }
    if (maxThreads < threads) {
      maxThreads = threads;
    }
    threadFactory = new NamedThreadFactory("bpe_rest_pool_" + beanName);
    pool = new ThreadPoolExecutor(threads, maxThreads, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize),
        threadFactory, AlwaysCallerRunsPolicy.instance);
    pool.prestartAllCoreThreads();
    
    if (template == null || template.isEmpty())
      template = "restTemplate";
    // Both the plain and the HTTPS template beans must exist, or init fails.
    restTemplate = (RestTemplate)ctx.getBean(template);
    
    if (httpsTemplate == null  || httpsTemplate.isEmpty())
      httpsTemplate = "httpsRestTemplate";
    httpsRestTemplate = (RestTemplate)ctx.getBean(httpsTemplate);
    
    // Runs only after the pool and both templates are set up.
    super.init(); 
    
    log.info("bpe rest inited, name="+beanName);
  }

  @PreDestroy
  @Override
  public void close() {
    if (pool != null) {
      pool.shutdown();
      boolean ok;
      try {
        ok = pool.awaitTermination(5, TimeUnit.SECONDS);
      } catch (Exception e) {
        ok = false;
      }

      log.info("rest pool stopped, stop result={}", ok);
    }
  }
  
  
  @Override
  public CompletableFuture<FlowRes> service(String lookupName, FlowReq req) {
    // An unknown name completes at once with -827, without touching the pool or submitting a
    // retry.
    AnnotationData ad = mappingData.get(lookupName);
    if (ad == null) {
      FlowRes res = FlowRes.failed(-827);
      return CompletableFuture.completedFuture(res);
    }
    
    CompletableFuture<FlowRes> future = new CompletableFuture<FlowRes>();
    TraceContext traceContext = Trace.currentContext();
    long t1 = System.nanoTime() / 1000;
    long callerThreadId = Thread.currentThread().getId();
    pool.execute(new Runnable() {
      @Override
      public void run() {
        // Running on the caller thread means the task was rejected:
        // the queue is full or the pool is shutting down
        long threadId = Thread.currentThread().getId();
        // Same rejection check as the caller-runs policy implies: -823 is counted while the pool
        // runs, and -622 is returned after shutdown.
        if (threadId == callerThreadId) {
          int retCode;
          if(!pool.isShutdown()) {
            queueFullErrorCount.incrementAndGet();
            retCode = -823;
          } else {
            retCode = -622;
          }
          
          FlowRes res = FlowRes.failed(retCode);
          submitRetry(lookupName, req, res.retCode());
          future.complete(res);
          return;
        }

        long ts = System.nanoTime() / 1000 - t1;
        lastWaitMicros = ts;

        if (traceContext != null) {
          Trace.restoreContext(traceContext);
          Trace.appendSpan("RESTQ", "WAIT", t1, "SUCCESS", ts);
        } else {
          Trace.clearContext();
        }

        // A timeout of 2000 ms gives a limit of 1,800,000 µs of queue wait before -828.
        if (ts >= req.getTimeout() * 9L / 10L * 1000L) {
          FlowRes res = FlowRes.failed(-828);
          submitRetry(lookupName, req, res.retCode());
          future.complete(res);
          return;
        }

        try {
          FlowRes res = serviceInPool(lookupName, req);
          submitRetry(lookupName, req, res.retCode());
          future.complete(res);

        } catch (Throwable e) {
          OOMDetector.detectOomException(e);
          if (printStack) 
            log.error("exception in serviceInPool", e);
          else 
            log.error("exception in serviceInPool message="+e.getMessage());
          
          FlowRes res = FlowRes.failed(-820);
          submitRetry(lookupName, req, res.retCode());
          future.complete(res);
        }
      }
    });// end of pool.execute(new Runnable)
    
    return future;
  }

  @Override
  int doRetry(String lookupName, FlowReq req) {
    return super.doRetry(lookupName, req);
  }
  
  @Override
  FlowRes serviceInPool(String lookupName, FlowReq req) {
    // service already confirmed this entry exists before queuing.
    AnnotationData ad = mappingData.get(lookupName);

    RestCtx ctx = new RestCtx(ad.url);
    // A nonzero code from preparation is returned without sending anything.
    int prepareRetCode = prepareRestCtx(ctx, ad, req);
    if(prepareRetCode !=0 ) {
      return FlowRes.failed(prepareRetCode);
    }
    
    HttpEntity<String> reqEntity = new HttpEntity<String>(ctx.data, ctx.headers);

    try {
      ResponseEntity<String> resData;
      if( !ctx.url.startsWith("https://")) {
        resData = restTemplate.exchange(ctx.url, ctx.method, reqEntity, String.class);
      }else {
        resData = httpsRestTemplate.exchange(ctx.url, ctx.method, reqEntity, String.class);
      }
      
      ctx.httpCode = resData.getStatusCodeValue();
      ctx.httpBody = resData.getBody();
      ctx.resHeaders = resData.getHeaders();
      FlowRes res = generateFlowRes(ad,ctx);
      return res;
      
    } catch (Exception e) {
      // RestTemplate's default error handler throws this for 4xx responses; the status, body and
      // headers still reach generateFlowRes as a normal reply.
      if (e instanceof HttpClientErrorException) {
        HttpClientErrorException he = (HttpClientErrorException) e;
        ctx.httpCode = he.getRawStatusCode();
        ctx.httpBody = he.getResponseBodyAsString();
        ctx.resHeaders = he.getResponseHeaders();
        FlowRes res = generateFlowRes(ad,ctx);
        return res;
      } else if (e instanceof java.lang.IllegalArgumentException) {
        IllegalArgumentException he = (java.lang.IllegalArgumentException) e;
        String message = he.getMessage();
        // Covers a status with no matching constant: "No matching constant for [599]" is cut
        // between the last brackets to give httpCode 599.
        if (message != null && message.contains("No matching constant")) {
          int p1 = message.lastIndexOf("[");
          int p2 = message.lastIndexOf("]");
          if (p1 >= 0 && p2 > p1) {
            ctx.httpCode = TypeSafe.anyToInt(message.substring(p1 + 1 , p2));
            ctx.httpBody = message;
            FlowRes res = generateFlowRes(ad,ctx);
            return res;
          }
        }
        
        if (printStack) 
          log.error("exception in serviceInPool", e);
        else 
          log.error("exception in serviceInPool message="+e.getMessage());
        
        // An IllegalArgumentException without a parseable status ends here.
        return FlowRes.failed(-845);
      }

      if (printStack) 
        log.error("exception in serviceInPool", e);
      else 
        log.error("exception in serviceInPool message="+e.getMessage());
      
      // Any other exception, such as an I/O failure, is logged and returned as -845.
      return FlowRes.failed(-845);
    }

  }

  
  ////////////////////////////// properties setter/getter //////////////////////////////
  public boolean isPrintStack() {
    return printStack;
  }
  public void setPrintStack(boolean printStack) {
    this.printStack = printStack;
  }

  
}
