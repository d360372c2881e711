/*
 * Marks a cast node as producing INT_TYPE and writes it out as a TOINT call, leaving the
 * conversion to the Exp_Cast_Obj base.
 */
package gti.software.ExpEngine;

public class Exp_Int_Cast_Obj extends Exp_Cast_Obj
{
  public Exp_Int_Cast_Obj(int inStart, int inStop)
  {
    super(inStart, inStop);
  }

  @Override
  public Exp_Obj.Exp_Data_Type GetDataType()
  {
    return Exp_Data_Type.INT_TYPE;
  }

  @Override
  public String Compose()
  {
    return NParamCompose("TOINT");
  }
  
  @Override
  public String GetName()
  {
      return "ToInt";
  }
}
