/*
 * Tests StreamTest.init and the config reading behind it with annotated nested classes. init must
 * refuse an unannotated class, and after that send a logged record to the configured file. A
 * missing config file or classpath resource must fail with its path in the message.
 */
package xin.manong.stream.framework.test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.Assert;
import org.junit.Test;
import xin.manong.stream.framework.annotation.StreamApplication;
import xin.manong.stream.framework.common.StreamManager;
import xin.manong.stream.framework.prepare.PreprocessManager;
import xin.manong.stream.framework.prepare.PreprocessParser;
import xin.manong.weapon.base.record.KVRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class StreamTestTest {

    /**
     * Uses the annotation's default config file, which the test relies on to log url to
     * target/test-logs/init.log.
     */
    @StreamApplication(name = "test")
    static class App {
    }

    @StreamApplication(name = "missing", configFile = "target/no-such-config.json")
    static class FileMissingApp {
    }

    @StreamApplication(name = "missing", configFile = "classpath:no-such-config.json")
    static class ResourceMissingApp {
    }

    @Test
    public void testInit() throws Exception {
        File file = new File("target/test-logs/init.log");
        // The logger appends, so the file is deleted first to make this run's line the only one.
        file.delete();
        // A refused class leaves the application not set up.
        assertRefused(() -> StreamTest.init(Object.class), Object.class.getName());
        StreamTest.init(App.class);
        KVRecord record = new KVRecord();
        record.put("url", "https://a.example/1");
        record.put("title", "not logged");
        StreamManager.commitLog(record);
        List<String> lines = Files.readAllLines(file.toPath());
        Assert.assertEquals(1, lines.size());
        JSONObject line = JSON.parseObject(lines.get(0));
        Assert.assertEquals("https://a.example/1", line.getString("url"));
        Assert.assertEquals(record.getId(), line.getString("__STREAM_RECORD_ID__"));
        // Title is not logged, as only configured keys are kept.
        Assert.assertFalse(line.containsKey("title"));
    }

    @Test
    public void testConfigFileMissing() {
        PreprocessParser.parse(FileMissingApp.class);
        // The two apps reach the two branches of readConfig: a file path and a classpath resource.
        assertRefused(PreprocessManager::preprocess, "target/no-such-config.json");
        PreprocessParser.parse(ResourceMissingApp.class);
        assertRefused(PreprocessManager::preprocess, "classpath:no-such-config.json");
    }

    /**
     * Passes only when run throws a RuntimeException whose message contains name. Assert.fail
     * throws an AssertionError, which is not caught here and so fails the test.
     */
    private static void assertRefused(Runnable runnable, String name) {
        try {
            runnable.run();
            Assert.fail("not refused: " + name);
        } catch (RuntimeException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().contains(name));
        }
    }
}
