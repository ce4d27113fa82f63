/*
 * Declares an empty public class with no fields, methods or state.
 */
package app.util;

public class EmptyHolder3 {



}
