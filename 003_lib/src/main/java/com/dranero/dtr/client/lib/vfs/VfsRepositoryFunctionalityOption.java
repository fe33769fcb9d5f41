/*
 * Two named options that qualify a repository functionality, each pairing an identifier with a
 * description. The private constructor keeps these the only instances.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.util.BaseEnum;

/**
 * (VFS client library API)
 */
public class VfsRepositoryFunctionalityOption extends BaseEnum
{

  private VfsRepositoryFunctionalityOption(String name, String text)
  {
    super(name, text);
  }

  /**
   * Identifiers are hyphenated lower-case strings such as versionsetgroup-support, distinct from
   * the field names.
   */
  public static final VfsRepositoryFunctionalityOption VERSION_SET_GROUP_SUPPORT =
  new VfsRepositoryFunctionalityOption("versionsetgroup-support",
                                       "the functionality supports versionSetGroups");

  public static final VfsRepositoryFunctionalityOption EMPTY_DEAD_PROPERTY_SUPPORT =
  new VfsRepositoryFunctionalityOption("empty-dead-property",
                                       "the functionality supports empty dead property");
}
