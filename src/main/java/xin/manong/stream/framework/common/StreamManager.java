/*
 * Keeps one shared static JSON logger and stamps stream bookkeeping fields onto key-value records.
 * buildStreamLogger must run first; until then both commitLog overloads skip writing without
 * error. keepWatchRecord copies the trace id, processor and receiver from the context onto a
 * record, appends one history entry, and remembers the record in a set kept in the context, so a
 * repeat call for the same record does nothing. removeStreamHistory strips every field prefixed
 * "__STREAM_" except the history array.
 */
package xin.manong.stream.framework.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xin.manong.weapon.base.common.Context;
import xin.manong.weapon.base.log.JSONLogger;
import xin.manong.weapon.base.record.KVRecord;

/**
 * 数据流管理器
 *
 * 维护stream日志配置和数据流历史记录等信息
 */
public class StreamManager {
    private static final Logger logger = LoggerFactory.getLogger(StreamManager.class);

    private static final String STREAM_LOGGER_FILE = "./logs/stream.log";

    /**
     * Filled once at class load and merged into every logger's key set, so these fields are
     * included whatever keys the caller lists.
     */
    private static final Set<String> BASE_LOGGER_KEYS = buildBaseLoggerKeys();

    /**
     * Null until buildStreamLogger runs; each later call replaces the logger rather than adding to
     * it.
     */
    private static JSONLogger streamLogger;

    /**
     * 构建Stream日志打印器
     * @param filename 日志文件名, 默认: ./logs/stream.log
     * @param loggerKeys 需要打印的日志字段, 部分字段已经默认打印, 见BASE_LOGGER_KEYS
     */
    public static void buildStreamLogger(String filename, List<String> loggerKeys) {
        // Copies the caller's list so adding the base keys leaves it unchanged; keys that are also
        // base keys collapse into one entry.
        Set<String> keySet = new HashSet<>(loggerKeys);
        keySet.addAll(BASE_LOGGER_KEYS);
        filename = StringUtils.isEmpty(filename) ? STREAM_LOGGER_FILE : filename;
        streamLogger = new JSONLogger(filename, keySet);
    }

    /**
     * 打印记录日志
     * @param kvRecord key-value记录
     */
    public static void commitLog(KVRecord kvRecord) {
        // Works on a copy so the record id and type are logged without being written into the
        // record itself.
        Map<String, Object> featureMap = new HashMap<>(kvRecord.getFieldMap());
        featureMap.put("__STREAM_RECORD_ID__", kvRecord.getId());
        featureMap.put("__STREAM_RECORD_TYPE__", kvRecord.getRecordType().name());
        if (streamLogger != null) {
            streamLogger.commit(featureMap);
        }
    }

    /**
     * 打印上下文日志
     * @param context 上下文
     */
    public static void commitLog(final Context context) {
        if (streamLogger != null) {
            streamLogger.commit(context.getFeatureMap());
        }
    }

    /**
     * 保持对某条记录的监控
     * @param kvRecord 待监控的key-value记录
     * @param context 上下文
     */
    public static void keepWatchRecord(KVRecord kvRecord, Context context) {
        // The watch set is created here on first use and stored into the context only at the end;
        // an existing set is updated in place.
        Set<KVRecord> watchRecords = context.contains("__STREAM_KEEP_WATCH__") ?
                (Set<KVRecord>) context.get("__STREAM_KEEP_WATCH__") : new HashSet<KVRecord>();
        // Membership uses the record's own equality, and leaving early keeps a second history
        // entry from being appended within the same context.
        if (watchRecords.contains(kvRecord)) {
            return;
        }
        // 沿用之前的调用链日志
        String traceId = (String) context.get("__STREAM_TRACE_ID__");
        // 沿用上游流的流经节点
        String processor = (String) context.get("__STREAM_PROCESSOR__");
        String receiver = (String) context.get("__STREAM_RECEIVER__");
        if (!StringUtils.isEmpty(traceId)) {
            kvRecord.put("__STREAM_TRACE_ID__", traceId);
        }
        if (!StringUtils.isEmpty(processor)) {
            kvRecord.put("__STREAM_BIRTH_PROCESSOR__", processor);
        }
        // Fills the receiver only when the record has none, so the first receiver that carried it
        // is kept.
        if (!StringUtils.isEmpty(receiver) && !kvRecord.has("__STREAM_RECEIVER__")) {
            // 上游的receiver是初始receiver
            kvRecord.put("__STREAM_RECEIVER__", receiver);
        }
        // Must follow the puts above, because the history entry reads the trace id and birth
        // processor back from the record.
        appendStreamHistory(kvRecord, context);
        watchRecords.add(kvRecord);
        if (!context.contains("__STREAM_KEEP_WATCH__")) {
            context.put("__STREAM_KEEP_WATCH__", watchRecords);
        }
    }

