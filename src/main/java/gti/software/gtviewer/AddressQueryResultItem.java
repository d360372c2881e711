/*
 * Holds one address lookup result in public fields; the text fields start as empty strings and the
 * coordinates as zero rather than null.
 */
package gti.software.gtviewer;

public class AddressQueryResultItem
{
    public String name = "";
    public String addressLine = "";
    public String locatlity = "";
    public String adminDist = "";
    public String adminDist2 = "";
    public String postalCode = "";
    public String entitiyType = "";
    public String confidence = "";
    public String countryRegion = "";
    public String formattedAddress = "";
    public double latitude = 0;
    public double longitude = 0;
}
