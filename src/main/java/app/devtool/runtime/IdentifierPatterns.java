/*
 * Shares one compiled identifier regex through a static getter.
 */
package app.devtool.runtime;

import kotlin.text.Regex;

public final class IdentifierPatterns {
   /**
    * A dot may appear anywhere except first.
    */
   private static final Regex pattern = new Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*");

   public static final Regex getPattern() {
      return pattern;
   }
}