    /**
     * 清除历史
     * @param kvRecord 待清除历史的kv记录
     */
    public static void removeStreamHistory(KVRecord kvRecord) {
        if (kvRecord == null || kvRecord.isEmpty()) {
            return;
        }
        // 删除数据流追加的字段
        Iterator<Map.Entry<String, Object>> iterator = kvRecord.getFieldMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            // 保留历史流经节点
            if (key.equals("__STREAM_HISTORY__")) {
                continue;
            }
            // Example: "__STREAM_TRACE_ID__" and "__STREAM_RECEIVER__" are removed, while
            // "__STREAM_HISTORY__" and a user field "title" remain.
            if (key.startsWith("__STREAM_")) {
                iterator.remove();
            }
        }
    }

    /**
     * 追加历史信息
     * @param kvRecord 待追加历史的kv记录
     * @param context 上下文
     */
    private static void appendStreamHistory(KVRecord kvRecord, Context context) {
        // The receiver comes from the context, so each entry names the receiver of the current
        // hop.
        String receiver = (String) context.get("__STREAM_RECEIVER__");
        if (StringUtils.isEmpty(receiver)) {
            logger.warn("Receiver name is not found from context");
            return;
        }
        String traceId = kvRecord.has("__STREAM_TRACE_ID__") ?
                (String) kvRecord.get("__STREAM_TRACE_ID__") : null;
        String birthProcessor = kvRecord.has("__STREAM_BIRTH_PROCESSOR__") ?
                (String) kvRecord.get("__STREAM_BIRTH_PROCESSOR__") : null;
        // At least one of the two fields is required; with neither, no entry is added.
        if (StringUtils.isEmpty(traceId) && StringUtils.isEmpty(birthProcessor)) {
            logger.warn("Missing fields:{} and {}",
                    "__STREAM_TRACE_ID__", "__STREAM_BIRTH_PROCESSOR__");
            return;
        }
        // Example: receiver "r1", trace id "t9" and no birth processor give
        // {"__STREAM_RECEIVER__":"r1","__STREAM_TRACE_ID__":"t9"}.
        JSONObject history = new JSONObject();
        history.put("__STREAM_RECEIVER__", receiver);
        if (!StringUtils.isEmpty(traceId)) {
            history.put("__STREAM_TRACE_ID__", traceId);
        }
        if (!StringUtils.isEmpty(birthProcessor)) {
            history.put("__STREAM_BIRTH_PROCESSOR__", birthProcessor);
        }
        JSONArray streamHistory = getStreamHistory(kvRecord);
        // 追加到数据流历史中
        streamHistory.add(history);
        // Written back because history stored as text is parsed into a new array; afterwards the
        // field holds a JSONArray.
        kvRecord.put("__STREAM_HISTORY__", streamHistory);
    }

    /**
     * 获取历史处理信息
     * @param kvRecord 待获取历史的kv记录
     * @return 历史处理信息
     */
    private static JSONArray getStreamHistory(KVRecord kvRecord) {
        // 首先获取历史
        try {
            // A record without history starts from an empty array.
            Object object = kvRecord.has("__STREAM_HISTORY__") ?
                    kvRecord.get("__STREAM_HISTORY__") : new JSONArray();
            // History kept as JSON text is parsed into an array.
            if (object instanceof String) {
                object = JSON.parseArray((String) object);
            }
            if (!(object instanceof JSONArray)) {
                throw new Exception(String.format("Invalid type:%s for %s",
                        object.getClass().getName(), "__STREAM_HISTORY__"));
            }
            return (JSONArray)object;
        } catch (Exception e) {
            // Any failure, such as malformed text or a wrong type, yields an empty array, so the
            // old history is then replaced by the single new entry.
            logger.warn(e.getMessage(), e);
            return new JSONArray();
        }
    }

    /**
     * 构建基础日志字段
     * @return 基础日志字段集合
     */
    private static Set<String> buildBaseLoggerKeys() {
        Set<String> baseLoggerKeys = new HashSet<String>();
        baseLoggerKeys.add("__STREAM_DEBUG_MESSAGE__");
        baseLoggerKeys.add("__STREAM_EXCEPTION_PROCESSOR__");
        baseLoggerKeys.add("__STREAM_EXCEPTION_STACK__");
        baseLoggerKeys.add("__STREAM_PROCESS_TIME__");
        baseLoggerKeys.add("__STREAM_RECEIVER__");
        baseLoggerKeys.add("__STREAM_PROCESS_TRACE__");
        baseLoggerKeys.add("__STREAM_PROCESSOR_TIME__");
        baseLoggerKeys.add("__STREAM_START_PROCESS_TIME__");
        baseLoggerKeys.add("__STREAM_EXCEPTION_RECEIVER__");
        baseLoggerKeys.add("__STREAM_HISTORY__");
        baseLoggerKeys.add("__STREAM_BIRTH_PROCESSOR__");
        baseLoggerKeys.add("__STREAM_RECORD_TYPE__");
        baseLoggerKeys.add("__STREAM_RECORD_ID__");

        baseLoggerKeys.add("__STREAM_TRACE_ID__");
        baseLoggerKeys.add("__STREAM_MESSAGE_ID__");

        baseLoggerKeys.add("__STREAM_MESSAGE_KEY__");
        baseLoggerKeys.add("__STREAM_MESSAGE_TOPIC__");
        baseLoggerKeys.add("__STREAM_MESSAGE_TAG__");
        baseLoggerKeys.add("__STREAM_MESSAGE_PARTITION__");
        baseLoggerKeys.add("__STREAM_MESSAGE_OFFSET__");
        baseLoggerKeys.add("__STREAM_MESSAGE_TIMESTAMP__");
        return baseLoggerKeys;
    }
}
