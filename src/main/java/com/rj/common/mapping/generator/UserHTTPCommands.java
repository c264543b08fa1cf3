/*
 * Command-line entry point that prints usage text when given fewer than two arguments and passes
 * any exception to ExceptionFormatter.summarize.
 */
package com.rj.common.mapping.generator;

import com.brirevex.ExceptionFormatter;

public class UserHTTPCommands {

  public static void main(String[] args) {
    if (args.length < 2) {
      System.out.println("SendMapCommand ini.XML Command=command_name Key=value ");
      System.out.println("\twhere: ");
      System.out.println("\t\tCommand=ReloadView  ViewId=viewuuid | ALL ");
    } else {
      try {
        String configFile = args[0];
        String command = args[1];
      } catch (Exception e) {
        ExceptionFormatter.summarize(e);
      }
    }
  }
}
