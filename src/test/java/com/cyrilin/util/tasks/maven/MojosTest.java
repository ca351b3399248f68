/*
 * Runs VolanteCGMojo, VolanteTestMojo and VolanteReportMojo outside Maven. Their private parameter
 * fields are written through reflection, and each mojo gets a log that keeps info and error text
 * in one shared buffer. A FileSet over a temporary cars folder holding a.car and b.car is the
 * default cartridge source. Tests then check the command line the designer's tools report for each
 * cartridge, or the MojoExecutionException a failing goal throws.
 */
package com.cyrilin.util.tasks.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.maven.model.FileSet;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the cg, test and report goals with their parameters set as Maven sets them.
 */
public class MojosTest {

  static final String GENERATOR = "CartridgeCodeGenerator [com.ixnodor.transform.design.codegen.CartridgeCodeGenerator, ";
  static final String PUBLISHER = "ConsoleCartridgePublisher [com.ixnodor.transform.design.ui.ConsoleCartridgePublisher, ";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Only info and error text is kept here; debug and warn output still goes to the console through
   * SystemStreamLog.
   */
  final StringBuffer logged = new StringBuffer();
  FileSet cartridges = new FileSet();
  File a;
  File b;

  @Before
  public void makeCartridges() throws Exception {
    File dir = tmp.newFolder("cars");
    a = new File(dir, "a.car");
    b = new File(dir, "b.car");
    a.createNewFile();
    b.createNewFile();
    // Only the directory is set, with no includes, yet the tests expect both cartridges in it to
    // be processed.
    cartridges.setDirectory(dir.getAbsolutePath());
  }

  /**
   * Sets the two fields every goal here needs and replaces the log, then returns the same mojo so
   * the test can apply further set calls.
   */
  AbstractMojo configure(AbstractMojo mojo) throws Exception {
    set(mojo, "home", new File("target/designer-home").getAbsolutePath());
    set(mojo, "cartridges", cartridges);
    mojo.setLog(new SystemStreamLog() {
      public void info(CharSequence content, Throwable error) {
        logged.append(content).append('\n');
      }
      public void error(CharSequence content, Throwable error) {
        logged.append(content).append('\n');
      }
    });
    return mojo;
  }

  /**
   * Walks up from the runtime class to the first class that declares the field, so parameters
   * declared in a shared superclass are found. If no class declares the name, the walk passes
   * Object and fails with a NullPointerException on the null superclass.
   */
  static void set(Object mojo, String name, Object value) throws Exception {
    Class c = mojo.getClass();
    while (!hasField(c, name))
      c = c.getSuperclass();
    Field field = c.getDeclaredField(name);
    // Needed because the parameter fields are private.
    field.setAccessible(true);
    field.set(mojo, value);
  }

  static boolean hasField(Class c, String name) {
    try {
      c.getDeclaredField(name);
      return true;
    } catch (NoSuchFieldException e) {
      return false;
    }
  }

  @Test
  public void cgGeneratesFileSetAndCartridgeFile() throws Exception {
    File single = tmp.newFile("single.car");
    AbstractMojo mojo = configure(new VolanteCGMojo());
    set(mojo, "cartridgeFile", single);
    set(mojo, "noDebug", Boolean.FALSE);
    mojo.execute();
    String log = logged.toString();
    assertTrue(log, log.contains("Building " + a.getAbsolutePath()));
    // Both the file set and the single cartridgeFile are built, with the default platform Java/EJB
    // and -nodebug carrying the flag's value as text.
    assertTrue(log, log.contains(GENERATOR + "-platform=Java/EJB, -nodebug=false, " + a.getAbsolutePath() + "]"));
    assertTrue(log, log.contains(GENERATOR + "-platform=Java/EJB, -nodebug=false, " + b.getAbsolutePath() + "]"));
    assertTrue(log, log.contains(GENERATOR + "-platform=Java/EJB, -nodebug=false, " + single.getAbsolutePath() + "]"));
  }

  @Test
  public void testSendsTheReportWithAnAbsoluteDir() throws Exception {
    VolanteTestMojo.Report report = new VolanteTestMojo.Report();
    report.setToDir(new File("reports"));
    report.setFormat("xml");
    AbstractMojo mojo = configure(new VolanteTestMojo());
    set(mojo, "report", report);
    mojo.execute();
    // The relative toDir is made absolute against the working directory before it is sent.
    String args = GENERATOR + "-test, -nobuild, -reportformat, xml, -reportdir, " + new File("reports").getAbsolutePath() + ", ";
    assertTrue(logged.toString(), logged.toString().contains(args + a.getAbsolutePath() + "]"));
    assertTrue(logged.toString(), logged.toString().contains(args + b.getAbsolutePath() + "]"));
  }

  @Test
  public void reportPublishesWithFormatAndTemplate() throws Exception {
    // Reads the plugin descriptor from target/classes to confirm the report goal is declared; if
    // the descriptor has not been generated yet, readAllBytes throws.
    String descriptor = new String(Files.readAllBytes(Paths.get("target/classes/META-INF/maven/plugin.xml")), "UTF-8");
    assertTrue(descriptor, descriptor.contains("<goal>report</goal>"));
    AbstractMojo mojo = configure(new VolanteReportMojo());
    set(mojo, "format", "pdf");
    set(mojo, "template", "Summary");
    mojo.execute();
    // The format and template options come before the path, in that order.
    assertTrue(logged.toString(), logged.toString().contains(PUBLISHER + "-format, pdf, -template, Summary, " + a.getAbsolutePath() + "]"));
    assertTrue(logged.toString(), logged.toString().contains(PUBLISHER + "-format, pdf, -template, Summary, " + b.getAbsolutePath() + "]"));
  }

  @Test
  public void failingCartridgeFailsTheGoal() throws Exception {
    File missing = new File(tmp.getRoot(), "missing.car");
    AbstractMojo mojo = configure(new VolanteCGMojo());
    set(mojo, "cartridges", null);
    set(mojo, "cartridgeFile", missing);
    try {
      mojo.execute();
      fail();
    } catch (MojoExecutionException e) {
      assertEquals("1 cartridge(s) failed build.\nCartridgeCodeGenerator: file not found: " + missing.getAbsolutePath() + "\n", e.getMessage());
    }
  }

  @Test
  public void projectFileWinsOverCartridges() throws Exception {
    File project = tmp.newFile("all.prj");
    AbstractMojo mojo = configure(new VolanteReportMojo());
    set(mojo, "projectFile", project);
    mojo.execute();
    // With format and template left unset, the defaults html and Default are sent, and the project
    // replaces the cartridges in the file set.
    assertTrue(logged.toString(), logged.toString().contains(PUBLISHER + "-format, html, -template, Default, " + project.getAbsolutePath() + "]"));
    assertTrue(logged.toString(), !logged.toString().contains(a.getAbsolutePath()));
  }
}
