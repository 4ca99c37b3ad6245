/*
 * Declares an empty final class with no members or behavior.
 */
package app.devtool.runtime;

public final class Placeholder {
}
