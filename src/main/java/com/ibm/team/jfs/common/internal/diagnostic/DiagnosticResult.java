package com.ibm.team.jfs.common.internal.diagnostic;

import java.util.ArrayList;
import java.util.List;

/**
 * What a diagnosis found, line by line.
 */
public class DiagnosticResult {

  private final List<String> lines = new ArrayList<String>();

  public void add(String line) {
    lines.add(line);
  }

  public List<String> getLines() {
    // The live list, in the order lines were added.
    return lines;
  }
}
