/*
 * Empty class with no members; nothing in it runs.
 */
package com.evdelix.popeyeringtones;

public class WriteOperation {}
