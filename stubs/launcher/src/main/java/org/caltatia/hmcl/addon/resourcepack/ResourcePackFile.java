// Stand-in for the launcher core's resource pack file.
package org.caltatia.hmcl.addon.resourcepack;

public record ResourcePackFile(String getFileNameWithExtension) {
}
