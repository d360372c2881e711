package gti.software.ExpEngine;

//  PURPOSE:    Contains the parsed carriage return and line feed combination.
public class Exp_CRLF_Obj extends Exp_Obj
{
    public Exp_CRLF_Obj(final int startPos, final int stopPos) { super(startPos, stopPos); }
    /* VIRTUAL FUNCTIONS */
    public Exp_Obj_Type GetType() { return Exp_Obj_Type.OPERAND_TYPE; }
    public Exp_Data_Type    GetDataType()
    {
        return Exp_Data_Type.STRING_TYPE;
    }
    /**
     * THE VALUE IS A LONE "\n" WITH NO CARRIAGE RETURN, WHILE COMPOSE WRITES THE KEYWORD CRLF.
     */
    public String GetStringValue() { return "\n"; }
    public String GetName()
    {
        return  "CRLF";
    }
    public String Compose()
    {
        return GetName();
    }
}
