/*
 * Turns hook executions into log records and sends them to a message queue off the calling thread.
 * Each createLogInfo overload gathers arguments, results or a stack trace into a map. It then
 * passes the map to one of three private builders, which serialize it to JSON as logStr and fill a
 * WeaHookLogInfo with log type, hook type, path, class, method, order and timestamps. Every
 * createLogInfo returns null when hookLogEnable is false or when any exception occurs, so callers
 * must handle null records. saveLog and batchSaveLogs hand records to a thread pool, where
 * sendMQMessage gzips and Base64-encodes logStr, shrinking it until the whole record fits a size
 * limit, and decode reverses that encoding.
 */
package com.zalmevel.loom.context.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.json.JSONUtil;

import com.zalmevel.common.async.bean.AsyncBean;
import com.zalmevel.common.async.producer.client.AsyncClient;
import com.zalmevel.common.threadPool.ThreadPoolUtil;
import com.zalmevel.common.threadPool.entity.LocalRunnable;
import com.zalmevel.loom.api.annotation.Proxy;
import com.zalmevel.loom.context.common.util.PathUtil;
import com.zalmevel.loom.context.constance.LoomConstant;
import com.zalmevel.loom.context.domain.WeaHookLogInfo;
import com.zalmevel.loom.context.domain.WeaHookRequest;
import com.zalmevel.loom.context.domain.WeaHookResponse;
import com.zalmevel.loom.context.register.AbstractRegHookEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose client and flag are filled by field injection, so only a container-created
 * instance can build or send logs.
 */
@Component
public class LoomHookLogUtil {
	private static final Logger log = LoggerFactory.getLogger(LoomHookLogUtil.class);

	/**
	 * Used only by sendMQMessage to publish encoded records.
	 */
	@Autowired
	private AsyncClient asyncClient;

	/**
	 * Defaults to true; when false every createLogInfo returns null and both save methods return
	 * without scheduling work, though direct calls to sendMQMessage still send.
	 */
	@Value("${weaver.loom.hooklog.enable:true}")
	private boolean hookLogEnable;

