/*
 * Tests StreamManager's logging and watch-history rules through a temporary log file and small
 * records and contexts. One test checks that commitLog writes nothing before a logger exists, and
 * after that one filtered JSON line per call. The other checks how keepWatchRecord merges contexts
 * into a record's history and what removeStreamHistory leaves.
 */
package xin.manong.stream.framework.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import xin.manong.weapon.base.common.Context;
import xin.manong.weapon.base.record.KVRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public class StreamManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fills the three stream keys the tests expect keepWatchRecord to copy into a record.
     */
    private static Context context(String traceId, String processor, String receiver) {
        Context context = new Context();
        context.put("__STREAM_TRACE_ID__", traceId);
        context.put("__STREAM_PROCESSOR__", processor);
        context.put("__STREAM_RECEIVER__", receiver);
        return context;
    }

    @Test
    public void testCommitLog() throws Exception {
        KVRecord record = new KVRecord();
        record.put("url", "https://a.example/1");
        record.put("title", "not logged");
        record.put("__STREAM_TRACE_ID__", "trace");
        Context context = context("trace", "processor", "receiver");
        context.put("url", "https://a.example/2");
        // Before any logger is built both are no-ops.
        StreamManager.commitLog(record);
        StreamManager.commitLog(context);
        File file = new File(folder.getRoot(), "logs/stream.log");
        StreamManager.buildStreamLogger(file.getPath(), Collections.singletonList("url"));
        StreamManager.commitLog(record);
        StreamManager.commitLog(context);
        List<String> lines = Files.readAllLines(file.toPath());
        Assert.assertEquals(2, lines.size());
        JSONObject recordLine = JSON.parseObject(lines.get(0));
        // Only url is a configured key, yet the line holds four fields. They are url plus the
        // trace id, record id and record type, which commitLog adds for records, while title is
        // dropped.
        Assert.assertEquals(4, recordLine.size());
        Assert.assertEquals("https://a.example/1", recordLine.getString("url"));
        Assert.assertEquals("trace", recordLine.getString("__STREAM_TRACE_ID__"));
        Assert.assertEquals(record.getId(), recordLine.getString("__STREAM_RECORD_ID__"));
        Assert.assertEquals(record.getRecordType().name(), recordLine.getString("__STREAM_RECORD_TYPE__"));
        // The record id goes into the logged line only, not into the record itself.
        Assert.assertFalse(record.has("__STREAM_RECORD_ID__"));
        JSONObject contextLine = JSON.parseObject(lines.get(1));
        Assert.assertEquals("https://a.example/2", contextLine.getString("url"));
        Assert.assertEquals("receiver", contextLine.getString("__STREAM_RECEIVER__"));
        // For a context the receiver is logged but the processor is not.
        Assert.assertFalse(contextLine.containsKey("__STREAM_PROCESSOR__"));
    }

    @Test
    public void testKeepWatchRecord() {
        KVRecord record = new KVRecord();
        record.put("url", "https://a.example/1");
        Context first = context("trace1", "processor1", "receiver1");
        StreamManager.keepWatchRecord(record, first);
        // Passing the same context twice adds one history entry, so three calls give two entries.
        StreamManager.keepWatchRecord(record, first);
        StreamManager.keepWatchRecord(record, context("trace2", "processor2", "receiver2"));
        Assert.assertEquals("trace2", record.get("__STREAM_TRACE_ID__"));
        Assert.assertEquals("processor2", record.get("__STREAM_BIRTH_PROCESSOR__"));
        // Trace id and birth processor follow the newest context, while the receiver stays from
        // the first.
        Assert.assertEquals("receiver1", record.get("__STREAM_RECEIVER__"));
        JSONArray history = (JSONArray) record.get("__STREAM_HISTORY__");
        Assert.assertEquals(2, history.size());
        Assert.assertEquals("receiver1", history.getJSONObject(0).getString("__STREAM_RECEIVER__"));
        Assert.assertEquals("trace2", history.getJSONObject(1).getString("__STREAM_TRACE_ID__"));

        // History stored as JSON text is read back and appended to.
        KVRecord copy = new KVRecord();
        copy.put("__STREAM_HISTORY__", history.toJSONString());
        StreamManager.keepWatchRecord(copy, context("trace3", "processor3", "receiver3"));
        // Two entries read back from the text plus one new entry give three.
        Assert.assertEquals(3, ((JSONArray) copy.get("__STREAM_HISTORY__")).size());

        StreamManager.removeStreamHistory(record);
        // Removal leaves only url and the history array; the other stream fields are gone.
        Assert.assertEquals(2, record.getFieldMap().size());
        Assert.assertEquals("https://a.example/1", record.get("url"));
        // The history is the same array instance, not a copy.
        Assert.assertSame(history, record.get("__STREAM_HISTORY__"));
    }
}
