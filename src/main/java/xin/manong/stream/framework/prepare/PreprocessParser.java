/*
 * Reads the StreamApplication annotation of an app class into static, package-visible fields that
 * PreprocessManager reads later; each parse overwrites them.
 */
package xin.manong.stream.framework.prepare;

import xin.manong.stream.framework.annotation.StreamApplication;

/**
 * 应用类解析器
 *
 * 读取应用类的StreamApplication注解, 保留应用名和配置文件供预处理使用
 */
public class PreprocessParser {

    static String appName;
    static String configFile;

    /**
     * 解析应用类
     * @param appClass 应用类
     */
    public static void parse(Class<?> appClass) {
        StreamApplication application = appClass.getAnnotation(StreamApplication.class);
        // Throws before assigning, so a refused class keeps the values of the last successful
        // parse.
        if (application == null) {
            throw new IllegalArgumentException(String.format("%s is not annotated with @%s",
                    appClass.getName(), StreamApplication.class.getSimpleName()));
        }
        appName = application.name();
        configFile = application.configFile();
    }
}
