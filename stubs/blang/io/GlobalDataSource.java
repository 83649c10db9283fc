// Replacement of the outside modelling runtime that the models import (see README).
package blang.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rows of a CSV file with a header row, each a map from column name to value. */
public record GlobalDataSource(List<Map<String, String>> rows) {
  public static GlobalDataSource read(Path file) throws IOException {
    List<String> lines = Files.readAllLines(file).stream().filter(line -> !line.isBlank()).toList();
    String[] header = lines.get(0).split(",");
    List<Map<String, String>> rows = new ArrayList<>();
    for (String line : lines.subList(1, lines.size())) {
      String[] cells = line.split(",");
      Map<String, String> row = new HashMap<>();
      for (int i = 0; i < header.length; i++) row.put(header[i].trim(), cells[i].trim());
      rows.add(row);
    }
    return new GlobalDataSource(rows);
  }
}
