/*
 * Runs one-time test setup: parse the application class, run stream preprocessing, then register
 * listeners; double-checked locking on a volatile flag lets one caller do it.
 */
package xin.manong.stream.framework.test;

import xin.manong.stream.framework.prepare.PreprocessManager;
import xin.manong.stream.framework.prepare.PreprocessParser;
import xin.manong.weapon.aliyun.secret.ListenerScanner;

public class StreamTest {

    private static volatile boolean initialized = false;

    /**
     * 初始化
     */
    public static void init(Class<?> appClass) {
        if (initialized) {
            return;
        }
        synchronized (StreamTest.class) {
            if (initialized) {
                return;
            }
            // 解析应用类
            PreprocessParser.parse(appClass);
            // Stream预处理
            PreprocessManager.preprocess();
            ListenerScanner.scanRegister();
            // Set only after all steps succeed, so an exception lets a later call retry.
            initialized = true;
        }
    }
}
