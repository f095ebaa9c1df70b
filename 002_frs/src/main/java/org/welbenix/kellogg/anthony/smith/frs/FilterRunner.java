/*
 * Runs a command-line pipeline that loads an XML or semicolon-separated CSV file into an XmlDoc,
 * applies a sequence of XSL stylesheets to it and writes the result. main wraps nestedMain, which
 * reads an optional log level, the input and output paths and the stage list, then picks
 * transformCSV or transformXML by the input's extension. Both hand the document to runFilters,
 * which applies every stage but the last in place, optionally saving each result to a staging
 * directory named by a system property, and runs the last stage through a Saxon serializer bound
 * to the output file.
 */
package org.welbenix.kellogg.anthony.smith.frs;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.saxon.s9api.Serializer;

import org.apache.commons.csv.CSVFormat;
import org.apache.xerces.parsers.SAXParser;
import org.welbenix.kellogg.anthony.smith.xmldoc.CsvToXmlDocProcessor;
import org.welbenix.kellogg.anthony.smith.xmldoc.XmlDoc;
import org.welbenix.kellogg.anthony.smith.xmldoc.XmlDocLoadingException;
import org.welbenix.kellogg.anthony.smith.xmldoc.XmlDocProcessingException;
import org.welbenix.kellogg.anthony.smith.xmldoc.XmlDocSavingException;

public class FilterRunner {

  /**
   * Resource label given to each document and also the classpath prefix for stages named without
   * an .xsl suffix, so stage clean resolves to _fR-xSl_/clean.xsl.
   */
  public static final String FILTER_RUNNER_XSL_RSC = "_fR-xSl_";
  /**
   * Name of the system property that, when set, turns on saving of each intermediate stage into
   * that directory.
   */
  public static final String STAGED_OUTPUT_DIR_NAME =
      "xslFilterRunner.stagedOutputDir";

  private static final Logger LOGGER =
      Logger.getLogger("org.welbenix.kellogg.anthony.smith.frs");

  /**
   * Exits with nestedMain's code, or with 1 after logging any Throwable, including the checked
   * load, processing and save exceptions.
   */
  public static void main(String... args) {
    int exitCode;
    try {
      LoggerUtil.setUpConsoleLogger(LOGGER);
      exitCode = nestedMain("java -jar filter-runner.jar ", args);
    } catch (Throwable t) {
      LOGGER.log(Level.SEVERE, "Fatal Error", t);
      exitCode = 1;
    }
    System.exit(exitCode);
  }

  public static int nestedMain(String cmdPrefix, String... args)
      throws XmlDocLoadingException, XmlDocProcessingException,
             XmlDocSavingException {
    // Two arguments are the minimum for input and output, after the optional log level.
    if (args.length < 2 || args.length < 3 && LoggerUtil.getLogLevel(args[0]) != null) {
      // Returns 1 before any file is opened.
      usage(cmdPrefix, System.err);
      return 1;
    }
    Level level = LoggerUtil.getLogLevel(args[0]);
    if (level != null) {
      LOGGER.setLevel(level);
    } else {
      // Without a level argument, logging defaults to warnings and above.
      LOGGER.setLevel(Level.WARNING);
    }
    // The log level option is optional, so the input path sits at args[0] or args[1].
    int index = (level == null ? 0 : 1);
    File
        inputFile = new File(args[index++]),
        outputFile = new File(args[index++]);
    // Everything after the output path is a stage; the array is empty when none are given.
    String[] filters = Arrays.copyOfRange(args , index , args.length);
    // Only a lowercase .csv suffix on the file name selects CSV; every other input is parsed as
    // XML.
    if (inputFile.getName().endsWith(".csv")) {
      transformCSV(inputFile, outputFile, filters);
    } else {
      transformXML(inputFile, outputFile, filters);
    }
    return 0;
  }

  private static void usage(String cmdPrefix, PrintStream ps) {
    ps.println("Usage:");
    ps.println("  " + cmdPrefix + "[-log[:<level>]] <input> <output> <stage>*");
  }

  public static void transformXML(
      File inputXmlFile, File outputFile,
      String... xslFilters)
      throws XmlDocLoadingException, XmlDocProcessingException,
             XmlDocSavingException {
    LOGGER.info("Filtering XML " + inputXmlFile + " to " + outputFile);
    XmlDoc doc = new XmlDoc();
    doc.setXmlReader(new SAXParser());
    doc.setResourceLabel(FILTER_RUNNER_XSL_RSC);
    doc.load(inputXmlFile);
    runFilters(outputFile, doc, xslFilters);
  }

