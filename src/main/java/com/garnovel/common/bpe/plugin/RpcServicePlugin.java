/*
 * Exposes every RPC message known to the running krpc application as a named lookup target for the
 * flow engine. init builds msgInfos once from the app's clients and servers, mapping a lowercase
 * "service.message" name to the service id, message id and callable that serves it.
 * getLookupNames, adjustReqTimeout and service then only read that map. service converts the
 * request's data map into the protobuf request class, copies per-call options from the FlowReq
 * into ClientContext, calls asynchronously and turns the reply message back into a map.
 */
package com.garnovel.common.bpe.plugin;

import com.google.protobuf.Message;
import com.garnovel.common.bpe.FlowReq;
import com.garnovel.common.bpe.FlowRes;
import com.garnovel.common.bpe.ServicePlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import krpc.rpc.bootstrap.RpcAppInitBean;
import krpc.rpc.bootstrap.spring.SpringBootstrap;
import krpc.rpc.core.ClientContext;
import krpc.rpc.core.ReflectionUtils;
import krpc.rpc.core.RpcCallable;
import krpc.rpc.core.ServiceMetas;
import krpc.rpc.core.proto.RpcMeta;
import krpc.rpc.impl.RpcClient;
import krpc.rpc.impl.RpcServer;
import krpc.rpc.util.MapToMessage;
import krpc.rpc.util.MessageToMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RpcServicePlugin implements ServicePlugin {

	private final static Logger log = LoggerFactory.getLogger(RpcServicePlugin.class);

	@Autowired
	RpcAppInitBean rpcAppInitBean;

	ServiceMetas serviceMetas;

	@Override
	public boolean supportTimeout() {
		return true;
	}

	/**
	 * Resolved target of one lookup name: the ids passed to callAsync and getTimeout, and the
	 * client or server that carries the call.
	 */
	static class LookUpInfo {
		int serviceId;
		int msgId;
		RpcCallable client;
	}

	/**
	 * Filled only in init and read afterwards; its keys are lowercased.
	 */
	HashMap<String, LookUpInfo> msgInfos = new HashMap<>();

	@PostConstruct
	public void init() {
		serviceMetas = SpringBootstrap.instance.getRpcApp().getServiceMetas();
		List<Integer> allServiceIds = serviceMetas.getServiceIds();
		// A null id list is replaced by an empty one, so the cluster check below simply never
		// matches.
		if (allServiceIds == null) {
			allServiceIds = new ArrayList<>();
		}

		// 客户端方法
		HashMap<String, RpcClient> clients = SpringBootstrap.instance.getRpcApp().getClients();
		for (RpcClient client : clients.values()) {
			HashSet<Integer> serviceIds = client.getReferers();
			for (int serviceId : serviceIds) {
				String serviceName = serviceMetas.getServiceName(serviceId);
				Map<Integer, String> msgNames = serviceMetas.getMsgNames(serviceId);
				for (Map.Entry<Integer, String> entry : msgNames.entrySet()) {
					LookUpInfo info = new LookUpInfo();
					info.client = client;
					info.serviceId = serviceId;
					info.msgId = entry.getKey();
					String msgName = entry.getValue();
					// Example: service "UserService" with message "GetUser" gives
					// "userservice.getuser"; if that service id appears in
					// serviceMetas.getServiceIds() the key becomes "cluster.userservice.getuser".
					String key = (serviceName + "." + msgName).toLowerCase();
					if (allServiceIds.contains(info.serviceId)) {
						key = "cluster." + key;
					}
					msgInfos.put(key, info);
				}
			}
		}

		// 服务端访问自己的通道
		HashMap<String, RpcServer> servers = SpringBootstrap.instance.getRpcApp().getServers();
		// Server entries use the unprefixed key and are added after the client loop, so on an
		// equal key a server entry replaces the client one.
		for (RpcServer server : servers.values()) {
			HashSet<Integer> serviceIds = server.getReferers();
			for (int serviceId : serviceIds) {
				String serviceName = serviceMetas.getServiceName(serviceId);
				Map<Integer, String> msgNames = serviceMetas.getMsgNames(serviceId);
				for (Map.Entry<Integer, String> entry : msgNames.entrySet()) {
					LookUpInfo info = new LookUpInfo();
					info.client = server;
					info.serviceId = serviceId;
					info.msgId = entry.getKey();
					String msgName = entry.getValue();
					String key = (serviceName + "." + msgName).toLowerCase();
					msgInfos.put(key, info);
				}
			}
		}
		
		log.info("bpe rpc inited");
	}

	@PreDestroy
    @Override
	public void close() {
		// nothing
	}

	@Override
	public List<String> getLookupNames() {
		// Returns a fresh list of the map's keys, so callers can change it without touching
		// msgInfos.
		List<String> list = new ArrayList<>();
		for (String name : msgInfos.keySet()) {
			list.add(name);
		}
		return list;
	}

	@Override
	public void adjustReqTimeout(String lookupName, FlowReq req) {
		// A timeout already changed on the request wins; otherwise a positive per-message timeout
		// from the callable replaces it, and zero or less leaves the request as it is.
		if (req.isTimeoutChanged()) {
			return;
		}

		LookUpInfo info = msgInfos.get(lookupName);
		if (info == null) {
			return;
		}

		int timeout = info.client.getTimeout(info.serviceId, info.msgId);
		if (timeout > 0) {
			req.setTimeout(timeout);
		}
	}

	@Override
	public CompletableFuture<FlowRes> service(String lookupName, FlowReq req) {
		// Lowercased to match the keys built in init, so "UserService.GetUser" finds
		// "userservice.getuser".
		lookupName = lookupName.toLowerCase();
		LookUpInfo info = msgInfos.get(lookupName);
		if (info == null) {
			log.error("lookupName not found, lookupName=" + lookupName);
			return CompletableFuture.completedFuture(FlowRes.failed(-827));
		}

		// Both a missing name and a missing request class end in a completed failed result with
		// -827 rather than an exceptional future.
		final Class<?> reqCls = serviceMetas.findReqClass(info.serviceId, info.msgId);
		if (reqCls == null) {
			log.error("message cls not found for serviceId=" + info.serviceId + ",msgId=" + info.msgId);
			return CompletableFuture.completedFuture(FlowRes.failed(-827));
		}

		final Message.Builder reqBuilder = ReflectionUtils.generateBuilder(reqCls);

		// The request's whole data map is mapped onto the builder's fields.
		final Message reqMessage = MapToMessage.toMessage(reqBuilder, req.data().values());

		// Each option below reaches ClientContext only when the request carries it, and all of
		// them are set before callAsync, the call they apply to.
		int timeout = req.getTimeout();
		if (timeout > 0) {
			ClientContext.setTimeout(timeout);
		}

		String connId = req.getConnId();
		if (connId != null) {
			ClientContext.setConnId(connId);
		}

		int maxTimes = req.getMaxTimes();
		int[] waitSeconds = req.getWaitSeconds();
		// maxTimes is only passed on together with a non-null waitSeconds.
		if (waitSeconds != null) {
			ClientContext.setRetrier(maxTimes, waitSeconds);
		}

		String dyeing = req.getDyeing();
		if (dyeing != null) {
			ClientContext.setDyeing(dyeing);
		}

		String stressDyeing = req.getStressDyeing();
		if (stressDyeing != null) {
			ClientContext.setStressDyeing(stressDyeing);
		}

		String mockSource = req.getMockSource();
		if (mockSource != null) {
			ClientContext.setMockSource(mockSource);
		}

		String clientId = req.getClientId();
		if (clientId != null) {
			ClientContext.setClientId(clientId);
		}

		FlowReq.Biz biz = req.getBiz();
		if (biz != null) {
			ClientContext.setBiz(RpcMeta.Biz.newBuilder().setProductId(biz.getProductId()).setAppId(biz.getAppId())
					.setPlatform(biz.getPlatform()).setChannelCode(biz.getChannelCode()).setCityCode(biz.getCityCode())
					.build());
		}

		CompletableFuture<Message> future = info.client.callAsync(info.serviceId, info.msgId, reqMessage);

		// Runs only when the call succeeds; an exceptional completion skips this step and fails
		// the returned future.
		return future.thenCompose(m -> {
			Map<String, Object> resMap = MessageToMap.toMap(m);
			FlowRes flowRes = new FlowRes(resMap);
			return CompletableFuture.completedFuture(flowRes);
		});
	}

}
