/*
 * Rewrites JSON objects so that each Long value becomes its decimal string, with one method for
 * hutool trees and one for fastjson trees. Both walk the keys of the input and build a new object,
 * leaving the input unchanged. They recurse into nested objects and into objects held directly in
 * arrays; any other value, including an array inside an array, is copied as it is.
 */
package com.zalmevel.loom.context.util;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoomJsonUtil {
	private static final Logger log = LoggerFactory.getLogger(LoomJsonUtil.class);

	/**
	 * 将长整型转换为字符串（递归处理嵌套对象及数组中的对象）
	 *
	 * @param jsonObject
	 * @return cn.hutool.json.JSONObject
	 */

	public static JSONObject huToolLong2String(JSONObject jsonObject) {
		Iterator<String> keys = jsonObject.keySet().iterator();
		// A new object is filled instead of changing the input, so the caller's tree keeps its
		// Long values.
		JSONObject newJsonObject = new JSONObject();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = jsonObject.get(key);
			try {
				if (value instanceof Long) {
					// For example {"id":123L} becomes {"id":"123"}; only Long is converted, so
					// Integer values stay numbers.
					newJsonObject.set(key, String.valueOf(value));
					continue;
				}

				if (value instanceof JSONObject) {
					newJsonObject.set(key, huToolLong2String((JSONObject) value));
					continue;
				}

				if (value instanceof JSONArray) {
					JSONArray newJsonArray = new JSONArray();
					// Within an array only Long elements and object elements are converted; nested
					// arrays and all other elements are appended unchanged, keeping their
					// positions.
					for (int i = 0; i < ((JSONArray) value).size(); i++) {
						Object arrayValue = ((JSONArray) value).get(i);
						if (arrayValue instanceof Long) {
							newJsonArray.put(String.valueOf(arrayValue));
						} else if (arrayValue instanceof JSONObject) {
							newJsonArray.put(huToolLong2String((JSONObject) arrayValue));
						} else {
							newJsonArray.put(arrayValue);
						}
					}
					newJsonObject.set(key, newJsonArray);
					continue;
				}

				newJsonObject.set(key, value);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				// If a conversion fails, the error is logged and the original value is copied, so
				// no key is lost from the result.
				newJsonObject.set(key, value);
			}
		}
		return newJsonObject;
	}

	/**
	 * Same rules as huToolLong2String applied to fastjson types, using put and add instead of set
	 * and put.
	 */
	public static com.alibaba.fastjson.JSONObject fastJsonLongToString(com.alibaba.fastjson.JSONObject jsonObject) {
		Iterator<String> keys = jsonObject.keySet().iterator();
		com.alibaba.fastjson.JSONObject newJsonObject = new com.alibaba.fastjson.JSONObject();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = jsonObject.get(key);
			try {
				if (value instanceof Long) {
					newJsonObject.put(key, String.valueOf(value));
					continue;
				}

				if (value instanceof com.alibaba.fastjson.JSONObject) {
					newJsonObject.put(key, fastJsonLongToString((com.alibaba.fastjson.JSONObject) value));
					continue;
				}

				if (value instanceof com.alibaba.fastjson.JSONArray) {
					com.alibaba.fastjson.JSONArray newJsonArray = new com.alibaba.fastjson.JSONArray();
					for (int i = 0; i < ((com.alibaba.fastjson.JSONArray) value).size(); i++) {
						Object arrayValue = ((com.alibaba.fastjson.JSONArray) value).get(i);
						if (arrayValue instanceof Long) {
							newJsonArray.add(String.valueOf(arrayValue));
						} else if (arrayValue instanceof com.alibaba.fastjson.JSONObject) {
							newJsonArray.add(fastJsonLongToString((com.alibaba.fastjson.JSONObject) arrayValue));
						} else {
							newJsonArray.add(arrayValue);
						}
					}
					newJsonObject.put(key, newJsonArray);
					continue;
				}

				newJsonObject.put(key, value);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				newJsonObject.put(key, value);
			}
		}
		return newJsonObject;
	}
}
