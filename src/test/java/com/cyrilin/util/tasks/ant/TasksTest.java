/*
 * Drives CGTask and TestTask through a real Ant Project. The project is loaded from a build.xml
 * resource copied into a temporary folder next to two empty cartridges, a.car and b.car. A
 * DefaultLogger sends both its output and error streams into one byte buffer at INFO level. Tests
 * search that buffer for the argument lists the designer reports, or catch the BuildException a
 * failing target throws. Targets and their attributes come from the build file, so the expected
 * argument strings depend on it.
 */
package com.cyrilin.util.tasks.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CGTask and TestTask through Ant from the build file beside this test.
 */
public class TasksTest {

  /**
   * Prefix of each line the designer tool reports: its short name, then the start of its argument
   * list, which begins with the full generator class.
   */
  static final String TOOL = "CartridgeCodeGenerator [com.ixnodor.transform.design.codegen.CartridgeCodeGenerator, ";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  final ByteArrayOutputStream logged = new ByteArrayOutputStream();
  Project project = new Project();
  String dir;

  @Before
  public void configure() throws Exception {
    File buildFile = new File(tmp.getRoot(), "build.xml");
    Files.copy(getClass().getResourceAsStream("build.xml"), buildFile.toPath());
    tmp.newFile("a.car");
    tmp.newFile("b.car");
    // The expected paths join dir and a file name with '/', so these expectations assume '/' as
    // the path separator.
    dir = tmp.getRoot().getAbsolutePath();
    DefaultLogger logger = new DefaultLogger();
    logger.setOutputPrintStream(new PrintStream(logged, true));
    logger.setErrorPrintStream(new PrintStream(logged, true));
    logger.setMessageOutputLevel(Project.MSG_INFO);
    project.addBuildListener(logger);
    // init loads Ant's core tasks and types, so it has to run before configureProject parses the
    // build file. designer.home is set as a user property, so the build file's own property
    // definitions cannot override it.
    project.init();
    project.setBasedir(dir);
    project.setUserProperty("designer.home", new File("target/designer-home").getAbsolutePath());
    ProjectHelper.configureProject(project, buildFile);
  }

  @Test
  public void cgTaskSendsItsAttributesForEachCartridge() {
    project.executeTarget("cg");
    String log = logged.toString();
    assertTrue(log, log.contains("Building " + dir + "/a.car"));
    // Options come in a fixed order before the path: platform, rebuild, clean, then targetDir with
    // its value.
    assertTrue(log, log.contains(TOOL + "-platform=java, -rebuild, -clean, -targetDir, " + dir + "/out, " + dir + "/a.car]"));
    assertTrue(log, log.contains(TOOL + "-platform=java, -rebuild, -clean, -targetDir, " + dir + "/out, " + dir + "/b.car]"));
  }

  @Test
  public void testTaskSendsTheFirstReportOnly() {
    project.executeTarget("test");
    String log = logged.toString();
    // Only one set of report options appears, and the report dir is passed exactly as given, still
    // relative.
    String args = TOOL + "-test, -nobuild, -includetags, smoke, -excludeTags, slow, -reportformat, html, -reportdir, reports, -reporttype, summary, ";
    assertTrue(log, log.contains("Testing " + dir + "/a.car"));
    assertTrue(log, log.contains(args + dir + "/a.car]"));
    assertTrue(log, log.contains(args + dir + "/b.car]"));
  }

  @Test
  public void failingCartridgeFailsTheBuild() {
    try {
      project.executeTarget("cg-missing");
      fail();
    } catch (BuildException e) {
      // The message is a count line followed by each designer error on its own line, each ending
      // in a newline.
      assertEquals("1 cartridge(s) failed build.\nCartridgeCodeGenerator: file not found: " + dir + "/missing.car\n", e.getMessage());
    }
    assertTrue(logged.toString(), logged.toString().contains("failure in the VolanteCG task. Use the Ant -verbose switch for more details"));
  }

  @Test
  public void testSummaryCarriesTheDesignersError() {
    try {
      project.executeTarget("test-missing");
      fail();
    } catch (BuildException e) {
      assertEquals("1 cartridge(s) failed test.\nCartridgeCodeGenerator: file not found: " + dir + "/missing.car\n", e.getMessage());
    }
    try {
      project.executeTarget("test-project-missing");
      fail();
    } catch (BuildException e) {
      // A missing project gives the path plus a fixed suffix instead of the count form.
      assertEquals(dir + "/missing.prj : Error executing test cases for project", e.getMessage());
    }
  }
}
