/*
 * Stand-in for the designer, which can't be had here. The tasks load this class from the jar in
 * <designer home>/lib and call run. It checks the input file, reports the call to the listener
 * and, for code generation, names the jar that the designer would write. It generates nothing.
 */
package com.ixnodor.transform.design.app;

import com.ixnodor.transform.util.MessageListener;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ConsoleDesigner {

  public static Integer run(String[] args, MessageListener listener) {
    return run(args, listener, null);
  }

  /**
   * args[0] names the designer tool and the last argument is the cartridge or project file.
   */
  public static Integer run(String[] args, MessageListener listener, Map exchange) {
    String tool = args[0].substring(args[0].lastIndexOf('.') + 1);
    listener.onDisplay(tool + " " + Arrays.asList(args));
    File input = new File(args[args.length - 1]);
    if (!input.exists()) {
      listener.onError(tool + ": file not found: " + input.getAbsolutePath());
      return Integer.valueOf(1);
    }
    List argList = Arrays.asList(args);
    if (tool.equals("CartridgeCodeGenerator") && !argList.contains("-test") && exchange != null) {
      int target = argList.indexOf("-targetDir");
      File dir = target < 0 ? input.getAbsoluteFile().getParentFile() : new File(args[target + 1]);
      String name = input.getName();
      if (name.lastIndexOf('.') > 0)
        name = name.substring(0, name.lastIndexOf('.'));
      exchange.put("generated-assemblies", new String[]{new File(dir, name + ".jar").getAbsolutePath()});
    }
    return Integer.valueOf(0);
  }
}
