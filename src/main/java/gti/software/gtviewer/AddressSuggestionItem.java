/*
 * Holds one address suggestion and builds its display label from the name and formatted address.
 */
package gti.software.gtviewer;

public class AddressSuggestionItem
{
    public String name = "";
    public String entityType = "";
    public String formattedAddress = "";

    public AddressSuggestionItem(String nameIn, String entitiyType, String formattedAddressIn)
    {
        name = nameIn;
        this.entityType = entitiyType;
        formattedAddress = formattedAddressIn;
    }

    /**
     * Builds the label: "Main St / 1 Main St, Town" when both parts are non-empty, the formatted
     * address alone when the name is empty, and "***" otherwise, so a name with no address also
     * gives "***".
     */
    public String ToString()
    {
        // create description string    
        String compStr;
        if (!name.equals("") && !formattedAddress.equals("")) 
            // name and formatted address
            compStr = new String(name + " / " + formattedAddress);
        else  if (!formattedAddress.equals("")) 
            // formatted address only
            compStr = formattedAddress;
        else
            // nothing to describe
            compStr = "***"; // placeholder

        return compStr;        
    }
}
