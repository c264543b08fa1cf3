/*
 * Holds one rule linking a state and a color to a numeric range, parsed from four comma-separated
 * fields: state, color, minimum and maximum.
 */
package com.rj.common.mapping.generator;

import com.brirevex.StringUtils;

public class StateColorMapping {
  public String state;
  public String color;
  public Boolean minInclusive = false;
  public Double minValue;
  public Boolean maxInclusive = false;
  public Double maxValue;

  public StateColorMapping() {
  }

  public StateColorMapping(String value) {
    String parameters[] = StringUtils.split(value, ",");
    if (parameters.length == 4) {
      state = parameters[0];
      color = parameters[1];
      // A "+" anywhere in a bound marks that bound inclusive and is removed before parsing, so
      // "10+" gives minValue 10.0 with minInclusive true.
      if (parameters[2].indexOf("+") > -1) {
        minInclusive = true;
        parameters[2] = StringUtils.replace(parameters[2], "+", "");
      }
      minValue = Double.parseDouble(parameters[2]);
      if (parameters[3].indexOf("+") > -1) {
        maxInclusive = true;
        parameters[3] = StringUtils.replace(parameters[3], "+", "");
      }
      maxValue = Double.parseDouble(parameters[3]);
    } else {
      // Any field count other than four leaves state, color and both bounds null, and both
      // inclusive flags false.
      System.out.println("StateColorMappingEntry::Invalid State-Color mapping found:" + value);
    }
  }
}
