package xin.manong.weapon.base.log;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the maker's weapon library JSONLogger, written from its callers:
 * appends one JSON object a line to a file, holding only the chosen keys.
 */
public class JSONLogger {

    private final File file;
    private final Set<String> keys;

    public JSONLogger(String filename, Set<String> keys) {
        this.file = new File(filename);
        this.keys = keys;
        file.getAbsoluteFile().getParentFile().mkdirs();
    }

    public synchronized void commit(Map<String, Object> featureMap) {
        Map<String, Object> line = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : featureMap.entrySet()) {
            if (keys.contains(entry.getKey())) {
                line.put(entry.getKey(), entry.getValue());
            }
        }
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(JSON.toJSONString(line) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