  public static void transformCSV(
      File inputCsvFile, File outputFile,
      String... xslFilters)
      throws XmlDocLoadingException, XmlDocProcessingException,
             XmlDocSavingException {
    LOGGER.info("Filtering CSV " + inputCsvFile + " to " + outputFile);
    // Fields are separated by semicolons and may be wrapped in double quotes.
    CSVFormat csvFormat = CSVFormat.newFormat(';');
    csvFormat = csvFormat.withQuote('"');
    CsvToXmlDocProcessor c2xdp = new CsvToXmlDocProcessor(csvFormat);
    c2xdp.setEmptyRowTerminated(true);
    c2xdp.loadSimpleHeadedCsvTable(inputCsvFile);
    XmlDoc doc = c2xdp.getXmlDoc();
    // Here the document is built by the CSV processor, so the reader and label are set on it only
    // afterwards, before any stage runs.
    doc.setXmlReader(new SAXParser());
    doc.setResourceLabel(FILTER_RUNNER_XSL_RSC);
    runFilters(outputFile, doc, xslFilters);
  }

  private static void runFilters(
      File outputFile,
      XmlDoc doc,
      String ... xslFilters)
        throws XmlDocProcessingException, XmlDocSavingException {
    File stagedOutputDir = stagedOutputDir();
    // Index of the final stage, or -1 when no stages were given, in which case the loop is skipped
    // and the document is saved unchanged.
    int lastFilter = xslFilters.length - 1;
    for (int i = 0; i < lastFilter; i++) {
      String xslFilter = xslFilters[i];
      LOGGER.fine("Applying filter: " + xslFilter);
      // A name without .xsl is a classpath resource; one with it is a file path, whose suffix is
      // dropped so the stage file is named after the script, e.g. xsl/clean.xsl as the first stage
      // gives 01-clean.xml.
      if (! xslFilter.endsWith(".xsl")) {
        doc.runXslScriptFromResource(
            FILTER_RUNNER_XSL_RSC + "/" + xslFilter + ".xsl");
      } else {
        doc.runXslScriptFromFile(new File(xslFilter));
        xslFilter = xslFilter.substring(0, xslFilter.length() - 4);
      }
      outputIntermediateStage(stagedOutputDir, i, xslFilter, doc);
    }
    if (lastFilter < 0) {
      doc.save(outputFile);
    } else {
      // The last stage writes straight to the output file through this serializer, so its result
      // is never staged.
      Serializer serializer =
          doc.getUnderpinningSaxonProcessor().newSerializer(outputFile);
      String xslFilter = xslFilters[lastFilter];
      LOGGER.fine("Applying serialiser filter: " + xslFilter);
      if (! xslFilter.endsWith(".xsl")) {
        doc.runXslScriptFromResource(
            FILTER_RUNNER_XSL_RSC + "/" + xslFilters[lastFilter] + ".xsl",
            serializer);
      } else {
        doc.runXslScriptFromFile(new File(xslFilter), serializer);
      }
    }
  }

  private static void outputIntermediateStage(
      File dir, int index, String filterName, XmlDoc doc) {
    // With no staging directory, intermediate results are not written.
    if (dir != null) {
      File filterFile = new File(filterName);
      try {
        // getName drops any directory part and the one-based index is zero-padded to two digits,
        // so stage index 0 named clean becomes 01-clean.xml.
        doc.save(new File(dir, String.format(
            "%1$02d-%2$s.xml", index + 1, filterFile.getName())));
      } catch (XmlDocSavingException e) {
        LOGGER.warning(
            "Cannot save stage " + filterName + ": " + e.getMessage());
      }
    }
  }

  private static File stagedOutputDir() {
    String dirName = System.getProperty(STAGED_OUTPUT_DIR_NAME);
    File dir = (dirName == null ? null : new File(dirName));
    if (dir != null) {
      // A path that exists but is not a directory disables staging by returning null.
      if (dir.exists()) {
        if (! dir.isDirectory()) {
          LOGGER.warning("Invalid staged output directory: " + dirName +
                             " exists but is not a directory");
          dir = null;
        }
      } else {
        if (! dir.mkdirs()) {
          LOGGER.warning(
              "Cannot create staged output directory: " + dirName);
        }
      }
    }
    return dir;
  }

}