	/**
	 * 创建Before日志对象（保存但不操作方法实体时）
	 *
	 * @param hookPath
	 * @param serviceName
	 * @param method
	 * @param params
	 * @param resultParams
	 * @param skipMethod
	 * @param timestamp
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	public WeaHookLogInfo createLogInfo(String hookPath, String serviceName, Method method, Object[] params, Object[] resultParams, boolean skipMethod, Timestamp timestamp, int order) {
		// Before-phase success record: both params and resultParams are filtered against the
		// method's parameter list, so each array must have at least as many entries as the method
		// has parameters; a shorter or null array throws inside the try and the call returns null.
		try {
			if (!hookLogEnable) {
				return null;
			}
			Map<String, Object> map = new HashMap<>();
			Parameter[] parameters = method.getParameters();
			// 过滤掉代理入参
			Object[] args = getLoomParams(parameters, params);
			// Result arguments are filtered with the same parameter list, so their positions line
			// up with the method's non-proxy parameters.
			Object[] returnArgs = getLoomParams(parameters, resultParams);
			map.put("params", transObjArgs2Str(args));
			map.put("skipMethod", skipMethod);
			map.put("resultParams", transObjArgs2Str(returnArgs));
			// The map keys params, skipMethod and resultParams become the top-level fields of the
			// logStr JSON.
			return getLoomExecLogInfo(hookPath, serviceName, timestamp, order, method, map, LoomConstant.SUCCESS, LoomConstant.LOOM_BEFORE);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 创建Before日志对象（发生异常时）
	 * <p>
	 * <p>
	 *
	 * @param hookPath
	 * @param serviceName
	 * @param method
	 * @param params
	 * @param skipMethod
	 * @param timestamp
	 * @param e
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	public WeaHookLogInfo createLogInfo(String hookPath, String serviceName, Method method, Object[] params, boolean skipMethod, Timestamp timestamp, int order, Exception e) {
		try {
			if (!hookLogEnable) {
				return null;
			}
			Map<String, Object> map = new HashMap<>();
			Parameter[] parameters = method.getParameters();
			// 过滤掉代理入参
			Object[] args = getLoomParams(parameters, params);
			map.put("params", transObjArgs2Str(args));
			map.put("skipMethod", skipMethod);
			// The full stack trace takes the place of resultParams, stored under the key
			// Exception.
			map.put("Exception", getExceptionStackStr(e));
			return getLoomExecLogInfo(hookPath, serviceName, timestamp, order, method, map, LoomConstant.ERROR, LoomConstant.LOOM_BEFORE);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 创建After日志对象（保存但不操作方法实体时）
	 *
	 * @param hookPath
	 * @param serviceName
	 * @param method
	 * @param params
	 * @param resultParams
	 * @param timestamp
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	public WeaHookLogInfo createLogInfo(String hookPath, String serviceName, Method method, Object[] params, Object[] resultParams, Timestamp timestamp, int order) {
		try {
			if (!hookLogEnable) {
				return null;
			}
			Map<String, Object> map = new HashMap<>();
			Parameter[] parameters = method.getParameters();
			// 过滤掉代理入参
			Object[] args = getLoomParams(parameters, params);
			Object[] returnArgs = getLoomParams(parameters, resultParams);
			map.put("params", transObjArgs2Str(args));
			map.put("resultParams", transObjArgs2Str(returnArgs));
			// After-phase records carry no skipMethod key, which is the only map difference from
			// the before-phase success record.
			return getLoomExecLogInfo(hookPath, serviceName, timestamp, order, method, map, LoomConstant.SUCCESS, LoomConstant.LOOM_AFTER);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 创建After日志对象（发生异常时）
	 *
	 * @param hookPath
	 * @param serviceName
	 * @param method
	 * @param params
	 * @param timestamp
	 * @param e
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	public WeaHookLogInfo createLogInfo(String hookPath, String serviceName, Method method, Object[] params, Timestamp timestamp, int order, Exception e) {
		try {
			if (!hookLogEnable) {
				return null;
			}
			Map<String, Object> map = new HashMap<>();
			Parameter[] parameters = method.getParameters();
			// 过滤掉代理入参
			Object[] args = getLoomParams(parameters, params);
			map.put("params", transObjArgs2Str(args));
			map.put("Exception", getExceptionStackStr(e));
			return getLoomExecLogInfo(hookPath, serviceName, timestamp, order, method, map, LoomConstant.ERROR, LoomConstant.LOOM_AFTER);
		} catch (Exception ex) {
			return null;
		}
	}

	private Object[] getLoomParams(Parameter[] parameters, Object[] args) {
		List<Object> argList = new ArrayList<>();
		for (int i = 0; i < parameters.length; i++) {
			if (!parameters[i].isAnnotationPresent(Proxy.class)) {
				argList.add(args[i]);
			}
		}
		return argList.toArray();
	}

	/**
	 * 处理旧式事件事件执行结果的方法
	 *
	 * @param moduleName
	 * @param eventName
	 * @param serviceName
	 * @param regHookEvent
	 * @param argsArr
	 * @param result
	 * @param timestamp
	 * @param isSync
	 * @param order
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	public WeaHookLogInfo createLogInfo(String moduleName, String eventName, String serviceName, AbstractRegHookEvent regHookEvent, Object[] argsArr, Object result, Timestamp timestamp, String isSync, int order) {
		try {
			if (!hookLogEnable) {
				return null;
			}
			Map<String, Object> map = new HashMap<>();
			map.put("argsArr", transObjArgs2Str(argsArr));
			// The result is serialized directly as one JSON value rather than through
			// transObjArgs2Str, so it is not wrapped in a string array.
			map.put("result", JSONUtil.toJsonStr(result));
			WeaHookLogInfo logInfo = getOldRegHookExecLogInfo(moduleName, eventName, serviceName, regHookEvent, isSync, timestamp, map, LoomConstant.SUCCESS);
			// getOldRegHookExecLogInfo never sets orderNum, so it is applied here; the old-style
			// overloads without an order parameter leave it unset.
			logInfo.setOrderNum(order);
			return logInfo;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 记录抛出异常的旧式事件
	 *
	 * @param moduleName
	 * @param eventName
	 * @param serviceName
	 * @param regHookEvent
	 * @param argsArr
	 * @param timestamp
	 * @param isSync
	 * @param e
	 * @param order
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	public WeaHookLogInfo createLogInfo(String moduleName, String eventName, String serviceName, AbstractRegHookEvent regHookEvent, Object[] argsArr, Timestamp timestamp, String isSync, Exception e, int order) {
		try {
			if (!hookLogEnable) {
				return null;
			}
			Map<String, Object> map = new HashMap<>();
			map.put("argsArr", transObjArgs2Str(argsArr));
			map.put("Exception", getExceptionStackStr(e));
			WeaHookLogInfo logInfo = getOldRegHookExecLogInfo(moduleName, eventName, serviceName, regHookEvent, isSync, timestamp, map, LoomConstant.ERROR);
			logInfo.setOrderNum(order);
			return logInfo;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 创建旧式事件类的执行日志
	 *
	 * @param moduleName
	 * @param eventName
	 * @param serviceName
	 * @param regHookEvent
	 * @param argsArr
	 * @param result
	 * @param isSync
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */

