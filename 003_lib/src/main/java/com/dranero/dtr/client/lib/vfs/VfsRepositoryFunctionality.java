/*
 * Named capabilities a repository may offer, each pairing a short identifier with a readable
 * description. The private constructor limits the set to the seven declared here.
 */
package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.util.BaseEnum;

public class VfsRepositoryFunctionality extends BaseEnum
{
  private VfsRepositoryFunctionality( String name, String text )
  {
    super( name, text );
  }

  /**
   * The first argument is the identifier, which differs from the field name; for example,
   * VERSION_SET_GROUPS uses mkvsgroup.
   */
  public static final VfsRepositoryFunctionality VERSION_SET_GROUPS =
    new VfsRepositoryFunctionality( "mkvsgroup",
                                    "handling of version set groups" );

  public static final VfsRepositoryFunctionality INTEGRATE =
    new VfsRepositoryFunctionality( "integrate",
                                    "integrate versionsets into other versionsets" );

  public static final VfsRepositoryFunctionality BACKPROPAGATION =
    new VfsRepositoryFunctionality( "backpropagation",
                                    "support for backpropagation" );

  public static final VfsRepositoryFunctionality MACRO =
    new VfsRepositoryFunctionality( "macros",
                                    "support for macros" ); 

  /**
   * Matched by the identifier activity-query-report, not by the field name or the description.
   */
  public static final VfsRepositoryFunctionality ACTIVTY_QUERY_REPORT =
    new VfsRepositoryFunctionality( "activity-query-report",
                                    "support for Empty properties" ); 

  public static final VfsRepositoryFunctionality MULTI_EXPAND =
    new VfsRepositoryFunctionality( "multi-expand-property-report",
                                    "Support for multiple expand property reports in one report" );
      
  /**
   * Identifier revert; the description says it also covers activity resources.
   */
  public static final VfsRepositoryFunctionality ACYIVITY_REVERT =
    new VfsRepositoryFunctionality( "revert",
                                    "Revert command for resources(for activity resource also)" );
       				
}
