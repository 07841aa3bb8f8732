/*
 * Adds no members and exists only as a distinct Serializable subtype of FileBundle.
 */
package de.dordaren.couplarsdk.models;

import java.io.Serializable;

public class ZipBundle extends FileBundle implements Serializable {
}
