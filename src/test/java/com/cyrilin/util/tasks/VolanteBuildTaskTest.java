/*
 * Runs VolanteBuildTask end to end against a prebuilt designer home and captures what it logs
 * through the JDK logger named "Volante". The tests assert on the command lines the designer
 * reports, the jars the task collects and the messages of the VolanteTaskException it throws. A
 * handler is added before each test and removed after it, and it appends each record's message to
 * one buffer, so every assertion reads the whole log text of a single test.
 */
package com.cyrilin.util.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnodor.transform.util.log.JDKLoggerTask;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs VolanteBuildTask against the designer home that the build makes from stubs/.
 */
public class VolanteBuildTaskTest {

  /**
   * The path resolves against the working directory, so the tests must run from the module root
   * where the designer home is built.
   */
  static final String HOME = new File("target/designer-home").getAbsolutePath();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Holds one line per published record. getMessage returns the raw message without formatting its
   * parameters in, so matches rely on plain-string log calls.
   */
  final StringBuffer logged = new StringBuffer();
  final Handler handler = new Handler() {
    public void publish(LogRecord record) {
      logged.append(record.getMessage()).append('\n');
    }
    public void flush() {}
    public void close() {}
  };

  @Before
  public void captureLog() {
    Logger.getLogger("Volante").addHandler(handler);
  }

  @After
  public void releaseLog() {
    // The named logger outlives each test, so the handler must be removed here or later tests
    // would also write into this test's buffer.
    Logger.getLogger("Volante").removeHandler(handler);
  }

  VolanteBuildTask newTask() {
    VolanteBuildTask task = new VolanteBuildTask();
    // Uses the same logger name the handler watches, so everything the task logs ends up in
    // logged.
    task.setLog(new JDKLoggerTask("Volante"));
    task.setHome(HOME);
    return task;
  }

  @Test
  public void mainBuildsEachCartridge() throws Exception {
    File a = tmp.newFile("a.car");
    File b = tmp.newFile("b.car");
    // main takes -home and its value, then the cartridge paths. Each cartridge is built in turn,
    // and the designer tool reports its full argument list as "Tool [arg, ...]".
    VolanteBuildTask.main(new String[]{"-home", HOME, a.getPath(), b.getPath()});
    String log = logged.toString();
    assertTrue(log, log.contains("Building " + a.getAbsolutePath()));
    // When no options are set, the arguments are the generator class, then -platform=java, then
    // the absolute cartridge path, in that order.
    assertTrue(log, log.contains("CartridgeCodeGenerator [com.ixnodor.transform.design.codegen.CartridgeCodeGenerator, -platform=java, " + a.getAbsolutePath() + "]"));
    assertTrue(log, log.contains("Building " + b.getAbsolutePath()));
    assertTrue(log, log.contains("-platform=java, " + b.getAbsolutePath() + "]"));
  }

  @Test
  public void executeCollectsGeneratedJars() throws Exception {
    File out = tmp.newFolder("out");
    VolanteBuildTask task = newTask();
    task.addCartridge(tmp.newFile("a.car"));
    task.addCartridge(tmp.newFile("b.car"));
    task.setTargetDir(out.getAbsolutePath());
    task.execute();
    // Jars come back in cartridge order, each named after its cartridge, in the target directory:
    // for example, a.car gives out/a.jar.
    assertEquals(Arrays.asList(new String[]{new File(out, "a.jar").getAbsolutePath(), new File(out, "b.jar").getAbsolutePath()}),
        task.getGeneratedJars());
    assertTrue(logged.toString(), logged.toString().contains("-targetDir, " + out.getAbsolutePath() + ", "));
  }

  @Test
  public void homeIsCheckedBeforeAnyRun() throws Exception {
    // No home is set, so execute fails on the missing property. Next, a folder that is not a
    // designer home, here the empty temp root, fails with the second message.
    VolanteBuildTask task = new VolanteBuildTask();
    task.setLog(new JDKLoggerTask("Volante"));
    task.addCartridge(tmp.newFile("a.car"));
    try {
      task.execute();
      fail();
    } catch (VolanteTaskException e) {
      assertEquals("Designer Home property not set", e.getMessage());
    }
    task.setHome(tmp.getRoot().getPath());
    try {
      task.execute();
      fail();
    } catch (VolanteTaskException e) {
      assertEquals("Invalid designer.home folder " + tmp.getRoot().getAbsolutePath(), e.getMessage());
    }
  }

  @Test
  public void failedCartridgesAreCounted() throws Exception {
    File good = tmp.newFile("good.car");
    File missing = new File(tmp.getRoot(), "missing.car");
    File other = new File(tmp.getRoot(), "other.car");

    VolanteBuildTask task = newTask();
    // missing comes first and stopOnFailure keeps its default, so the run ends at the first
    // failure: one failure is counted and good.car is never built.
    task.setCartridges(Arrays.asList(new File[]{missing, good}));
    try {
      task.execute();
      fail();
    } catch (VolanteTaskException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("1 cartridge(s) failed build.\n"));
      assertTrue(e.getMessage(), e.getMessage().contains(missing.getAbsolutePath()));
    }
    assertTrue(logged.toString(), !logged.toString().contains("Building " + good.getAbsolutePath()));

    task = newTask();
    task.setStopOnFailure(false);
    // With stopOnFailure off, every cartridge runs. missing and other fail, giving a count of 2,
    // while good still produces its jar.
    task.setCartridges(Arrays.asList(new File[]{missing, good, other}));
    try {
      task.execute();
      fail();
    } catch (VolanteTaskException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("2 cartridge(s) failed build.\n"));
      assertTrue(e.getMessage(), e.getMessage().contains("file not found: " + other.getAbsolutePath()));
    }
    // With no target directory, the jar is written beside its cartridge in the temp root.
    assertEquals(Arrays.asList(new String[]{new File(tmp.getRoot(), "good.jar").getAbsolutePath()}), task.getGeneratedJars());
  }

  @Test
  public void projectFileWinsOverCartridges() throws Exception {
    File project = tmp.newFile("all.prj");
    File cartridge = tmp.newFile("a.car");
    VolanteBuildTask task = newTask();
    task.addCartridge(cartridge);
    // A project set together with cartridges replaces them: only the project is built, and the
    // only jar is all.jar.
    task.setProject(project);
    task.execute();
    assertTrue(logged.toString(), logged.toString().contains("Building " + project.getAbsolutePath()));
    assertTrue(logged.toString(), !logged.toString().contains(cartridge.getAbsolutePath()));
    assertEquals(Arrays.asList(new String[]{new File(tmp.getRoot(), "all.jar").getAbsolutePath()}), task.getGeneratedJars());

    File missing = new File(tmp.getRoot(), "missing.prj");
    task = newTask();
    task.setStopOnFailure(false);
    task.setProject(missing);
    try {
      task.execute();
      fail();
    } catch (VolanteTaskException e) {
      // For a failed project the message is the path plus a fixed suffix, not the count form used
      // for cartridges, and it is thrown even with stopOnFailure off.
      assertEquals(missing.getAbsolutePath() + " : Error executing code generator for project", e.getMessage());
    }
  }
}
