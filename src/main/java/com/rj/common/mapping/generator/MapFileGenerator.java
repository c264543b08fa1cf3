package com.rj.common.mapping.generator;

import com.brirevex.StringUtils;
import com.rj.common.io.FileUtil;

import java.util.ArrayList;

/**
 * A state-colour file (*.map): one StateColorMapping "state,color,min[+],max[+]" a line.
 */
public class MapFileGenerator {
  public String path;
  public ArrayList<StateColorMapping> mappings = new ArrayList<>();

  public MapFileGenerator(String path) {
    this.path = path;
    for (String line : FileUtil.readLines(path)) {
      if (!StringUtils.isBlank(line)) {
        mappings.add(new StateColorMapping(line.trim()));
      }
    }
  }

  /**
   * The colour of the line whose state is key (any case), else of the line whose range holds a
   * numeric key, else "".
   */
  public String resolveColor(String key) {
    if (key == null) {
      return "";
    }
    for (StateColorMapping mapping : mappings) {
      if (mapping.state != null && mapping.state.equalsIgnoreCase(key)) {
        return mapping.color;
      }
    }
    if (key.matches("-?\\d+(\\.\\d+)?")) {
      double value = Double.parseDouble(key);
      for (StateColorMapping mapping : mappings) {
        if (mapping.state != null
            && (mapping.minInclusive ? value >= mapping.minValue : value > mapping.minValue)
            && (mapping.maxInclusive ? value <= mapping.maxValue : value < mapping.maxValue)) {
          return mapping.color;
        }
      }
    }
    return "";
  }
}
