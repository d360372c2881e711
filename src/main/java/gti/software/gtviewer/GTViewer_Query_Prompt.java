package gti.software.gtviewer;

public class GTViewer_Query_Prompt
{
    public String PromptText; // displayed text of the prompt
    public char PromptType; // type of the prompt
    public String PromptHeading; // heading in results
    public int PromptSize; // size of the column in the search file
    public boolean PromptDisplayable; // true if the prompt can be displayed
    public char DefaultComparisonType; // 0=starts with, 1=equals, 2=contains, 3=endsWith, all ignoring case

    /**
     * DefaultComparisonType and PromptType are left as the char 0 here; LoadFromFile sets the
     * comparison type. New prompts are displayable.
     */
    public GTViewer_Query_Prompt()
    {
        PromptText = "";
        PromptHeading = "";
        PromptSize = 0;
        PromptDisplayable = true;
    }

    public GTViewer_Query_Prompt(String promptText, char defaultComparisonType, String promptHeading, char promptType, int promptSize, boolean promptDisplayable)
    {
        PromptText = promptText;
        DefaultComparisonType = defaultComparisonType;
        PromptType = promptType;
        PromptHeading = promptHeading;
        PromptSize = promptSize;
        PromptDisplayable = promptDisplayable;
    }
}
