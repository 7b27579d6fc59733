/*
 * Turns expression text into a FelNode tree, whose root evaluates it.
 */
package kd.fi.bcm.fel.parser;

public interface Parser {

    FelNode parse(String expression);
}
