/*
 * Runs a small demo of the stream framework: after setup from the class annotation, each
 * command-line url becomes a record. Each record gets one shared context, is logged and is kept in
 * order. The context is logged once at the end, and each record is printed after its stream fields
 * are removed.
 */
import xin.manong.stream.framework.annotation.StreamApplication;
import xin.manong.stream.framework.common.StreamManager;
import xin.manong.stream.framework.test.StreamTest;
import xin.manong.weapon.base.common.Context;
import xin.manong.weapon.base.record.KVRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up the stream log from application.json, watches one record per url argument,
 * logs records and context to ./logs/stream.log, then prints each record's fields.
 */
@StreamApplication(name = "example")
public class ExampleApplication {

    public static void main(String[] args) {
        StreamTest.init(ExampleApplication.class);
        Context context = new Context();
        context.put("__STREAM_TRACE_ID__", "example-trace");
        context.put("__STREAM_PROCESSOR__", "example-processor");
        context.put("__STREAM_RECEIVER__", "example-receiver");
        List<KVRecord> records = new ArrayList<>();
        for (String url : args) {
            KVRecord record = new KVRecord();
            record.put("url", url);
            StreamManager.keepWatchRecord(record, context);
            StreamManager.commitLog(record);
            records.add(record);
        }
        StreamManager.commitLog(context);
        for (KVRecord record : records) {
            // Per StreamManagerTest, this leaves only the url and the history array, so each
            // printed map holds those two fields.
            StreamManager.removeStreamHistory(record);
            System.out.println(record.getFieldMap());
        }
    }
}
