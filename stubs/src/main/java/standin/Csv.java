// Stand-in engine: reads the spreadsheets of mod folders.
package standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public final class Csv {
    private Csv() {
    }

    /** One map per row, keyed by the header line; blank lines are skipped. */
    public static List<Map<String, String>> read(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return read(in);
        }
    }

    public static List<Map<String, String>> read(Reader in) throws IOException {
        CSVFormat format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true)
                .setIgnoreEmptyLines(true).setAllowMissingColumnNames(true).get();
        List<Map<String, String>> rows = new ArrayList<>();
        for (CSVRecord record : format.parse(in)) {
            Map<String, String> row = new LinkedHashMap<>();
            for (String column : record.getParser().getHeaderNames()) {
                row.put(column, record.isSet(column) ? record.get(column) : "");
            }
            rows.add(row);
        }
        return rows;
    }
}