	public WeaHookLogInfo createLogInfo(String moduleName, String eventName, String serviceName, AbstractRegHookEvent regHookEvent, Object[] argsArr, Object result, String isSync) {
		try {
			if (!hookLogEnable) {
				return null;
			}
			// The time is taken when the record is built, so create and update time mark logging
			// time rather than when the event started.
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			Map<String, Object> map = new HashMap<>();
			map.put("argsArr", transObjArgs2Str(argsArr));
			map.put("result", JSONUtil.toJsonStr(result));
			return getOldRegHookExecLogInfo(moduleName, eventName, serviceName, regHookEvent, isSync, timestamp, map, LoomConstant.SUCCESS);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 创建旧式事件执行异常时的日志
	 *
	 * @param moduleName
	 * @param eventName
	 * @param serviceName
	 * @param regHookEvent
	 * @param argsArr
	 * @param isSync
	 * @param e
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	public WeaHookLogInfo createLogInfo(String moduleName, String eventName, String serviceName, AbstractRegHookEvent regHookEvent, Object[] argsArr, String isSync, Exception e) {
		try {
			if (!hookLogEnable) {
				return null;
			}
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			Map<String, Object> map = new HashMap<>();
			map.put("argsArr", transObjArgs2Str(argsArr));
			map.put("Exception", getExceptionStackStr(e));
			return getOldRegHookExecLogInfo(moduleName, eventName, serviceName, regHookEvent, isSync, timestamp, map, LoomConstant.ERROR);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 创建新式事件执行成功时的日志对象
	 *
	 * @param hookCode
	 * @param secClass
	 * @param secMethod
	 * @param request
	 * @param response
	 * @param timestamp
	 * @param syncStr
	 * @param order
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	public WeaHookLogInfo createLogInfo(String hookCode, String secClass, String secMethod, WeaHookRequest request, WeaHookResponse response, Timestamp timestamp, String syncStr, int order) {
		try {
			if (!hookLogEnable) {
				return null;
			}
			Map<String, Object> map = new HashMap<>();
			map.put("code", hookCode);
			map.put("request", request);
			map.put("response", response);
			// The service name comes from the request's app info, so a null request or app info
			// throws and the method returns null.
			return getWeaHookRegExecLogInfo(hookCode, request.getAppInfo().getAppName(), secClass, secMethod, timestamp, syncStr, order, LoomConstant.SUCCESS, map);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 创建新式事件执行异常时的日志对象
	 *
	 * @param hookCode
	 * @param secClass
	 * @param secMethod
	 * @param request
	 * @param response
	 * @param timestamp
	 * @param e
	 * @param syncStr
	 * @param order
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	public WeaHookLogInfo createLogInfo(String hookCode, String secClass, String secMethod, WeaHookRequest request, WeaHookResponse response, Timestamp timestamp, Exception e, String syncStr, int order) {
		try {
			if (!hookLogEnable) {
				return null;
			}
			Map<String, Object> map = new HashMap<>();
			map.put("code", hookCode);
			map.put("request", request);
			map.put("response", response);
			// The request and response objects stay whole in the map and are serialized together
			// with the stack trace by the builder.
			map.put("Exception", getExceptionStackStr(e));
			return getWeaHookRegExecLogInfo(hookCode, request.getAppInfo().getAppName(), secClass, secMethod, timestamp, syncStr, order, LoomConstant.ERROR, map);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 根据基础数据对象创建WeaHookLogInfo
	 *
	 * @param hookPath
	 * @param serviceName
	 * @param timestamp
	 * @param order
	 * @param method
	 * @param map
	 * @param resultType
	 * @param hookType
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	private WeaHookLogInfo getLoomExecLogInfo(String hookPath, String serviceName, Timestamp timestamp, int order, Method method, Map<String, Object> map, String resultType, String hookType) {
		// Class and method names come from the reflected Method, so for an inherited method the
		// declaring superclass is recorded, not the runtime class.
		String className = method.getDeclaringClass().getName();
		String methodName = method.getName();
		// Serialized here, before the size check in encode, so logStr is plain JSON until the
		// record is sent.
		String logStr = JSONUtil.toJsonStr(map);
		return WeaHookLogInfo.builder()
				.logType("LOOM")
				.hookType(hookType)
				.hookPath(PathUtil.formatRegexPath(hookPath))
				.secClazz(className)
				.secMethod(methodName)
				.orderNum(order)
				.createTime(timestamp)
				.updateTime(timestamp)
				.serviceName(serviceName)
				.logStr(logStr)
				.execResult(resultType)
				.isSync("1")
				.build();
	}

	/**
	 * 获取旧式事件对象
	 *
	 * @param moduleName
	 * @param eventName
	 * @param serviceName
	 * @param regHookEvent
	 * @param isSync
	 * @param timestamp
	 * @param map
	 * @param resultType
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	private WeaHookLogInfo getOldRegHookExecLogInfo(String moduleName, String eventName, String serviceName, AbstractRegHookEvent regHookEvent, String isSync, Timestamp timestamp, Map<String, Object> map, String resultType) {
		// The path joins module and event with an underscore, e.g. module "order" and event
		// "create" give "order_create"; the method is always recorded as handle.
		String hookPath = moduleName + "_" + eventName;
		String secClass = regHookEvent.getClass().getName();
		String logStr = JSONUtil.toJsonStr(map);
		return WeaHookLogInfo.builder()
				.logType("REG_HOOK")
				.hookType(LoomConstant.OLD_REG_HOOK)
				.createTime(timestamp)
				.updateTime(timestamp)
				.serviceName(serviceName)
				.secClazz(secClass)
				.secMethod("handle")
				.hookPath(hookPath)
				.isSync(isSync)
				.logStr(logStr)
				.execResult(resultType)
				.build();
	}

	/**
	 * 新式事件类执行结果获取
	 *
	 * @param hookCode
	 * @param serviceName
	 * @param secClass
	 * @param secMethod
	 * @param timestamp
	 * @param syncStr
	 * @param order
	 * @param resultType
	 * @param map
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	private WeaHookLogInfo getWeaHookRegExecLogInfo(String hookCode, String serviceName, String secClass, String secMethod, Timestamp timestamp, String syncStr, int order, String resultType, Map<String, Object> map) {
		// The comparison is exact and case-sensitive: "sync" gives "1" and anything else,
		// including "SYNC", gives "0"; a null syncStr throws, and the calling overload returns
		// null.
		String isSync = syncStr.equals("sync") ? "1" : "0";
		String logStr = JSONUtil.toJsonStr(map);
		return WeaHookLogInfo.builder()
				.logType("REG_HOOK")
				.hookType(LoomConstant.WEA_REG_HOOK)
				.hookPath(hookCode)
				.createTime(timestamp)
				.updateTime(timestamp)
				.orderNum(order)
				.isSync(isSync)
				.secClazz(secClass)
				.secMethod(secMethod)
				.logStr(logStr)
				.serviceName(serviceName)
				.execResult(resultType)
				.build();
	}

	/**
	 * 多条日志信息同时发送
	 * <p>
	 * <p>
	 *
	 * @param logInfos
	 * @return void
	 */
	public void batchSaveLogs(List<WeaHookLogInfo> logInfos) {
		try {
			if (!hookLogEnable) {
				return;
			}
			// 复制一份非空日志后清空原列表,异步任务只使用副本
			List<WeaHookLogInfo> cloneLogInfos = logInfos.stream().filter(Objects::nonNull).collect(Collectors.toList());
			// Clearing needs a mutable list: an unmodifiable list throws here, the error is logged
			// and no record from the batch is sent.
			logInfos.clear();
			LocalRunnable runnable = new LocalRunnable() {
				@Override
				public void execute() throws Exception {
					for (WeaHookLogInfo logInfo : cloneLogInfos) {
						if (logInfo != null) {
							sendMQMessage(logInfo);
						}
					}
				}
			};
			// Sending runs on a pool thread, so errors there never reach this catch; a failing
			// send stops the loop and the remaining records of the copy are not sent.
			ThreadPoolUtil.execute(runnable);
		} catch (Exception e) {
			log.error("LoomHookLogUtil batchSaveLogs Error", e);
		}
	}

	/**
	 * 单条日志信息发送
	 * <p>
	 * <p>
	 *
	 * @param logInfo
	 * @return void
	 */
	public void saveLog(WeaHookLogInfo logInfo) {
		// Null records are dropped before the flag is read, so a null from a failed createLogInfo
		// can be passed straight in.
		if (logInfo == null) {
			return;
		}
		try {
			if (!hookLogEnable) {
				return;
			}
			// The record is captured by reference and encode later replaces its logStr with
			// compressed text on the pool thread, so callers should not reuse it after saving.
			LocalRunnable runnable = new LocalRunnable() {
				@Override
				public void execute() throws Exception {
					sendMQMessage(logInfo);
				}
			};
			ThreadPoolUtil.execute(runnable);
		} catch (Exception e) {
			log.error("LoomHookLogUtil saveLog Error", e);
		}
	}

	/**
	 * 发送MQ
	 * <p>
	 * <p>
	 *
	 * @param logInfo
	 * @return void
	 */
	public void sendMQMessage(WeaHookLogInfo logInfo) {
		// Expects logStr to still be plain text: encode compresses it in place, so sending the
		// same object twice compresses it twice.
		AsyncBean<WeaHookLogInfo> asyncBean = new AsyncBean<>();
		// The queue name is the two constants joined by an underscore.
		asyncBean.setQueue(LoomConstant.ECODE_QUEUE_NAME + "_" + LoomConstant.HOOK_LOG_QUEUE);
		asyncBean.setMessage(encode(logInfo));
		asyncClient.send(asyncBean);
	}

	/**
	 * printStackTrace writes the whole trace, including causes, into the in-memory writer; if that
	 * throws, only the message is returned. A null exception throws out of the catch as well, so
	 * the calling overload returns null.
	 */
	private String getExceptionStackStr(Exception exception) {
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			exception.printStackTrace(pw);
		} catch (Exception e) {
			return exception.getMessage();
		}
		return sw.toString();
	}

	/**
	 * Each argument becomes its own JSON string, falling back to toString() when serialization
	 * fails or yields null, empty or "{}" (an object with no visible properties). The strings are
	 * then wrapped in a JSON array, so an argument serialized as {"a":1} appears as ["{\"a\":1}"].
	 */
	private String transObjArgs2Str(Object[] args) {
		try {
			List<Object> strList = new ArrayList<>();
			for (Object arg : args) {
				String toStr = null;
				try {
					toStr = JSONUtil.toJsonStr(arg);
				} catch (Exception ignored) {
				}
				if (toStr == null || toStr.isEmpty() || toStr.equals("{}")) {
					toStr = arg.toString();
				}
				strList.add(toStr);
			}
			return JSONUtil.toJsonStr(strList);
		} catch (Exception e) {
			return JSONUtil.toJsonStr(args);
		}
	}

	/**
	 * 压缩日志内容
	 * <p>
	 * <p>
	 *
	 * @param logInfo
	 * @return com.zalmevel.loom.context.domain.WeaHookLogInfo
	 */
	private WeaHookLogInfo encode(WeaHookLogInfo logInfo) {
		// 将logStr压缩塞回logInfo中,并循环检测其长度是否符合要求
		String logStr = logInfo.getLogStr();
		// The plain logStr was saved above, so each retry trims the uncompressed text and
		// recompresses it, never the already encoded string.
		encodeLogStr(logInfo);
		String jsonString = JSONUtil.toJsonStr(logInfo);
		// The limit is measured in UTF-8 bytes of the whole serialized record, so the other fields
		// also count toward it.
		int length = jsonString.getBytes(StandardCharsets.UTF_8).length;
		// 如果日志编码后仍超出最大长度,则截去1.5m后重新压缩,直到满足要求
		while (length > LoomConstant.logStrMaxLength) {
			// Each round removes oneAndHalfMBLength characters from the end of the plain text,
			// then re-encodes and re-measures until the record fits.
			logStr = logStr.substring(0, logStr.length() - LoomConstant.oneAndHalfMBLength);
			logInfo.setLogStr(logStr);
			encodeLogStr(logInfo);
			jsonString = JSONUtil.toJsonStr(logInfo);
			length = jsonString.getBytes(StandardCharsets.UTF_8).length;
		}
		return logInfo;
	}

	/**
	 * Inverse of encodeLogStr: Base64-decodes, gunzips as UTF-8 and writes the text back into the
	 * same object, so it expects a logStr produced by encode.
	 */
	public WeaHookLogInfo decode(WeaHookLogInfo logInfo) {
		String logStr = logInfo.getLogStr();
		byte[] decode = Base64.decode(logStr);
		// 解压缩
		logStr = ZipUtil.unGzip(decode, "UTF-8");
		logInfo.setLogStr(logStr);
		return logInfo;
	}

	/**
	 * Gzips the UTF-8 text and Base64-encodes it so the compressed bytes fit in a string field,
	 * replacing logStr in place.
	 */
	private void encodeLogStr(WeaHookLogInfo logInfo) {
		String logStr = logInfo.getLogStr();
		byte[] gzip = ZipUtil.gzip(logStr, "UTF-8");
		String encode = Base64.encode(gzip);
		logInfo.setLogStr(encode);
	}

}
