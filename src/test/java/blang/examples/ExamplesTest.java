/*
 * Runs the Texting and rockets Simple mains end to end on small data files written to a temporary
 * folder, captures the CSV each prints on standard output, and averages every variable over the
 * later scans. The tests then check those averages against what the data were built to show, and
 * one test checks the error that comes out when no data is given.
 */
package blang.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import blang.examples.rockets.Simple;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs each model's main on a small data file and checks what its samples say. */
public class ExamplesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private String file(String contents) throws IOException {
    File file = folder.newFile();
    Files.writeString(file.toPath(), contents);
    return file.getPath();
  }

  /** Each variable's mean over the samples printed after the first 200 scans of 1000. */
  private static Map<String, Double> posteriorMeans(Consumer<String[]> main, String... arguments) {
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard output is swapped so that the runner's printing can be captured, and the finally
    // block restores it even when main throws, so later tests print normally.
    System.setOut(new PrintStream(printed));
    try {
      main.accept(arguments);
    } finally {
      System.setOut(stdout);
    }
    String[] lines = printed.toString().split("\n");
    assertEquals("sample,variable,value", lines[0]);
    Map<String, Double> means = new HashMap<>();
    for (int i = 1; i < lines.length; i++) {
      String[] row = lines[i].split(",");
      // Dividing each value by 800 before summing gives the mean, because scans 200 to 999 are 800
      // samples of each variable; this holds only while the runner does exactly 1000 scans. For
      // example, a chain value of 1 in every kept scan adds up to 800/800 = 1.
      if (Integer.parseInt(row[0]) >= 200) means.merge(row[1], Double.parseDouble(row[2]) / 800, Double::sum);
    }
    return means;
  }

  @Test
  public void textingFindsBothRatesAndTheDayTheyChange() throws IOException {
    StringBuilder counts = new StringBuilder();
    // Days 0 to 19 get counts cycling 1, 2, 3 (mean 1.95), and days 20 to 39 get 12 to 16, four
    // days each (mean 14), which is what the low and high checks below expect.
    for (int day = 0; day < 40; day++) counts.append(day < 20 ? 1 + day % 3 : 12 + day % 5).append('\n');
    Map<String, Double> means = posteriorMeans(Texting::main, "--data", file(counts.toString()));
    // The two rates may come out in either order, so the lower and the higher are compared instead
    // of means[0] and means[1].
    double low = Math.min(means.get("means[0]"), means.get("means[1]"));
    double high = Math.max(means.get("means[0]"), means.get("means[1]"));
    assertEquals(2, low, 1);
    assertEquals(14, high, 2);
    double first = means.get("chain[0]");
    double last = means.get("chain[39]");
    // Means about 1 apart show that the chain sits in one state at the start and in the other at
    // the end in nearly every kept sample. Days 18 to 21, near the change, are left unchecked.
    assertEquals(1, Math.abs(first - last), 0.1);
    for (int day = 0; day < 40; day++) {
      if (day < 18) assertEquals(first, means.get("chain[" + day + "]"), 0.1);
      if (day > 21) assertEquals(last, means.get("chain[" + day + "]"), 0.1);
    }
  }

  @Test
  public void textingWithoutDataEndsWithTheBuildersMessage() {
    // The runner lets a RuntimeException from building pass through unwrapped, so its message can
    // be compared as it is.
    RuntimeException error = assertThrows(RuntimeException.class, () -> Texting.main(new String[0]));
    assertEquals("Not all fields were set in the builder, e.g. missing data", error.getMessage());
  }

  @Test
  public void rocketsSeparateAFailingTypeFromASoundOne() throws IOException {
    // One type fails 17 of its 20 launches and the other none of its 20, so the two estimates
    // should be far apart, with p0 between them.
    String data = file("rocketTypes,numberOfLaunches,numberOfFailures\nFailing,20,17\nSound,20,0\n");
    Map<String, Double> means = posteriorMeans(Simple::main, "--data", data);
    double failing = means.get("failureProbabilities[Failing]");
    double sound = means.get("failureProbabilities[Sound]");
    assertTrue(failing + " vs " + sound, failing > sound + 0.5);
    assertTrue("p0 " + means.get("p0"), sound < means.get("p0") && means.get("p0") < failing);
    // Only checks that strength is sampled and printed, not its value.
    assertTrue(means.containsKey("strength"));
  }
}
