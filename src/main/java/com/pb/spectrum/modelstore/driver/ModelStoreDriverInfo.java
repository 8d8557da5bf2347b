/*
 * Holds fixed name and version values for this JDBC driver and the database it reports, as static
 * fields.
 */
package com.pb.spectrum.modelstore.driver;

public class ModelStoreDriverInfo {
    public static final String DRIVER_NAME = "Model Store JDBC Driver";
    public static final String DATABASE_PRODUCT_NAME = "Metadata Insights";
    public static final String DRIVER_VERSION = "12.2";
    public static int DATABASE_MAJOR_VERSION = 12;
    public static int DATABASE_MINOR_VERSION = 2;
}
