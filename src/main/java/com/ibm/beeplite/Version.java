package com.ibm.beeplite;

/**
 * |beeplite| has a version no-arg class for returning the version of the SDK.
 **/
public class Version
{
  /* MANUFACTURER and PRODUCT are implementation related constants.
   */
  private static final String MANUFACTURER   = "IBM";
  private static final String PRODUCT        = "SI Beeplite BEEP Implementation";


  /* The VERSION could either be implementation related or tag related.
   */
  private static final String VERSION       = "1";
  private static final String RELEASE       = "0";
  private static final String MAINT_LEVEL   = "0543";


  /* description */
  private static final String description   = "Version for SI Beeplite";

  
  /* ******************************************************************** */
  /* getVersion - return the full version string of the product           */
  /* ******************************************************************** */
  public static String getVersion()
  {
    // Builds the string as manufacturer, product, and then major.minor.maintenance, separated by
    // spaces.
    return getManufacturer()+" "+getProductName()+" "+
      getMajorVersion()+"."+getMinorVersion()+"."+getMaintenanceLevel();
  }
  
  
  /**
   * @return a String representing the major version number of the product.
   */
  public static String getMajorVersion()
  {
    return VERSION;
  }
  
  
  /**
   * @return a String representing the minor version number of the product
   */
  public static String getMinorVersion()
  {
    return RELEASE;
  }
  
  
  /**
   * @return a String representing the maintenance level of the product
   */
  public static String getMaintenanceLevel()
  {
    return MAINT_LEVEL;
  }
  
  
  /**
   * @return String returning the name of the product.
   *
   **/
  public static String getProductName()
  {
    return PRODUCT;
  }


  /**
   * @return String returning the name of the Manufacturer.
   *
   **/
  public static String getManufacturer()
  {
    return MANUFACTURER;
  }
}
