/*
 * Declares a public class in this package that has no members.
 */
package org.mirinor.world.systems;

public class WHOutpostHelper {
}
