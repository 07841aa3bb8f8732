/*
 * Declares an empty singleton object that has no members.
 */
package de.dordaren.couplar

object Constants
