/*
 * Turns the JSON config named by PreprocessParser into the stream logger, so
 * PreprocessParser.parse must run before preprocess. readConfig opens the path as a classpath
 * resource or a file and parses it. preprocess takes its logger object and passes the filename and
 * key list to StreamManager.buildStreamLogger.
 */
package xin.manong.stream.framework.prepare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import xin.manong.stream.framework.common.StreamManager;

/**
 * Stream预处理管理器
 *
 * 读取解析得到的配置文件, 构建stream日志
 */
public class PreprocessManager {

    private static final String CLASSPATH_PREFIX = "classpath:";

    /**
     * Stream预处理
     */
    public static void preprocess() {
        JSONObject config = readConfig(PreprocessParser.configFile);
        JSONObject loggerConfig = config.getJSONObject("logger");
        // Without a logger config no stream logger is built, so commitLog stays a no-op.
        if (loggerConfig == null) {
            return;
        }
        // A missing keys array becomes an empty list rather than null.
        JSONArray keys = loggerConfig.getJSONArray("keys");
        StreamManager.buildStreamLogger(loggerConfig.getString("filename"),
                keys == null ? new ArrayList<>() : keys.toJavaList(String.class));
    }

    /**
     * 读取配置: classpath:前缀为类路径资源, 否则为文件路径
     * @param configFile 配置文件
     * @return 配置
     */
    private static JSONObject readConfig(String configFile) {
        // For example classpath:app.json loads resource app.json; a null resource is allowed in
        // try-with-resources and just not closed, so the check below can report it.
        try (InputStream input = configFile.startsWith(CLASSPATH_PREFIX) ?
                PreprocessManager.class.getClassLoader().getResourceAsStream(
                        configFile.substring(CLASSPATH_PREFIX.length())) :
                new FileInputStream(configFile)) {
            if (input == null) {
                throw new IOException("config file is not found: " + configFile);
            }
            return JSON.parseObject(input, JSONObject.class);
        } catch (IOException e) {
            // A missing file raises FileNotFoundException from FileInputStream and also lands
            // here, so both cases surface unchecked with the path in the message.
            throw new UncheckedIOException("config file is not read: " + configFile, e);
        }
    }
}
