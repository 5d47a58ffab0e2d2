// Stand-in for the platform's CSV log layout: a logged list of values becomes one CSV line, after a timestamp column
// when asked; the column names make the header.
package com.torneno.common.logging;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Each value is double-quoted with inner quotes doubled and joined by commas, a null printing as
 * null; throwables never enter the line.
 */
public class CsvLayout extends Layout {
    private List<String> columnNames = List.of();
    private boolean addTimestamp;

    public void setColumnNamesList(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    public void setAddTimestamp(boolean addTimestamp) {
        this.addTimestamp = addTimestamp;
    }

    @Override
    public String format(LoggingEvent event) {
        List<Object> values = new ArrayList<>();
        if (addTimestamp) {
            values.add(Instant.ofEpochMilli(event.getTimeStamp()));
        }
        if (event.getMessage() instanceof Collection<?> messageValues) {
            values.addAll(messageValues);
        } else {
            values.add(event.getMessage());
        }
        return toLine(values);
    }

    @Override
    public String getHeader() {
        return toLine(columnNames);
    }

    private static String toLine(List<?> values) {
        return values.stream().map(value -> "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"")
                .collect(Collectors.joining(",")) + LINE_SEP;
    }

    @Override
    public boolean ignoresThrowable() {
        return true;
    }

    @Override
    public void activateOptions() {
    }
}
