/*
 * Drives FilterRunner.nestedMain with command-line arguments (input file, output file, then
 * stylesheet stages) and checks the exit code and the written output. A stage is either the path
 * of an XSL file written into the temporary folder or a bare name looked up on the class path. CSV
 * input is turned into XML before any stage runs. A system property can name a folder that keeps
 * intermediate stage results.
 */
package org.welbenix.kellogg.anthony.smith.frs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welbenix.kellogg.anthony.smith.xmldoc.XmlDocProcessingException;

public class FilterRunnerTest {

  private static final String XSL_HEAD =
      "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Returns the path as a string because the runner takes file names as arguments.
   */
  private String write(String name, String content) throws IOException {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }

  private String read(String path) throws IOException {
    return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
  }

  private String input() throws IOException {
    return write("in.xml", "<root><a>x</a></root>");
  }

  /** A stage that renames the document element to {@code name}. */
  private String renameStage(String name) throws IOException {
    return write(name + ".xsl", XSL_HEAD
        + "<xsl:template match='/*'><" + name + "><xsl:copy-of select='node()'/></" + name + ">"
        + "</xsl:template></xsl:stylesheet>");
  }

  private int run(String... args) throws Exception {
    // Returns the runner's exit code: 0 on success, 1 when usage is printed.
    return FilterRunner.nestedMain("test ", args);
  }

  @Test
  public void xmlRunsThroughFileStagesInOrder() throws Exception {
    String out = tmp.getRoot() + "/out.xml";
    String first = renameStage("first");
    String last = write("last.xsl", XSL_HEAD
        + "<xsl:template match='/'><last from='{name(*)}'><xsl:value-of select='//a'/></last>"
        + "</xsl:template></xsl:stylesheet>");
    // Stages run in argument order. first renames the root to first, then last reads that name, so
    // the output has from="first".
    assertEquals(0, run(input(), out, first, last));
    assertTrue(read(out), read(out).contains("<last from=\"first\">x</last>"));
  }

  @Test
  public void csvWithoutStagesStopsAtTheFirstEmptyRow() throws Exception {
    // Semicolon-separated input with a quoted field that holds a semicolon. The blank line ends
    // the table, so zed is never read.
    String in = write("in.csv", "name;note\nann;\"a;b\"\n\nzed;z\n");
    String out = tmp.getRoot() + "/out.xml";
    assertEquals(0, run(in, out));
    String xml = read(out);
    assertTrue(xml, xml.contains("<entries>"));
    assertTrue(xml, xml.contains("<field name=\"name\" value=\"ann\"/>"));
    assertTrue(xml, xml.contains("<field name=\"note\" value=\"a;b\"/>"));
    assertFalse(xml, xml.contains("zed"));
  }

  @Test
  public void namedStageComesFromTheClassPath() throws Exception {
    String out = tmp.getRoot() + "/out.xml";
    // wrap is not a path to a file, so it is found as a stage on the class path.
    assertEquals(0, run(input(), out, "wrap"));
    assertTrue(read(out), read(out).contains("<wrapped><root><a>x</a></root></wrapped>"));
  }

  @Test
  public void namedStageImportsResourcesByRelativeHref() throws Exception {
    String out = tmp.getRoot() + "/out.xml";
    // The imports stage produces the same result as wrap, reaching it through a relative href
    // between class-path resources.
    assertEquals(0, run(input(), out, "imports"));
    assertTrue(read(out), read(out).contains("<wrapped><root><a>x</a></root></wrapped>"));
  }

  @Test
  public void missingNamedStageOnCsvIsReportedByName() throws Exception {
    String in = write("in.csv", "name\nann\n");
    // The message names the class-path location that the bare stage name was mapped to.
    XmlDocProcessingException e = assertThrows(XmlDocProcessingException.class,
        () -> run(in, tmp.getRoot() + "/out.xml", "missing"));
    assertTrue(e.getMessage(),
        e.getMessage().startsWith("Failed to locate XSL script _fR-xSl_/missing.xsl"));
  }

  @Test
  public void stagedOutputDirKeepsEachStageButTheLast() throws Exception {
    File dir = new File(tmp.getRoot(), "stages");
    // The staged-output folder is read from this system property, which is cleared in finally so
    // it cannot carry over to other tests.
    System.setProperty(FilterRunner.STAGED_OUTPUT_DIR_NAME, dir.getPath());
    try {
      assertEquals(0, run(input(), tmp.getRoot() + "/out.xml", renameStage("first"), "wrap"));
    } finally {
      System.clearProperty(FilterRunner.STAGED_OUTPUT_DIR_NAME);
    }
    // Of the two stages only the first is kept, named 01 plus the stage file's base name. The last
    // stage's result goes only to the output file.
    String[] staged = dir.list();
    assertEquals(1, staged.length);
    assertEquals("01-first.xml", staged[0]);
    assertTrue(read(dir + "/01-first.xml").contains("<first>"));
  }

  @Test
  public void missingInputOrOutputPrintsUsage() throws Exception {
    // Usage goes to System.err, which is captured here and restored in finally.
    PrintStream err = System.err;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buffer, true, "UTF-8"));
    try {
      // One positional argument is too few, and -log is taken as an option rather than the input,
      // so both calls return 1.
      assertEquals(1, run("in.xml"));
      assertEquals(1, run("-log", "in.xml"));
    } finally {
      System.setErr(err);
    }
    assertTrue(buffer.toString("UTF-8").contains("Usage:"));
  }
}
